/*
 * Holds emergency-mode state for the service and helpers that persist it in two private preference
 * files, em_preference and EM_SharedPref, and mirror it to system settings and properties. Most of
 * the state lives in static fields, so every instance sees the same values. A mode type joins an
 * enter type, kept in bits 0xff0 and persisted, with a human type in bits 0xf, which is recomputed
 * from accessibility settings on each call. checkModeType tests a mask against whichever part the
 * mask touches. State changes are broadcast under two intent actions, and the boot-time and
 * ready-to-start values gate startup.
 */
package com.sec.android.emergencymode.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.UserInfo;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.sec.android.emergencymode.Elog;
import com.sec.android.emergencymode.EmergencyManager;
import com.sec.android.emergencymode.util.Feature;
import com.sec.android.emergencymode.util.TalkBackUtil;

public class EmergencyBase {

    private final static String TAG = "EmergencyBase";

    public final static String EM_MODE = "em_mode";
    public final static String EM_PREFERENCE = "em_preference";
    public final static String FCSTATE = "fcstate";
    protected static final String EMF_SHAREPREF = "EM_SharedPref";

    /**
     * Parsed from binary text, so these are the single bits 8, 4, 2 and 1.
     */
    public static final int PERMISSION_NOT_DISABLE = Integer.parseInt("1000", 2); // 0x08
    public static final int PERMISSION_USE_ALARM = Integer.parseInt("0100", 2); // 0x04
    public static final int PERMISSION_USE_MOBILE_DATA = Integer.parseInt("0010", 2); // 0x02
    public static final int PERMISSION_HAS_DEFAULT_LEVEL = Integer.parseInt("0001", 2); // 0x01

    private static final String ENTER_TYPE = "ENTER_TYPE";
    /**
     * getHumanType sets its bits in the low nibble, and setEnterType keeps only bits 4 to 11, so
     * the two parts of getModeType never overlap.
     */
    public static final int HUMAN_TYPE_MASK = 0xf;
    public static final int ENTER_TYPE_MASK = 0xff0;

    /**
     * The value getBootTime returns when no time is stored or mSP is null, and the value
     * isBootFinished treats as "not finished".
     */
    public static final long BOOT_TIME_CLEARED = -1;
    protected static final String BOOT_TIME = "BootTime";
    protected static final String READY_TO_START = "ReadyToStart";

    /**
     * Holds the last value written by setEmergencyExternalState (3 or 5) or by notifyCurrentState
     * (its reason), and stays -1 until one of them runs.
     */
    static int emergencyState = -1;

    protected Context mContext;
    protected SharedPreferences mSP;

    protected static boolean isforceBlockUserPkg = false;
    protected static boolean isForceTrigger = false; 

    /**
     * These flags are static, so they are shared by every instance; isEmergencyMode() reports true
     * while either mEMState or isModifying is set.
     */
    protected static boolean mEMState = false;  
    protected static boolean isModifying = false;
    protected static boolean isBootStandBy = false;
    protected static boolean isFCState = false;
	/**
	 * Caches the persisted enter type; 0 means "not loaded", so a stored 0 is re-read from
	 * preferences on every getEnterType call.
	 */
	protected static int enterType = 0;

    /* State*/
    protected static int STATE_NONE = -999;

    protected final boolean isDocomoFeature;
    protected final boolean usePendingThread;

    public EmergencyBase(Context context) {
        mContext = context;
        mSP = mContext.getSharedPreferences(EMF_SHAREPREF, Context.MODE_PRIVATE);
        // Only the sales code "DCM", compared without regard to case, enables setProperties.
        String salesCode = SystemProperties.get("ro.csc.sales_code", "unknown");
        if ("DCM".equalsIgnoreCase(salesCode)) {
            isDocomoFeature = true;
        } else {
            isDocomoFeature = false;
        }
        // On Japan models no pending thread is used, so getReadyToStart always reports true.
        if (Feature.isJapanModel()) {
            usePendingThread = false;
        } else {
            usePendingThread = true;
        }

        // Reloads the shared static flag from em_preference each time an instance is built.
        isFCState = getEmergencyFCState();
    }

    /**
     * Reads back the system setting that setEmergencyExternalState writes, rather than the
     * in-memory flags.
     */
    protected boolean isEmergencyMode(Context context) {
        return Settings.System.getInt(context.getContentResolver(), "emergency_mode", 0) == 1;
    }

