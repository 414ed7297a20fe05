package com.fournova.appinstance;

import android.content.Intent;

public class Utils {

    /**
     * The screen the app starts from when a session ends: set by the splash.
     */
    public static Intent appMainActivity;
}
