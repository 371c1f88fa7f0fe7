package com.sec.android.emergencymode;

import android.util.Log;

/**
 * The app's log calls, onto android.util.Log.
 */
public class Elog {
    /**
     * Tag and message reach Log unchanged.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }
}
