package uy.ixtera.multimedios.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The card holder's field: an EditText whose error popup closes once the text is valid again.
 */
public class EditTextPopUpFixed extends AppCompatEditText {

    public EditTextPopUpFixed(Context context) {
        super(context);
    }

    public EditTextPopUpFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextPopUpFixed(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setError(CharSequence error) {
        if (error == null) {
            super.setError(null, null);
        } else {
            super.setError(error);
        }
    }
}
