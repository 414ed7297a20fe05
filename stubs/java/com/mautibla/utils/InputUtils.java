// Stand-in for the com.mautibla.utils helper library (not served by any registry): only what the app calls.
package com.mautibla.utils;

import android.widget.TextView;

public class InputUtils {

    /**
     * The view's text, trimmed. A null view or null text gives "".
     */
    public static String getText(TextView view) {
        if (view == null || view.getText() == null) {
            return "";
        }
        return view.getText().toString().trim();
    }

    public static boolean isEmpty(TextView view) {
        return getText(view).isEmpty();
    }

    /**
     * Throws NumberFormatException when the text is empty or not a whole number.
     */
    public static int getInt(TextView view) {
        return Integer.parseInt(getText(view));
    }

    public static boolean isInteger(TextView view) {
        try {
            Integer.parseInt(getText(view));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static void setNum(TextView view, int value) {
        if (view != null) {
            view.setText(String.valueOf(value));
        }
    }
}
