/*
 * Keeps the device awake for emergency mode through one shared instance holding two wake locks,
 * one keeping the CPU running and one keeping the screen bright. releaseWakeLock drops both, while
 * releaseWakeLockScreen drops only the screen lock.
 */
package com.sec.android.emergencymode.util;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.sec.android.emergencymode.Elog;

public class WakeLockUtil {

    private static WakeLockUtil instance = null;

    private Context mContext = null;
    private PowerManager mPM = null;
    private WakeLock mWakeLock = null;
    private WakeLock mWakeLockScreen = null;

    private static final String TAG = "WakeLockUtil";

    private WakeLockUtil(Context context) {
        mContext = context;
        mPM = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Only the first call's context is kept; later contexts are ignored.
     */
    public static WakeLockUtil getInstance(Context context) {
        if (instance == null) {
            instance = new WakeLockUtil(context);
        }
        return instance;
    }

    public void acquireWakeLock() {
        if (mWakeLock == null) {
            mWakeLock = mPM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EmergencyMode");
            // Not reference counted, so repeated acquire calls are undone by one release.
            mWakeLock.setReferenceCounted(false);
        }
        mWakeLock.acquire();
        if (mWakeLockScreen == null) {
            // Wakes the screen on acquire and keeps it lit for the normal timeout after release.
            mWakeLockScreen = mPM.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                                              | PowerManager.ON_AFTER_RELEASE
                                              | PowerManager.ACQUIRE_CAUSES_WAKEUP, "EmergencyModeScreen");
            mWakeLockScreen.setReferenceCounted(false);
        }
        mWakeLockScreen.acquire();
        Elog.d(TAG, "acquireWakeLock");
    }

    public void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            // Clearing the field makes the next acquire build a fresh lock; an unheld lock is kept
            // and reused.
            mWakeLock = null;
            Elog.v(TAG, "releaseWakeLock");
        }
        releaseWakeLockScreen();
    }

    public void releaseWakeLockScreen() {
        if (mWakeLockScreen != null && mWakeLockScreen.isHeld()) {
            mWakeLockScreen.release();
            mWakeLockScreen = null;
            Elog.v(TAG, "releaseWakeLockScreen");
        }
    }

}
