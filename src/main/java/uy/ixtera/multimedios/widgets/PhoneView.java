/*
 * Compound view that shows a phone number in a text label with a carrier logo beside it. Every
 * constructor calls init, which inflates m_phone_view, styles the label from the PlateWidget
 * attributes and hands the appPlate string to setPhoneVal. Later calls to the public setPhoneVal
 * take the same path. setPhoneVal writes the text and asks ServerConfig for the number's carrier,
 * and that result picks the logo's background drawable. The getters look the children up by id on
 * every call, so they only work once the layout has been inflated.
 */
package uy.ixtera.multimedios.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.utils.ServerConfig;
import uy.ixtera.multimedios.utils.Telco;

public class PhoneView extends RelativeLayout {
    public PhoneView(Context context) {
        super(context);
        init(context, null);
    }

    public PhoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PhoneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public PhoneView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Inflates the layout into this view, then applies the PlateWidget attributes (none for a
     * view made in code).
     */
    private void init(Context context, AttributeSet attrs) {
        // This must run first, because getPhoneVal and getPhoneImage find children by id and there
        // are none to find before inflation.
        View.inflate(context, R.layout.m_phone_view, this);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PlateWidget, 0, 0);
        int reduceSpace = a.getDimensionPixelSize(R.styleable.PlateWidget_appPlateReduceSpace, 0);
        int lblSpace = a.getDimensionPixelSize(R.styleable.PlateWidget_appPlateLblReduceSpace, 0);
        boolean lblVisible = a.getBoolean(R.styleable.PlateWidget_appPlateLblVisible, true);
        TextView label = getPhoneVal();

        // The size is read in pixels, so the fallback of 20 means 20 px, not 20 sp.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                a.getDimensionPixelSize(R.styleable.PlateWidget_appPlateTextSize, 20));

        String va = a.getString(R.styleable.PlateWidget_appPlate);
        label.setText(va);
        // This sets the text a second time, but it also runs the carrier lookup so the logo
        // matches the initial number.
        setPhoneVal(label, va);


        // The appPlateReduceSpace margins apply only in the layout editor's preview. At runtime
        // the label keeps the placement given by the layout.
        if (isInEditMode()) {
            RelativeLayout.LayoutParams params = (LayoutParams) label.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.topMargin = reduceSpace;
            params.bottomMargin = reduceSpace;
            label.invalidate();
        }

        // Recycle only after the last read, since the array is not usable afterwards.
        a.recycle();
    }

    public TextView getPhoneVal() {
        return (TextView) findViewById(R.id.plateVal);
    }

    public ImageView getPhoneImage() {
        return (ImageView) findViewById(R.id.company_pic_main2);
    }

    public void setPhoneVal(String s) {
        setPhoneVal(getPhoneVal(), s);
    }
    /**
     * Shared by init and the public setter, so the text and logo are always updated together from
     * a single value.
     */
    private void setPhoneVal(TextView textView, String val) {

        textView.setText(val);

        // The carrier is looked up from the number itself each time the text changes, not stored.
        Telco ttype = ServerConfig.getTecloBy(val);
        ImageView carrierImageView = getPhoneImage();

        // Carriers other than these three, and numbers of no known carrier, leave the current
        // background as it was.
        if (ttype != null) switch (ttype) {
            case CLARO:
                carrierImageView.setBackgroundResource(R.drawable.claro);
                break;
            case MOVISTAR:
                carrierImageView.setBackgroundResource(R.drawable.m_movistar);
                break;
            case ANTEL:
                carrierImageView.setBackgroundResource(R.drawable.antel);
                break;
        }


    }
}
