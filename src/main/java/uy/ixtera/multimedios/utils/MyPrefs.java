/*
 * Stores, removes and reads single string values in a private SharedPreferences file chosen by
 * name.
 */
package uy.ixtera.multimedios.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPrefs {
    public static final boolean setString(Context context, String PREFS_NAME, final String name, final String strings) {
        // commit() writes synchronously and returns whether the write succeeded.
        SharedPreferences.Editor settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        settings.putString(name, strings);
        return settings.commit();
    }

    /**
     * Like setString, this returns the result of commit().
     */
    public static final boolean removeString(Context context, String PREFS_NAME, final String name) {
        SharedPreferences.Editor settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        settings.remove(name);
        return settings.commit();
    }

    public static final String getString(Context context, String PREFS_NAME, final String name) {
        // Returns null when the key is absent.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(name, null);
    }
}
