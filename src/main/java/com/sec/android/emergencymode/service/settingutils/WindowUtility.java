/*
 * Gives the emergency-mode service one shared object for reading and changing window-level state:
 * rotation lock and orientation, transition animation scales, the panel frame-rate node,
 * multi-window and folder-type settings, and cached device type and theme. Rotation and animation
 * calls go to the window manager binder, fetched on each call, and map a RemoteException to a
 * fallback value. The rotation and multi-window flags are read and written as per-user system
 * settings. Getter fallbacks such as -1 scales are shaped to pass back through the matching
 * setters.
 */
package com.sec.android.emergencymode.service.settingutils;

import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.IWindowManager;

import com.samsung.android.multiwindow.MultiWindowFacade;
import com.sec.android.emergencymode.Elog;

import java.io.BufferedWriter;
import java.io.FileWriter;

/**
 * Utility for setting, controlling the various window settings.
 */
public class WindowUtility {

    private static final String TAG = "WindowUtility";

    public static final int DEVICE_UNCERTAIN = -1;
    public static final int DEVICE_PHONE = 0;
    public static final int DEVICE_TABLET = 1;

    public static final int THEME_UNCERTAIN = -1;
    public static final int THEME_DARK = 0;
    public static final int THEME_LIGHT = 1;

    /**
     * Created lazily under the class lock by getInstance; the context from the first call is kept
     * for the life of the process, and contexts passed to later calls are ignored.
     */
    private static WindowUtility mInstance = null;
    private Context mContext;
    /**
     * Cached by getDeviceType once resolved, so the system property is read at most once per
     * instance.
     */
    private int mDeviceType = DEVICE_UNCERTAIN;
    private int mDeviceTheme = THEME_UNCERTAIN;

    private WindowUtility(Context con) {
        mContext = con;
    }

    public static WindowUtility getInstance(Context context) {
        synchronized (WindowUtility.class) {
            if (mInstance == null) {
                Elog.d(TAG, "make instance");
                mInstance = new WindowUtility(context);
            }
            return mInstance;
        }
    }

    /**
     * set Frame rate mode on supported model
     *
     * @param  enabled true writes '1' to the panel node, false writes '0'
     */
    public void adjustFrameRate(boolean enabled) {
        // FileWriter opens the node for writing and replaces its content; if the node is missing
        // or cannot be written, the exception is only logged.
        String filePathValue = "/sys/class/lcd/panel/dynamic_fps_use_te";
        BufferedWriter buffwriter = null;
        try {
            try {
                buffwriter = new BufferedWriter(new FileWriter(filePathValue));
                int fpsModeValue;
                if (enabled) {
                    fpsModeValue = 49; // '1'
                } else {
                    fpsModeValue = 48; // '0'
                }
                // write(int) emits a single character, so the node receives one digit character
                // rather than the decimal text of the number.
                buffwriter.write(fpsModeValue);
            } catch (Exception Exp) {
                Elog.d(TAG, "Framerate Exp : " + Exp);
            }
        } finally {
            // Runs after both success and failure so the node is always closed once opened; a
            // failure to close is swallowed.
            try {
                if (buffwriter != null) {
                    buffwriter.close();
                    buffwriter = null;
                }
            } catch (Exception ex_buff) {
            }
        }
    }

    /**
     * What is the current auto rotation setting?
     *
     * @return true if rotation is not frozen, else false.
     */
    public boolean getAutoRotation() {
        try {
            final IWindowManager wm = IWindowManager.Stub.asInterface(
                    ServiceManager.getService(Context.WINDOW_SERVICE));

            // Auto rotation counts as on whenever the window manager reports that rotation is not
            // frozen; a binder failure reports false.
            return !wm.isRotationFrozen();
        } catch (RemoteException exc) {
            Elog.d(TAG, "Unable to save auto-rotate setting");
            return false;
        }
    }

