/*
 * TextView that sizes and draws itself around the tight pixel bounds of its text's glyphs, not the
 * font's line height and padding. calculateTextParams measures the current text with a private
 * Paint and stores the result in the shared mBounds. onMeasure uses those bounds for the view
 * size, and onDraw recomputes them and shifts the text so the glyphs start at the top-left corner.
 * All drawing goes through that Paint, so readAttributes copies any custom typeface into it as
 * well as into the TextView. A view built with only a Context skips readAttributes and draws in
 * the Paint's default face.
 */
package uy.ixtera.multimedios.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import uy.ixtera.multimedios.R;

/**
 * This class is needed to override the default padding for the TextView
 */
public class PlateNumTextView extends TextView {

    private final Paint mPaint = new Paint();
    private final Rect mBounds = new Rect();
    private Typeface myTypeFace;

    public PlateNumTextView(Context context) {
        super(context);
    }

    public PlateNumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public PlateNumTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = calculateTextParams();

        int left = mBounds.left;
        int bottom = mBounds.bottom;
        // Moves the box so its top-left corner is at 0,0. The old left and bottom are kept so the
        // baseline can be placed.
        mBounds.offset(-mBounds.left, -mBounds.top);
        mPaint.setAntiAlias(true);

        mPaint.setColor(getCurrentTextColor());
        // With bounds of left 2, top -30, right 50, bottom 5, the box becomes 48 by 35. The text
        // is drawn at x -2, y 35-5 = 30, so the tallest glyph touches the top edge and the
        // leftmost ink sits at x 0.
        canvas.drawText(text, -left, mBounds.bottom - bottom, mPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        calculateTextParams();
        // Width is the glyph box plus one pixel. Height covers only the part above the baseline
        // (top is negative), so descenders are not counted. With the bounds above this gives 49 by
        // 31.
        setMeasuredDimension(mBounds.width() + 1, -mBounds.top + 1);
    }

    private String calculateTextParams() {
        String text = getText().toString();
        mPaint.setTextSize(getTextSize());
        mPaint.getTextBounds(text, 0, text.length(), mBounds);
        return text;
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextView);

        String fontFamily = null;
        String fontVariant = null;
        String fontFilePattern = null;
        String fontFile = null;

        int indexCount = a.getIndexCount();
        // Only attributes actually present in the XML show up by index, so absent ones stay null.
        for (int i = 0; i < indexCount; i++) {
            int index = a.getIndex(i);
            if (R.styleable.TextView_fontFile == index) {
                fontFile = a.getString(index);
            }
            if (R.styleable.TextView_fontFamily == index) {
                fontFamily = a.getString(index);
            }
            if (R.styleable.TextView_fontVariant == index) {
                fontVariant = a.getString(index);
            }
            if (R.styleable.TextView_fontFilePattern == index) {
                fontFilePattern = a.getString(index);
            }
        }

        a.recycle();

        // The pattern route needs all three of family, variant and pattern. If any one is missing
        // it is skipped, and no conflict with fontFile is checked.
        if (fontFamily != null && fontVariant != null && fontFilePattern != null) {
            if (fontFile != null) {
                throw new RuntimeException("Attempting to set fontFile together with fontFilePattern");
            }
            Typeface typeface = FontLoader.getInstance().getTypeFace(context, fontFamily, fontVariant, fontFilePattern);
            mPaint.setTypeface(typeface);
            setTypeface(typeface);
        }

        // A single font file is not loaded in the layout editor preview. myTypeFace holds only a
        // typeface loaded this way.
        if (fontFile != null && !isInEditMode()) {
            Typeface typeface = FontLoader.getInstance().getTypeFace(context, fontFile);
            myTypeFace = typeface;
            mPaint.setTypeface(typeface);
            setTypeface(myTypeFace);
        }
    }
}
