/*
 * Extends the material text input layout so that clearing the error with null also turns the error
 * line off, which removes the space kept for it.
 */
package uy.ixtera.multimedios.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;

/**
 * A TextInputLayout whose error line goes away again when the error is cleared.
 */
public class CustomTextInputLayout extends TextInputLayout {

    public CustomTextInputLayout(Context context) {
        super(context);
    }

    public CustomTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setError(CharSequence error) {
        super.setError(error);
        // Only null disables the error line; any other text, even an empty one, keeps it enabled
        // and its space reserved.
        setErrorEnabled(error != null);
    }
}
