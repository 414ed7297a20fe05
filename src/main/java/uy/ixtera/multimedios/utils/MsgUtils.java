/*
 * Passes the message and context to ToastUtils.showToast.
 */
package uy.ixtera.multimedios.utils;

import android.content.Context;

import com.mautibla.utils.ToastUtils;

public class MsgUtils {
    public static void showMsg(Context context, final String sms) {
        ToastUtils.showToast(context, sms);
    }
}
