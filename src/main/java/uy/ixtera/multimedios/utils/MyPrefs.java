package uy.ixtera.multimedios.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPrefs {
    public static final boolean setString(Context context, String PREFS_NAME, final String name, final String strings) {
        // Mode 0 is MODE_PRIVATE. commit() writes synchronously and returns whether the write
        // succeeded.
        SharedPreferences.Editor settings = context.getSharedPreferences(PREFS_NAME, 0).edit();
        settings.putString(name, strings);
        return settings.commit();
    }

    public static final boolean removeString(Context context, String PREFS_NAME, final String name) {
        SharedPreferences.Editor settings = context.getSharedPreferences(PREFS_NAME, 0).edit();
        settings.remove(name);
        return settings.commit();
    }

    public static final String getString(Context context, String PREFS_NAME, final String name) {
        // Returns null when the key is absent.
        return context.getSharedPreferences(PREFS_NAME, 0).getString(name, null);
    }
}
