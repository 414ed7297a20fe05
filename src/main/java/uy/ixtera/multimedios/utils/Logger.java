/*
 * Wraps android.util.Log so every tag gets a fixed prefix, and gates all output on one flag.
 */
package uy.ixtera.multimedios.utils;

import android.util.Log;

public class Logger {
    /**
     * A compile-time constant: setting it to false turns every call into a no-op.
     */
    public static final boolean ENABLED = true;

    private static String getTAG(String TAG) {
        return "t2parking-dondeestaciono/" + TAG;
    }

    public static void e(final String TAG, final String msg) {
        if (ENABLED) {
            Log.e(getTAG(TAG), msg);
        }
    }

    public static void e(final String TAG, final String msg, final Throwable err) {
        if (ENABLED) {
            Log.e(getTAG(TAG), msg, err);
        }
    }

    /**
     * A call that passes an Exception picks this more specific overload, which behaves the same as
     * the Throwable one.
     */
    public static void e(final String TAG, final String msg, final Exception err) {
        if (ENABLED) {
            Log.e(getTAG(TAG), msg, err);
        }
    }

    public static void w(final String TAG, final String msg) {
        if (ENABLED) {
            Log.w(getTAG((TAG)), msg);
        }
    }

    public static void i(final String TAG, final String msg) {
        if (ENABLED) {
            Log.i(getTAG((TAG)), msg);
        }
    }

    public static void d(final String TAG, final String msg) {
        if (ENABLED) {
            Log.d(getTAG((TAG)), msg);
        }
    }

    public static void v(final String TAG, final String msg) {
        if (ENABLED) {
            Log.v(getTAG((TAG)), msg);
        }
    }
}
