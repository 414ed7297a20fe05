package com.fournova.appinstance;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the app instance keeps across sessions: first run, the module the user entered (app mode)
 * and the version whose migration already ran. It lives in its own preferences file, so
 * SessionStore.clearSession leaves it alone.
 */
public class SessionStoreAppInstance {

    public static final String DONDE_ESTACIONO = "DONDE_ESTACIONO";
    public static final String BUSCAPARK = "BUSCAPARK";

    private static final String PREFS_NAME = "app_instance";
    private static final String FIRST_RUN = "firstRun";
    private static final String APP_INIT = "appInit";
    private static final String VERSION_APP = "versionApp";

    private static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static Boolean getFirstRun(Context ctx) {
        return getPrefs(ctx).getBoolean(FIRST_RUN, true);
    }

    public static void setFirstRun(Context ctx, boolean firstRun) {
        getPrefs(ctx).edit().putBoolean(FIRST_RUN, firstRun).commit();
    }

    public static String getAppInit(Context ctx) {
        return getPrefs(ctx).getString(APP_INIT, null);
    }

    public static void setAppInit(Context ctx, String appInit) {
        getPrefs(ctx).edit().putString(APP_INIT, appInit).commit();
    }

    public static String getVersionApp(Context ctx) {
        return getPrefs(ctx).getString(VERSION_APP, null);
    }

    public static void setVersionApp(Context ctx, String version) {
        getPrefs(ctx).edit().putString(VERSION_APP, version).commit();
    }
}
