/*
 * Shows a one-button message dialog in a fixed style: the app name as title, the launcher icon, a
 * light theme and black content text.
 */
package uy.ixtera.multimedios.utils;

import android.content.Context;
import android.graphics.Color;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import uy.ixtera.multimedios.R;

public class MaterialDialogUtils {

    /**
     * A message with one accept button, in the app's dialog style.
     */
    public static void showAcceptMsg(Context context, int msgRes) {
        // The builder shows the dialog at once and keeps no reference, so the caller cannot
        // dismiss it; it closes when the user accepts.
        new MaterialDialog.Builder(context)
                .title(R.string.mapp_name)
                .theme(Theme.LIGHT)
                .contentColor(Color.BLACK)
                .iconRes(R.mipmap.m_ic_launcher)
                .content(msgRes)
                .positiveText(R.string.m_btn_aceptar)
                .show();
    }
}
