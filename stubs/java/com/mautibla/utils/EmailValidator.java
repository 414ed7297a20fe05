// Stand-in for the com.mautibla.utils helper library (not served by any registry): only what the app calls.
package com.mautibla.utils;

import android.util.Patterns;
import android.widget.EditText;

public class EmailValidator {

    /**
     * True when the field's trimmed text is an e-mail address.
     */
    public static boolean validate(EditText editText) {
        String text = InputUtils.getText(editText);
        return !text.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }
}
