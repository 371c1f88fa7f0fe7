// Stand-in for the vendor framework's battery usage estimator (absent from AOSP), written from the
// app's one call. Model: linear in the battery level the host reports through the sticky
// ACTION_BATTERY_CHANGED broadcast; in ultra power saving mode (mode 2, the only mode the app
// asks about) a full battery lasts 10 days (14400 minutes). Returns -1 (no estimate) while the
// host has reported no level, or for any other mode.
package android.os;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class SmartManager {
    private static final int MODE_ULTRA_POWER_SAVING = 2;
    private static final int FULL_BATTERY_MINUTES_UPSM = 10 * 24 * 60;

    /** Remaining usage time in minutes, or -1. */
    public static int getBatteryRemainingUsageTime(Context context, int mode) {
        if (mode != MODE_ULTRA_POWER_SAVING) {
            return -1;
        }
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1;
        }
        return (int) ((long) FULL_BATTERY_MINUTES_UPSM * Math.min(level, scale) / scale);
    }
}
