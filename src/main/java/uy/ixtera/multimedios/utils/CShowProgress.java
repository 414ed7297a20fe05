/*
 * A lazily created singleton holds at most one dialog at a time. Showing always hides the previous
 * dialog first, so progress dialogs from different screens never stack. Only hideProgress removes
 * a dialog, because it cannot be cancelled.
 */
package uy.ixtera.multimedios.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * The app's one progress dialog: shown while a request runs, hidden when it ends.
 */
public class CShowProgress {

    private static CShowProgress instance;
    private Dialog mDialog;

    public static synchronized CShowProgress getInstance() {
        if (instance == null) {
            instance = new CShowProgress();
        }
        return instance;
    }

    public void showProgress(Context context) {
        hideProgress();
        mDialog = new Dialog(context);
        mDialog.setContentView(new ProgressBar(context));
        if (mDialog.getWindow() != null) {
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Back presses and outside taps cannot close the dialog, so it stays until the request's
        // code calls hideProgress.
        mDialog.setCancelable(false);
        mDialog.show();
    }

    public void hideProgress() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                try {
                    mDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // the window of a closed screen is already gone
                }
            }
            // The reference is dropped even when the dialog was no longer showing, so a second
            // hideProgress call does nothing.
            mDialog = null;
        }
    }
}
