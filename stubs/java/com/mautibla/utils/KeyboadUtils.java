// Stand-in for the com.mautibla.utils helper library (not served by any registry): only what the app calls.
package com.mautibla.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboadUtils {

    /**
     * Hides the soft keyboard from the windows of the given views; null views are skipped.
     */
    public static void hideSoftKeyboard(Activity activity, View... views) {
        if (activity == null || views == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        for (View view : views) {
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
