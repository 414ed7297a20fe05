// Stand-in for the com.mautibla.utils helper library (not served by any registry): only what the app calls.
package com.mautibla.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences access; the second argument of every method is the preferences file name.
 * Setters write synchronously and return whether the write succeeded.
 */
public class PrefsUtils {

    private static SharedPreferences prefs(Context ctx, String file) {
        return ctx.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /**
     * A null value removes the key.
     */
    public static boolean setString(Context ctx, String file, String key, String value) {
        return prefs(ctx, file).edit().putString(key, value).commit();
    }

    /**
     * Null when the key is absent.
     */
    public static String getString(Context ctx, String file, String key) {
        return prefs(ctx, file).getString(key, null);
    }

    /**
     * "" when the key is absent.
     */
    public static String getStringNoNull(Context ctx, String file, String key) {
        String value = prefs(ctx, file).getString(key, null);
        return value == null ? "" : value;
    }

    public static boolean setInt(Context ctx, String file, String key, int value) {
        return prefs(ctx, file).edit().putInt(key, value).commit();
    }

    /**
     * 0 when the key is absent.
     */
    public static int getInt(Context ctx, String file, String key) {
        return prefs(ctx, file).getInt(key, 0);
    }

    public static int getInt(Context ctx, String file, String key, int defValue) {
        return prefs(ctx, file).getInt(key, defValue);
    }

    public static boolean setBool(Context ctx, String file, String key, boolean value) {
        return prefs(ctx, file).edit().putBoolean(key, value).commit();
    }

    /**
     * False when the key is absent.
     */
    public static boolean getBool(Context ctx, String file, String key) {
        return prefs(ctx, file).getBoolean(key, false);
    }

    public static boolean setFloat(Context ctx, String file, String key, float value) {
        return prefs(ctx, file).edit().putFloat(key, value).commit();
    }

    /**
     * 0 when the key is absent.
     */
    public static float getFloat(Context ctx, String file, String key) {
        return prefs(ctx, file).getFloat(key, 0f);
    }
}