    public boolean isEmergencyMode() {
        return mEMState || isModifying;
    }

    protected boolean isScreenOn() {
        PowerManager mPM = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        // Before sys.boot_completed is 1, or when PowerManager is unavailable, the screen is
        // treated as on.
        if (mPM != null && getBootState()) {
            return mPM.isInteractive();
        }

        return true;
    }

    protected void setEmergencyExternalState(boolean enabled) {
        synchronized (this) {
            SharedPreferences pref = mContext.getSharedPreferences(EM_PREFERENCE, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = pref.edit();
            // commit() writes synchronously, so the preference is on disk before the settings
            // below change.
            ed.putBoolean(EM_MODE, enabled);
            ed.commit();
        }

        if (enabled) {
            emergencyState = 3;
        } else {
            emergencyState = 5;
        }

        Settings.System.putInt(mContext.getContentResolver(), "emergency_mode",
                enabled ? 1 : 0);

        // 0x600: UPSM or UPSM_FMM, 0x800: BCM
        if (checkModeType(1536)) {
            Settings.System.putInt(mContext.getContentResolver(),
                    "ultra_powersaving_mode", enabled ? 1 : 0);
        } else if (checkModeType(2048)) {
            Settings.System.putInt(mContext.getContentResolver(),
                    "battery_conserving_mode", enabled ? 1 : 0);
        }
    }

    public int getEmergencyState() {
        return emergencyState;
    }

     protected void setEmergencyFCState(boolean enabled) {

         // isModifying is set before the preference is written, so isEmergencyMode() already
         // reports true while an FC state is being recorded.
         isModifying = enabled;

         synchronized (this) {
             SharedPreferences pref = mContext.getSharedPreferences(EM_PREFERENCE, Context.MODE_PRIVATE);
             SharedPreferences.Editor ed = pref.edit();
             ed.putBoolean(FCSTATE, enabled);

             ed.commit();

             isFCState = enabled;
         }

     }

     protected boolean getEmergencyFCState() {
         synchronized (this) {
             SharedPreferences pref = mContext.getSharedPreferences(EM_PREFERENCE, Context.MODE_PRIVATE);
             boolean fcstate = pref.getBoolean(FCSTATE, false);
             Elog.d(TAG, "FCState : " + fcstate);
             return fcstate;
         }
     }

     protected boolean getEmergencyModeBySharedPref() {
        synchronized (this) {
            SharedPreferences pref = mContext.getSharedPreferences(EM_PREFERENCE, Context.MODE_PRIVATE);
            boolean emmode = pref.getBoolean(EM_MODE, false);
            Elog.d(TAG, "EM_MODE : " + emmode);
            return emmode;
        }
     }

    protected boolean getBootState() {
        // Once the property reads 1 the result is cached and the property is no longer queried;
        // while it is 0 it is re-read on every call.
        if (!isBootStandBy) {
            isBootStandBy = SystemProperties.getInt("sys.boot_completed", 0) == 1;
        }
        return isBootStandBy;
    }

    /**
     * For example, enter type 16 with TalkBack on gives 16 | 2 = 18.
     */
    public int getModeType() {
        int hType = getHumanType();
        int enType = getEnterType();
        return (enType | hType);
    }

    public int getEnterType() {
        if(enterType == 0)
        {
            enterType = mContext.getSharedPreferences(EM_PREFERENCE, Context.MODE_PRIVATE)
                   .getInt(ENTER_TYPE, 0);

        }
        return enterType;
    }

    protected String getEnterTypeString() {
        String type = "";
        int ent = getEnterType();
        // Only exact single values match, so a combined value or 0 yields the empty string.
        switch (ent) {
            case 16:
                type = "MANUAL";
                break;
            case 32:
                type = "SVOICE";
                break;
            case 64:
                type = "FMM";
                break;
            case 128:
                type = "DETECT";
                break;
            case 256:
                type = "DISATER";
                break;
            case 512:
                type = "UPSM";
                break;
            case 1024:
                type = "UPSM_FMM";
                break;
            case 2048:
                type = "BCM";
                break;
        }
        return type;
    }

    protected String getUserName() {
        UserManager mUserManager = (UserManager) mContext.getSystemService(
                Context.USER_SERVICE);
        String currentUserName = "";
        // Looks up the foreground user; the result is an empty name when UserInfo is missing.
        int currentUserId = ActivityManager.getCurrentUser();
        UserInfo currentUserInfo = mUserManager.getUserInfo(currentUserId);
        if (currentUserInfo != null) {
            currentUserName = currentUserInfo.name;
        }
        return currentUserName;
    }

    protected void setEnterType(int flag) {
        // Human-type bits are dropped before storing, e.g. flag 514 (512 | 2) stores 512.
        int enType = flag & ENTER_TYPE_MASK;
        SharedPreferences pref = mContext.getSharedPreferences(EM_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt(ENTER_TYPE, enType);
        ed.commit();
        EmergencyBase.enterType = enType;
    }

    public int getHumanType() {
        int hType = 0;

        // 2: vision-impaired user, 4: deaf user, 1: normal user
        if (TalkBackUtil.isTalkBackEnabled(mContext)) {
            hType |= 2;
        } else if (checkDeafCondtion()) {
            hType |= 4;
        } else {
            hType |= 1;
        }

        return hType;
    }

    private boolean checkDeafCondtion() {
        ContentResolver resolver = mContext.getContentResolver();
        boolean ret = false;

        // Any nonzero all_sound_off value counts as the deaf condition.
        if (Settings.System.getInt(resolver, "all_sound_off", 0) != 0) {
            ret = true;
        }

        return ret;
    }

    /**
     * The mask decides which part is tested. For 1536 (0x600): 0x600 & 0xff0 is nonzero and 0x600
     * & 0xf is 0, so only getEnterType is checked. A mask touching both parts tests the full mode
     * type. A mask with neither part, such as 0, returns false.
     */
    public boolean checkModeType(int bitType) {
        boolean regEnterType = (bitType & ENTER_TYPE_MASK) != 0;
        boolean regHumanType = (bitType & HUMAN_TYPE_MASK) != 0;
        boolean result = false;

        if (regEnterType && regHumanType) {
            result = (getModeType() & bitType) != 0;
        } else if (regEnterType) {
            result = (getEnterType() & bitType) != 0;
        } else if (regHumanType) {
            result = (getHumanType() & bitType) != 0;
        } else {
            Elog.v(TAG, "noHasType.");
        }

           return result;
    }

    public void notifyCurrentState(int reason) {
        Elog.v(TAG, "notifyCurrentState [" + reason + "]");
        // Recording the reason here makes getEmergencyState return it until the next state change.
        emergencyState = reason;

        Intent resultIntent = new Intent("com.samsung.intent.action.EMERGENCY_STATE_CHANGED");
        resultIntent.putExtra("reason", reason);
        resultIntent.putExtra("enterType", getEnterType());
        // Reasons 4 and 2 go out as ordered broadcasts with FLAG_ACTIVITY_NEW_TASK; all other
        // reasons are sent as plain broadcasts.
        if (reason == 4 || reason == 2) {
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.sendOrderedBroadcastAsUser(resultIntent, UserHandle.ALL, null, null, null,
                    Activity.RESULT_OK, null, null);
        } else {
            mContext.sendBroadcastAsUser(resultIntent, UserHandle.ALL);
        }

        // The same reason and enter type are broadcast again under a second action name, so
        // receivers of either action are notified.
        Intent resultIntentOld = new Intent("android.intent.action.EMERGENCY_STATE_CHANGED");
        resultIntentOld.putExtra("reason", reason);
        resultIntentOld.putExtra("enterType", getEnterType());
        if (reason == 4 || reason == 2) {
            resultIntentOld.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.sendOrderedBroadcastAsUser(resultIntentOld, UserHandle.ALL, null, null, null,
                    Activity.RESULT_OK, null, null);
        } else {
            mContext.sendBroadcastAsUser(resultIntentOld, UserHandle.ALL);
        }
    }

    protected void setProperties(String value) {
        // The property is written only when the sales code is DCM and EmergencyManager reports
        // support.
        if (isDocomoFeature && EmergencyManager.supportEmergencyMode()) {
            SystemProperties.set("persist.sys.epsmodestate", value);
        }
    }


    public void clearBootTime() {
        if (mSP != null) {
            // The boot-time and ready-to-start accessors lock on the class, so calls made through
            // different instances are serialized on the same lock.
            synchronized (EmergencyBase.class) {
                SharedPreferences.Editor ed = mSP.edit();
                ed.putLong(BOOT_TIME, BOOT_TIME_CLEARED);
                ed.commit();
                Elog.v(TAG, "clearBootTime");
            }

        } else {
            Elog.d(TAG, "clearBootTime mSP is null!");
        }
    }

    public void setBootTime() {
        if (mSP != null) {
            synchronized (EmergencyBase.class) {
                SharedPreferences.Editor ed = mSP.edit();
                // elapsedRealtime counts from boot, so the stored value is time since boot, not
                // wall-clock time.
                long time = SystemClock.elapsedRealtime();
                ed.putLong(BOOT_TIME, time);
                ed.commit();
                Elog.v(TAG, "setBootTime");
            }

        } else {
            Elog.d(TAG, "setBootTime mSP is null!");
        }
    }

    public long getBootTime() {
        long val = BOOT_TIME_CLEARED;
        if (mSP != null) {
            synchronized (EmergencyBase.class) {
                val = mSP.getLong(BOOT_TIME, BOOT_TIME_CLEARED);
            }

        } else {
            Elog.d(TAG, "getBootTime mSP is null!");
        }
        return val;
    }

    public boolean isBootFinished() {
        boolean val = false;

        long savedBootTime = getBootTime();

        // A saved time greater than the current elapsedRealtime cannot have been written during
        // this boot, because that clock only grows within a boot, so the method returns false.
        if (savedBootTime == BOOT_TIME_CLEARED) {
            Elog.v(TAG, "isBootFinished : Boot was not finished!!");
        } else if (SystemClock.elapsedRealtime() > savedBootTime) {
            val = true;
            Elog.v(TAG, "isBootFinished : Boot was already finished");
        } else {
            Elog.v(TAG, "isBootFinished : Boot time was saved but starting is more fast!!!");
        }

        return val;
    }

    public void setReadyToStart(boolean isReady) {
        if (mSP != null) {
            synchronized (EmergencyBase.class) {
                SharedPreferences.Editor ed = mSP.edit();
                ed.putBoolean(READY_TO_START, isReady);
                ed.commit();
                Elog.v(TAG, "setReadyToStart [" + isReady + "]");
            }

        } else {
            Elog.d(TAG, "setReadyToStart mSP is null!");
        }
    }

    public boolean getReadyToStart() {
        boolean val = false;
        // Without the pending thread the stored flag is ignored, and the result is true.
        if (!usePendingThread) {
            val = true;
        } else {
            if (mSP != null) {
                synchronized (EmergencyBase.class) {
                    val = mSP.getBoolean(READY_TO_START, false);
                }
            } else {
                Elog.d(TAG, "getReadyToStart mSP is null!");
            }
        }

        Elog.v(TAG, "getReadyToStart [" + val + "]");
        return val;
    }

    public void setIntPreference(String key, int val) {
        // An empty or null key is rejected before the preference file is touched.
        if (TextUtils.isEmpty(key)) {
            Elog.v(TAG, "setIntPreference key is null!");
            return;
        }
        if (mSP != null) {
            synchronized (EmergencyBase.class) {
                SharedPreferences.Editor ed = mSP.edit();
                ed.putInt(key, val);
                ed.commit();
            }
            Elog.d(TAG, "setIntPreference key[" + key + "] val[" + val + "]");

        } else {
            Elog.v(TAG, "setIntPreference mSP is null!");
        }
    }

    public int getIntPreference(String key) {
        int val = STATE_NONE;

        if (TextUtils.isEmpty(key)) {
            Elog.v(TAG, "getIntPreference key is null!");
            return val;
        }

        if (mSP != null) {
            synchronized (EmergencyBase.class) {
                // A missing key returns STATE_NONE (-999), so callers cannot tell it from a stored
                // -999.
                val = mSP.getInt(key, STATE_NONE);
            }
            Elog.d(TAG, "getIntPreference key[" + key + "] val[" + val + "]");
        } else {
            Elog.v(TAG, "getIntPreference mSP is null!");
        }

        return val;
    }

    public boolean isUsingPendingThread() {
        return usePendingThread;
    }
}