    /**
     * What is the current device orientation?
     *
     * @return the current rotation, 0 on failure.
     */
    public int getCurrentRotation() {
        try {
            final IWindowManager wm = IWindowManager.Stub.asInterface(
                    ServiceManager.getService(Context.WINDOW_SERVICE));
            return wm.getDefaultDisplayRotation();
        } catch (RemoteException exc) {
            Elog.d(TAG, "Unable to save auto-rotate setting");
            return 0;
        }
    }

    /**
     * Should we rotate the device back to its original orientation?
     *
     * @return true if you need to rotate back to the orignal orientation
     */
    public boolean shouldRestoreRotation() {
        // Only tablets restore rotation, and the check uses the cached device type.
        return (getDeviceType() == DEVICE_TABLET);
    }

    /**
     * Set auto rotation on or off.
     *
     * @param status true to enable auto rotation, false to freeze the rotation.
     * @param rotate the rotation value to freeze to.
     */
    public void setAutoRotation(boolean status, int rotate) {
        try {
            final IWindowManager wm = IWindowManager.Stub.asInterface(
                    ServiceManager.getService(Context.WINDOW_SERVICE));
            if (status) {
                wm.thawRotation(TAG);
            } else {
                // Freezing pins the display to the given rotation, for example a value saved
                // earlier from getCurrentRotation; thawing ignores rotate. TAG identifies the
                // caller to the window manager.
                wm.freezeRotation(rotate, TAG);
            }
        } catch (RemoteException exc) {
            Elog.d(TAG, "Unable to save auto-rotate setting");
        }
    }

    /**
     * What is the current transition animation scaling setting?
     *
     * @param which animation type.
     * @return float
     */
    public float getAnimationScale(int which) {
        try {
            final IWindowManager wm = IWindowManager.Stub.asInterface(
                    ServiceManager.getService(Context.WINDOW_SERVICE));
            return wm.getAnimationScale(which);
        } catch (RemoteException exc) {
            Elog.d(TAG, "Unable to save auto-rotate setting");
            // -1 marks a failed read; setAnimationScale skips values not above -1, so passing this
            // result back leaves that scale unchanged.
            return -1;
        }
    }

    /**
     * What are the current animation scaling settings?
     *
     * @return float array, all -1 on failure
     */
    public float[] getAnimationScales() {
        try {
            final IWindowManager wm = IWindowManager.Stub.asInterface(
                    ServiceManager.getService(Context.WINDOW_SERVICE));
            return wm.getAnimationScales();
        } catch (RemoteException exc) {
            Elog.d(TAG, "Unable to save auto-rotate setting");
            // Holds three entries, one per scale, so setAnimationScales can index 0 to 2 on this
            // fallback too.
            return new float[]{-1, -1, -1};
        }
    }

    /**
     * Set transition animation on or off.
     *
     * @param which     animation type.
     * @param value scale value to set.
     */
    public void setAnimationScale(int which, float value) {
        try {
            final IWindowManager wm = IWindowManager.Stub.asInterface(
                    ServiceManager.getService(Context.WINDOW_SERVICE));
            // Only values strictly greater than -1 are sent; -1 or lower is logged and dropped.
            if (value > -1) {
                Elog.d(TAG, "setAnimationScale scale(" + which + ") : " + value);
                wm.setAnimationScale(which, value);
            } else {
                Elog.d(TAG, "setAnimationScale value is invalid!");
            }
        } catch (RemoteException exc) {
            Elog.d(TAG, "Unable to save setAnimationScale setting");
        }
    }

    /**
     * set all transition animation
     *
     * @param animationScales     animation values.
     */
    public void setAnimationScales(float[] animationScales) {
        try {
            final IWindowManager wm = IWindowManager.Stub.asInterface(
                    ServiceManager.getService(Context.WINDOW_SERVICE));
            // The caller's array is changed in place and must hold at least three entries; a
            // shorter one throws an index exception that is not caught here. Example: restoring
            // the fallback {-1, -1, -1} sends {0, 0, 0}, so all three animations are turned off
            // rather than left unchanged.
            Elog.d(TAG, "setAnimationScales : " + animationScales);

            // Invalid values are replaced with 0.
            if (animationScales[0] <= -1) {
                animationScales[0] = 0;
            }
            if (animationScales[1] <= -1) {
                animationScales[1] = 0;
            }
            if (animationScales[2] <= -1) {
                animationScales[2] = 0;
            }
            wm.setAnimationScales(animationScales);
        } catch (RemoteException exc) {
            Elog.d(TAG, "Unable to save setAnimationScale setting");
        }
    }

