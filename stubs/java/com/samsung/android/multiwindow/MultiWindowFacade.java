// Stand-in for the vendor framework's multi-window service facade (absent from AOSP), written from
// WindowUtility's one call. The host has no "multiwindow_facade" system service, so getSystemService
// returns null there and WindowUtility catches the failure; when built over a Context, the facade
// switches multi window by writing the Settings.System key "multi_window_enabled" (1 on, 0 off)
// that WindowUtility reads back.
package com.samsung.android.multiwindow;

import android.content.Context;
import android.provider.Settings;

public class MultiWindowFacade {
    private final Context mContext;

    public MultiWindowFacade(Context context) {
        mContext = context;
    }

    /** callerPackage names who asks; it does not change the result. */
    public void updateMultiWindowSetting(String callerPackage, boolean enabled) {
        Settings.System.putInt(mContext.getContentResolver(), "multi_window_enabled", enabled ? 1 : 0);
    }
}
