// Stand-in for the com.mercadopago payment provider Android SDK (not served by any registry): only what the app calls.
package com.mercadopago.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class LayoutUtil {

    private static final String TAG = "LayoutUtil";

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * The SDK's own progress layout is not part of this stand-in: nothing is shown.
     */
    public static void showProgressLayout(Activity activity) {
        Log.d(TAG, "showProgressLayout: no SDK progress layout");
    }

    /**
     * The SDK's own refresh (retry) layout is not part of this stand-in: nothing is shown.
     */
    public static void showRefreshLayout(Activity activity) {
        Log.d(TAG, "showRefreshLayout: no SDK refresh layout");
    }
}