    /**
     * What is the device type?
     *
     * @return DEVICE_TABLET if tablet else DEVICE_PHONE
     */
    public int getDeviceType() {
        if (mDeviceType != DEVICE_UNCERTAIN) {
            return mDeviceType;
        }
        // A device whose ro.build.characteristics contains tablet is a tablet; a missing property
        // or any other value makes it a phone.
        String characteristics = SystemProperties.get("ro.build.characteristics");
        if (characteristics != null && characteristics.contains("tablet")) {
            mDeviceType = DEVICE_TABLET;
        } else {
            mDeviceType = DEVICE_PHONE;
        }
        Elog.v(TAG, "getDeviceType[" + mDeviceType + "]");
        return mDeviceType;
    }

    /**
     * get the device theme.
     *
     * @return THEME_LIGHT
     */
    public int getDeviceTheme() {
        if (mDeviceTheme != THEME_UNCERTAIN) {
            return mDeviceTheme;
        }
        // No source is consulted: the first call fixes the theme to light, so this always returns
        // THEME_LIGHT.
        mDeviceTheme = THEME_LIGHT;
        Elog.v(TAG, "getDeviceTheme[" + mDeviceTheme + "]");
        return mDeviceTheme;
    }

    public boolean getAutoRotationFirst() {
        // Reads the standard accelerometer rotation setting for the current user, treating a
        // missing value as 0, meaning off.
        return Settings.System.getIntForUser(mContext.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION,
                0, UserHandle.USER_CURRENT) != 0;
    }

    public boolean getAutoRotationSecond() {
        // Same rule as getAutoRotationFirst, but under the accelerometer_rotation_second key.
        return Settings.System.getIntForUser(mContext.getContentResolver(),
                "accelerometer_rotation_second",
                0, UserHandle.USER_CURRENT) != 0;
    }

    public void setAutoRotationFirst(boolean val) {
        // Stores 1 or 0 for the current user; unlike setAutoRotation, this writes the setting and
        // does not call the window manager.
        Settings.System.putIntForUser(mContext.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, val?1:0,
                UserHandle.USER_CURRENT);
    }

    public void setAutoRotationSecond(boolean val) {
        Settings.System.putIntForUser(mContext.getContentResolver(),
                "accelerometer_rotation_second", val?1:0,
                UserHandle.USER_CURRENT);

    }

    public boolean isSupportFolderType() {
        // True only when the package manager reports the folder_type system feature.
        return mContext.getPackageManager().hasSystemFeature("com.sec.feature.folder_type");
    }

    public boolean getMultiwindowState(){
        // Only a stored value of exactly 1 counts as enabled; a missing value defaults to 0.
        boolean bRet = (1
                == Settings.System.getIntForUser(mContext.getContentResolver(),
                "multi_window_enabled",
                0, UserHandle.USER_CURRENT));
        Elog.d(TAG, "getMultiwindowState [" + bRet + "]");
        return bRet;
    }

    public void setMultiWindowState(boolean val){
        Elog.d(TAG, "setMultiWindowState [" + val + "]");
        try {
            // Marks the tray as not shown before the facade update; this write names no explicit
            // user, unlike the USER_CURRENT reads elsewhere.
            Settings.System.putString(mContext.getContentResolver(),
                    "multi_window_tray_shown", "0");
            MultiWindowFacade multiWindowFacade =
                    (MultiWindowFacade) mContext.getSystemService("multiwindow_facade");
            // The package name identifies the caller to the facade; a missing facade service or
            // any other failure here is caught and only printed.
            multiWindowFacade.updateMultiWindowSetting(
                    "com.sec.android.emergencymode.service", val);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
