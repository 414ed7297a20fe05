/*
 * Keeps one counter in private preferences, raised and saved on each call, so the first call
 * returns 1 and each later call returns one more.
 */
package uy.ixtera.multimedios.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Hands out increasing ids for the tickets' alarms, kept across restarts.
 */
public class AlarmCount {
    private static final String PREFS_NAME = "alarm_count";
    private static final String COUNTER = "counter";

    public static synchronized int getNextCounter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int next = prefs.getInt(COUNTER, 0) + 1;
        // commit() writes synchronously, so the new value is stored before the id is returned;
        // with the synchronized method, two callers in this process never get the same id.
        prefs.edit().putInt(COUNTER, next).commit();
        return next;
    }
}
