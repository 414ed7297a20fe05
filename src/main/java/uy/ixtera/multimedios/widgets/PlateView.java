/*
 * Shows a plate number above a label, both read from the PlateWidget attributes when the view is
 * built. Every constructor calls init after its super constructor. A view built in code has no
 * attributes, so it gets the defaults. Plate text always goes through setPlateVal, which strips
 * whitespace and splits the letters or word part from the digits.
 */
package uy.ixtera.multimedios.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uy.ixtera.multimedios.R;

/**
 * Shows a plate value above a label, inflated from m_plate_view and configured from the
 * PlateWidget attributes (none for a view made in code).
 */
public class PlateView extends RelativeLayout
{

    public PlateView(Context context)
    {
        super(context);
        init(context, null);
    }

    public PlateView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public PlateView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public PlateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        // Inflate first: getPlateVal and getPlateLbl find their views by id inside this layout,
        // and would return null before it exists.
        inflate(context, R.layout.m_plate_view, this);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PlateWidget, 0, 0);

        int plateReduceSpace = ta.getDimensionPixelSize(R.styleable.PlateWidget_appPlateReduceSpace, 0);
        int lblReduceSpace = ta.getDimensionPixelSize(R.styleable.PlateWidget_appPlateLblReduceSpace, 0);

        boolean lblVisible = ta.getBoolean(R.styleable.PlateWidget_appPlateLblVisible, true);

        TextView plateVal = getPlateVal();
        // Sizes are read as pixels and applied in pixel units, so no further scaling happens; an
        // unset size gives 20 px.
        plateVal.setTextSize(TypedValue.COMPLEX_UNIT_PX, ta.getDimensionPixelSize(R.styleable.PlateWidget_appPlateTextSize, 20));
        String _plate = ta.getString(R.styleable.PlateWidget_appPlate);
        plateVal.setText(_plate);
        // Replaces the raw text set on the line above with the formatted value; a missing
        // appPlate reads as empty.
        setPlateVal(plateVal, _plate != null ? _plate : "");
        plateVal.setAllCaps(true);
        // isInEditMode is true only in the layout editor preview, so these margin and centering
        // changes never run on a device.
        if (isInEditMode())
        {
            LayoutParams params = (LayoutParams) plateVal.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.topMargin = plateReduceSpace;
            params.bottomMargin = plateReduceSpace;

            plateVal.invalidate();
        }

        TextView plateLbl = getPlateLbl();
        plateLbl.setText(ta.getString(R.styleable.PlateWidget_appPlateLbl));
        plateLbl.setTextSize(TypedValue.COMPLEX_UNIT_PX, ta.getDimensionPixelSize(R.styleable.PlateWidget_appPlateLblTextSize, 20));
        plateLbl.setVisibility(lblVisible ? VISIBLE : GONE);
        plateLbl.setAllCaps(true);
        if (isInEditMode())
        {
            plateLbl.setTypeface(Typeface.create(context.getString(R.string.roboto_condensed), Typeface.NORMAL));

            LayoutParams params = (LayoutParams) plateVal.getLayoutParams();
            params.topMargin = lblReduceSpace;
            plateLbl.invalidate();
        }

        // Must follow the last read from ta, because a recycled TypedArray can no longer be used.
        ta.recycle();
    }

    public TextView getPlateVal()
    {
        return (TextView) findViewById(R.id.plateVal);
    }

    public TextView getPlateLbl()
    {
        return (TextView) findViewById(R.id.plateLbl);
    }

    public void setPlateVal(String val)
    {
        setPlateVal(getPlateVal(), val);
    }

    private void setPlateVal(TextView plateVal, String _plate)
    {
        // All whitespace is removed first, so group 2 of both patterns below can only match empty.
        String na = _plate.replaceAll("\\s", "");

        // Letters only, then digits only: "SBA 1234" becomes "SBA1234", which matches and shows as
        // "SBA  1234". An empty string also matches, with both groups empty.
        Pattern p = Pattern.compile("^([[A-Z][a-z]]*)(\\s*)(\\d*)$");
        Matcher m = p.matcher(na);

        if (m.find())
            plateVal.setText(String.format("%s  %s", m.group(1), m.group(3)));
        else
        {
            // Fallback for word characters ending in exactly six digits: "AB1C123456" fails the
            // first pattern but matches here as "AB1C" and "123456". Text that matches neither is
            // shown with only its whitespace removed.
            p = Pattern.compile("^(\\w*)(\\s*)(\\d{6})$");
            m = p.matcher(na);
            if (m.find())
                plateVal.setText(String.format("%s  %s", m.group(1), m.group(3)));
            else
                plateVal.setText(na);
        }
    }



}
