/*
 * Switches many device settings into a restricted mode and later puts them back, keeping the
 * user's earlier values so they can be restored. When the mode is enabled, setEmergencySettings
 * fills the shared map mPrefSettingsList with the depot's original values and the current
 * connectivity, window, location and sound states. It backs that map up and then forces fixed
 * values. When the mode is disabled, it reads values back through getPrefValue, which uses the
 * map, the depot backup or a content-provider query, and restores them. setLastDisableSetting and
 * setLastEnableSetting handle bluetooth and a few other settings in a separate step that reads the
 * same map, and the checkModeType results and Feature checks decide which settings are touched.
 */
package com.sec.android.emergencymode.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.location.Location;
import android.media.AudioManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.sec.android.emergencymode.Elog;
import com.sec.android.emergencymode.EmergencyConstants;
import com.sec.android.emergencymode.service.settingutils.ConnectivityUtility;
import com.sec.android.emergencymode.service.settingutils.LocationUtility;
import com.sec.android.emergencymode.service.settingutils.ProcessUtility;
import com.sec.android.emergencymode.service.settingutils.SoundUtility;
import com.sec.android.emergencymode.service.settingutils.WindowUtility;
import com.sec.android.emergencymode.service.settingutils.depot.Pref;
import com.sec.android.emergencymode.service.settingutils.depot.SettingDatabaseDepot;
import com.sec.android.emergencymode.util.Feature;

import java.util.HashMap;
import java.util.Iterator;

public class EmergencySettingManager extends EmergencyBase {

    /**
     * Keys under which earlier setting values are stored in mPrefSettingsList and handed to
     * SettingDatabaseDepot. Restore code looks values up by these same strings, so a key written
     * during enable must match the one read during disable.
     */
    public static final String WIFI_STATE = "WIFI_STATE";
    public static final String BLUTOOTH_STATE = "BLUTOOTH_STATE";
    public static final String AUTOSYNC_STATE = "AUTOSYNC_STATE";
    public static final String LOCATION_STATE = "LOCATION_STATE";
    public static final String SOUND_MODE = "SOUND_MODE";
    public static final String STREAM_RING = "STREAM_RING";
    public static final String AUTO_ROTATION_STATE = "AUTO_ROTATION_STATE";
    public static final String AUTO_ROTATION_STATE_FIRST = "AUTO_ROTATION_STATE_FIRST";
    public static final String AUTO_ROTATION_STATE_SECOND = "AUTO_ROTATION_STATE_SECOND";
    public static final String NFC_STATE = "NFC_STATE";
    public static final String ANDROID_BEAM_STATE = "ANDROID_BEAM_STATE";
    public static final String MOTION_GESTURE = "MOTION_GESTURE";
    public static final String SMART_STAY = "SMART_STAY";
    public static final String HAPTIC_FEEDBACK = "HAPTIC_FEEDBACK";
    public static final String ANIMATION_WINDOW = "ANIMATION_WINDOW";
    public static final String ANIMATION_TRANSITION = "ANIMATION_TRANSITION";
    public static final String ANIMATION_DURATION = "ANIMATION_DURATION";
    public static final String ROTATION_STATE = "ROTATION_STATE";
    public static final String ZEN_MODE = "ZEN_MODE";
    public static final String ZEN_MODE_DOWNTIME = "ZEN_MODE_DOWNTIME";

    public static final String MULTIWINDOW = "MULTIWINDOW";
    public static final String MOBILE_DATA = "MOBILE_DATA";

    private static final String TAG = "EmergencySettingManager";
    /**
     * Process-wide instance made lazily by getInstance.
     */
    private static EmergencySettingManager instance;
    /**
     * Cache of saved setting values keyed by the constants above and by depot keys. It is replaced
     * wholesale when the mode is enabled, reloaded from the backup database when found empty, and
     * filled one key at a time by getPrefValue.
     */
    private HashMap<String, String> mPrefSettingsList = new HashMap<String, String>();


    /**
     * Java runs field initializers after the superclass constructor returns, so these helpers
     * receive whatever mContext the EmergencyBase constructor set.
     */
    protected EmergencyScreenController mScreenCtrl = new EmergencyScreenController(mContext);
    protected LocationUtility mLocationUtility = new LocationUtility(mContext);
    protected ConnectivityUtility mConnectivityUtility = new ConnectivityUtility(mContext);
    protected WindowUtility mWindowUtility = WindowUtility.getInstance(mContext);
    protected ProcessUtility mProcessUtility = new ProcessUtility(mContext);
    protected SoundUtility mSoundUtility = new SoundUtility(mContext);


    public EmergencySettingManager(Context context) {
        super(context);
    }

    /**
     * The class lock makes sure only one instance is built. The Context passed on the first call
     * is the one kept, and later calls ignore their argument.
     */
    public static EmergencySettingManager getInstance(Context context) {
        synchronized (EmergencySettingManager.class) {
            if (instance == null) {
                Elog.d(TAG, "make instance");
                instance = new EmergencySettingManager(context);
            }
        }
        return instance;
    }

    /**
     * A value counts as present only when it is non-null and non-empty. Callers use this as a
     * guard before the typed getters, which parse the string and cannot take a missing value.
     */
    protected boolean isPrefContains(String pref) {
        String value = getPrefValue(pref);
        return (value != null) && !TextUtils.isEmpty(value);
    }

    /**
     * Looks in the cache first, and only when the cache has a non-null entry for the key.
     * Otherwise it queries URI_PREFSETTINGS for the row whose pref column equals the key, reads
     * the value column of the first row and caches it. If the query throws, it returns null. If no
     * row matches, it returns null and caches nothing, so the next call queries again.
     */
    protected String getPrefValue(String pref) {
        String ret = null;

        if (mPrefSettingsList.size() > 0 && mPrefSettingsList.get(pref) != null) {
            ret = mPrefSettingsList.get(pref);

        } else {
            Cursor cursor = null;

            String selection = "pref=?";
            try {
                cursor = mContext.getContentResolver().query(EmergencyConstants.URI_PREFSETTINGS,
                        null, selection, new String[] {pref}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    ret = cursor.getString(cursor.getColumnIndex("value"));
                    mPrefSettingsList.put(pref, ret);
                }
            } catch (Exception e) {
                return ret;
            } finally {
                // Runs on every path, including the early return from the catch block, so the
                // cursor is always released.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return ret;
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case. A missing value,
     * meaning null, gives false rather than an exception.
     */
    protected boolean getPrefBoolean(String pref) {
        return Boolean.parseBoolean(getPrefValue(pref));
    }

    /**
     * Integer.parseInt throws NumberFormatException on null or non-numeric text. For example, "2"
     * gives 2, while a missing key throws, which is why callers check isPrefContains first.
     */
    protected int getPrefInt(String pref) {
        return Integer.parseInt(getPrefValue(pref));
    }

    protected long getPrefLong(String pref) {
        return Long.parseLong(getPrefValue(pref));
    }

    protected double getPrefDouble(String pref) {
        return Double.parseDouble(getPrefValue(pref));
    }

    /**
     * Float.parseFloat throws on a null or malformed string. For example, "1.0" gives 1.0f.
     */
    protected float getPrefFloat(String pref) {
        return Float.parseFloat(getPrefValue(pref));
    }


    /**
     * Runs in both directions. When enabled is true it records the current state and then forces
     * mode values; when false it restores from the recorded values. After either branch, both
     * directions go through shared blocks (rotation, animation, sound, zen mode, frame rate) that
     * choose between the forced value and the saved one with isEnabled. It finishes by telling the
     * depot to write either the mode database or the restored values.
     */
    protected void setEmergencySettings(boolean isEnabled) {
        ContentResolver resolver = mContext.getContentResolver();
        SettingDatabaseDepot settingDepot = new SettingDatabaseDepot(mContext);

        if (isEnabled) {
            // Writes defaults for settings that are missing before the originals are read, so
            // those settings have a real value to back up.
            initSettingDefaultValues();

            // This replaces the whole map, so values cached from an earlier cycle are dropped
            // before the current state is recorded on top.
            mPrefSettingsList = settingDepot.getOriginalDatabases();

            // save the system setting value before changed
            // Connectivity Utility
            mPrefSettingsList.put(WIFI_STATE, String.valueOf(mConnectivityUtility.getWifiState()));
            mPrefSettingsList.put(BLUTOOTH_STATE, String.valueOf(mConnectivityUtility.getBluetoothState()));
            mPrefSettingsList.put(ANDROID_BEAM_STATE, String.valueOf(mConnectivityUtility.getAndroidBeamState()));
            mPrefSettingsList.put(NFC_STATE, String.valueOf(mConnectivityUtility.getNfcState()));

            // WindowUtility
            mPrefSettingsList.put(AUTOSYNC_STATE, String.valueOf(ContentResolver.getMasterSyncAutomatically()));
            mPrefSettingsList.put(AUTO_ROTATION_STATE, String.valueOf(mWindowUtility.getAutoRotation()));
            // The two extra auto-rotation values are recorded only on devices where
            // isSupportFolderType is true.
            if (mWindowUtility.isSupportFolderType()) {
                mPrefSettingsList.put(AUTO_ROTATION_STATE_FIRST, String.valueOf(mWindowUtility.getAutoRotationFirst()));
                mPrefSettingsList.put(AUTO_ROTATION_STATE_SECOND, String.valueOf(mWindowUtility.getAutoRotationSecond()));
            }
            mPrefSettingsList.put(ROTATION_STATE, String.valueOf(mWindowUtility.getCurrentRotation()));
            mPrefSettingsList.put(ANIMATION_WINDOW, String.valueOf(mWindowUtility.getAnimationScale(0)));
            mPrefSettingsList.put(ANIMATION_TRANSITION, String.valueOf(mWindowUtility.getAnimationScale(1)));
            boolean mMultiwindowState = mWindowUtility.getMultiwindowState();
            // The MULTIWINDOW key is stored only when multi-window is on. Later steps use its
            // presence (isPrefContains) to decide whether to turn multi-window off and then back
            // on.
            if (mMultiwindowState) {
                mPrefSettingsList.put(MULTIWINDOW, "true");
            }

            // LocationUtility
            Location mLastLocation = mLocationUtility.getLastLocation();
            // Without a last known location, an empty string is stored for each coordinate, so
            // isPrefContains reports these keys as absent.
            mPrefSettingsList.put("GPS_LATITUDE",
                    (mLastLocation != null) ? String.valueOf(mLastLocation.getLatitude()) : "");
            mPrefSettingsList.put("GPS_LONGITUDE",
                    (mLastLocation != null) ? String.valueOf(mLastLocation.getLongitude()) : "");
            mPrefSettingsList.put("GPS_ACCURACY",
                    (mLastLocation != null) ? String.valueOf(mLastLocation.getAccuracy()) : "");

            // The location state is recorded only when the sales-code system property matches this
            // string (ignoring case) and checkModeType(512) holds. setLastEnableSetting restores
            // it under the same condition.
            if ("VZW".equalsIgnoreCase(android.os.SystemProperties.get("ro.csc.sales_code"))
                    && checkModeType(512)) {
                mPrefSettingsList.put(LOCATION_STATE, String.valueOf(mLocationUtility.getLocationState()));
            }

            //DNDModeUtility
            mPrefSettingsList.put(ZEN_MODE, String.valueOf(mSoundUtility.getZenModeDnD()));
            mPrefSettingsList.put(ZEN_MODE_DOWNTIME, String.valueOf(mSoundUtility.getZenModeDnDSchedule()));

            // Ringer mode and ring volume are saved only when neither checkModeType(1536) nor
            // checkModeType(2048) is true. Without these keys, the sound block further down
            // changes nothing.
            if (!checkModeType(1536)
                    && !checkModeType(2048)) {
                // SoundPoolService;
                mPrefSettingsList.put(SOUND_MODE, String.valueOf(mSoundUtility.getRingerMode()));
                mPrefSettingsList.put(STREAM_RING, String.valueOf(mSoundUtility.getRingerVolume()));
            }

            // Mobile data state is always recorded, except when checkModeType(1536) is true on a
            // non-CMCC model. In that case it is recorded only on Japan models.
            if (checkModeType(1536) && !Feature.isCMCCModel()) {
                if (Feature.isJapanModel()) {
                    mPrefSettingsList.put(MOBILE_DATA, String.valueOf(mConnectivityUtility.getMobileDataState()));
                }
            } else {
                mPrefSettingsList.put(MOBILE_DATA, String.valueOf(mConnectivityUtility.getMobileDataState()));
            }
            // For mode 2048, smart_pause and air_motion_wake_up are saved and then forced to 0
            // immediately, before the backup is written.
            if (checkModeType(2048)) {
                mPrefSettingsList.put(SMART_STAY,
                    String.valueOf(Settings.System.getIntForUser(this.mContext.getContentResolver(),
                                                                    "smart_pause", 0, UserHandle.USER_CURRENT)));
                Settings.System.putIntForUser(this.mContext.getContentResolver(), "smart_pause", 0, UserHandle.USER_CURRENT);

                mPrefSettingsList.put(MOTION_GESTURE,
                    String.valueOf(Settings.System.getIntForUser(this.mContext.getContentResolver(), "air_motion_wake_up", 0, UserHandle.USER_CURRENT)));
                Settings.System.putIntForUser(this.mContext.getContentResolver(), "air_motion_wake_up", 0, UserHandle.USER_CURRENT);
            }

            // The backup is written before any setting is forced, so it holds the values from
            // before the mode was applied.
            settingDepot.requestBackUpDatabase(mPrefSettingsList, false);
        }

        // When disabling, the map can be empty, for example if nothing was recorded in this
        // process. In that case the saved state is reloaded from the depot's backup database.
        if (mPrefSettingsList.size() < 1) {
            mPrefSettingsList = settingDepot.getBackUpDatabase();
        }


        if (isEnabled) {
            if (is2016UX()) {
                // The activity-zone torch flag is cleared only when it is non-zero, which avoids a
                // needless settings write.
                if (Settings.System.getIntForUser(resolver,
                                                    "activity_zone_is_using_torch_light", 0, UserHandle.USER_CURRENT) != 0)
                    Settings.System.putIntForUser(resolver,
                                                    "activity_zone_is_using_torch_light", 0, UserHandle.USER_CURRENT);
                CameraManager mCameraManager = (CameraManager)mContext.getSystemService(Context.CAMERA_SERVICE);
                try {
                    String mCameraId = null;
                    String[] cameras = mCameraManager.getCameraIdList();
                    // Picks a camera that reports a flash and faces backward. If several match,
                    // the last one in the id list wins. For example, ids "0" and "2" both matching
                    // gives "2".
                    for (String id : cameras) {
                        CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(id);
                        Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                        if (flashAvailable != null && flashAvailable && lensFacing != null
                            && lensFacing.intValue() == CameraMetadata.LENS_FACING_BACK)
                            mCameraId = id;
                    }
                    if (mCameraId != null) mCameraManager.setTorchMode(mCameraId, false);
                } catch (Throwable ex) {
                    Elog.d(TAG, "Couldn't initialize: " + ex);
                }
            } else if (Settings.System.getIntForUser(resolver, "torch_light", 0, UserHandle.USER_CURRENT) == 1) {
                Intent mIntentTorchOff = new Intent("com.samsung.intent.action.ASSISTIVELIGHT_OFF");
                mIntentTorchOff.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.sendBroadcastAsUser(mIntentTorchOff, UserHandle.CURRENT);

                if (Settings.System.getIntForUser(resolver,
                                                    "activity_zone_is_using_torch_light", 0, UserHandle.USER_CURRENT) != 0)
                    Settings.System.putIntForUser(resolver,
                                                    "activity_zone_is_using_torch_light", 0, UserHandle.USER_CURRENT);
            }

            // In checkModeType(1536) mode, location is turned off unless checkModeType(1088)
            // holds. Outside both 1536 and 2048 modes, mobile data and wifi are turned on and
            // location tracking is started.
            if (!checkModeType(2048)) {
                if (checkModeType(1536)) {
                    boolean isFMM = checkModeType(1088);
                    if (!isFMM) {
                        mLocationUtility.setLocationState(Settings.Secure.LOCATION_MODE_OFF);
                    }
                    // Wifi is turned off only when one of the two framework boolean resources is
                    // true. In the checkModeType(1088) case it stays on if it is already
                    // connected.
                    if ((!isFMM || !mConnectivityUtility.isWifiConnected())//
                            && (mContext.getResources().getBoolean(17956956)//
                            || mContext.getResources().getBoolean(17956958))) {
                        mConnectivityUtility.setWifiState(false);
                    }

                } else { // will change mobile data, wifi and location state.
                    if (Feature.isJapanModel()) {
                    Settings.System.putString(mContext.getContentResolver(), "toddler_mode_switch", "0");
                    }
                    mConnectivityUtility.setMobileDataState(true);
                    mConnectivityUtility.setWifiState(true);
                    mLocationUtility.startLocationInfo();
                }
            }

            // mobile data off for china UPSM CMCC model
            if(checkModeType(1536) && Feature.isCMCCModel()){
                if(mConnectivityUtility.getMobileDataState()) mConnectivityUtility.setMobileDataState(false);
            }

            // Mode 2048 turns location, wifi, hotspot, IBSS and beam off and turns mobile data and
            // auto-sync on. Other modes turn off hotspot, IBSS and beam, set NFC to 1 and lift
            // background data restriction if it is set.
            if (checkModeType(2048)) {
                mLocationUtility.setLocationState(Settings.Secure.LOCATION_MODE_OFF);
                mConnectivityUtility.setWifiState(false);
                mConnectivityUtility.setWifiApState(false);
                mConnectivityUtility.setWifiIBSSEnabled(false);
                mConnectivityUtility.setAndroidBeamState(false);
                mConnectivityUtility.setMobileDataState(true);
                mConnectivityUtility.setNfcState(mConnectivityUtility.getNfcState());
                // The key is present only if multi-window was on when the state was recorded, so
                // multi-window is turned off only in that case.
                if(isPrefContains(MULTIWINDOW)) mWindowUtility.setMultiWindowState(false);
                ContentResolver.setMasterSyncAutomatically(true);
            } else {
                mConnectivityUtility.setWifiApState(false);
                mConnectivityUtility.setWifiIBSSEnabled(false);
                mConnectivityUtility.setAndroidBeamState(false);
                mConnectivityUtility.setNfcState(1);
                if(isPrefContains(MULTIWINDOW)) mWindowUtility.setMultiWindowState(false);
                if(mConnectivityUtility.getRestrictBackground()) mConnectivityUtility.setRestrictBackground(false);
            }

        } else {
            // The toddler_mode_switch value is written back only outside checkModeType(1536), only
            // on Japan models, and only when a saved value exists. The enable path sets it to "0"
            // under the opposite mode condition.
            if (!checkModeType(1536)) {
                if (Feature.isJapanModel()) {
                    if (isPrefContains("toddler_mode_switch")) {
                        Settings.System.putString(mContext.getContentResolver(), "toddler_mode_switch",
                                getPrefValue("toddler_mode_switch"));
                    }
                }
            }

            // Connectivity Utility
            if (isPrefContains(WIFI_STATE)){
                 mConnectivityUtility.setWifiState(getPrefBoolean(WIFI_STATE)); }
            if(isPrefContains(MOBILE_DATA)){
                Elog.d(TAG, "Pref Data : " + getPrefBoolean(MOBILE_DATA));
                mConnectivityUtility.setMobileDataState(getPrefBoolean(MOBILE_DATA)); }

            // Stops the listener that startLocationInfo may have registered during enable.
            mLocationUtility.unregisterLocationListener();
            if(isPrefContains(AUTOSYNC_STATE)){
                ContentResolver.setMasterSyncAutomatically(getPrefBoolean(AUTOSYNC_STATE)); }

            if(isPrefContains(NFC_STATE)){mConnectivityUtility.setNfcState(getPrefInt(NFC_STATE));}
            if(isPrefContains(ANDROID_BEAM_STATE)){
                mConnectivityUtility.setAndroidBeamState(getPrefBoolean(ANDROID_BEAM_STATE)); }

            if(isPrefContains(MOTION_GESTURE)){
                Settings.System.putIntForUser(mContext.getContentResolver(), "air_motion_wake_up", getPrefInt(MOTION_GESTURE), UserHandle.USER_CURRENT);
            }

            if(isPrefContains(SMART_STAY)){
                Settings.System.putIntForUser(mContext.getContentResolver(), "smart_pause", getPrefInt(SMART_STAY), UserHandle.USER_CURRENT);
            }

        }

        // Wifi display and USB tethering are turned off in both directions. Neither one is saved,
        // so neither one is restored.
        mConnectivityUtility.setWifiDisplayState(false);
        mConnectivityUtility.setUSBTether(false);

        // WindowUtility
        if (isPrefContains(AUTO_ROTATION_STATE)) {
            boolean autoRotation = isEnabled ? false : getPrefBoolean(AUTO_ROTATION_STATE);
            int rotation = isEnabled ? 0 : (mWindowUtility.shouldRestoreRotation() ? getPrefInt(ROTATION_STATE) : 0);
            Elog.d(TAG, "setAutoRotation : autoRotation = "+ autoRotation + ", freeze = " + rotation);
            mWindowUtility.setAutoRotation(autoRotation, rotation);

            if (mWindowUtility.isSupportFolderType()) {
                // These two keys are read without a presence check. A missing value parses as
                // false, so the extra rotation settings end up off.
                boolean autoRotationFirst = isEnabled ? false : getPrefBoolean(AUTO_ROTATION_STATE_FIRST);
                boolean autoRotationSecond = isEnabled ? false : getPrefBoolean(AUTO_ROTATION_STATE_SECOND);
                Elog.d(TAG, "setAutoRotationFirst : autoRotationFirst = "+ autoRotationFirst);
                Elog.d(TAG, "setAutoRotationSecond : autoRotationSecond = "+ autoRotationSecond);
                mWindowUtility.setAutoRotationFirst(autoRotationFirst);
                mWindowUtility.setAutoRotationSecond(autoRotationSecond);
            }
        }
        // Index 0 is window animation and index 1 is transition animation, matching the indices
        // used when they were recorded. Enabling sets both to 0.0f; disabling restores the parsed
        // saved value, for example "0.5" gives 0.5f.
        if(isPrefContains(ANIMATION_WINDOW)){
            mWindowUtility.setAnimationScale(0,
                    (isEnabled ? 0.0f : getPrefFloat(ANIMATION_WINDOW))); }
        if(isPrefContains(ANIMATION_TRANSITION)){
            mWindowUtility.setAnimationScale(1,
                    (isEnabled ? 0.0f : getPrefFloat(ANIMATION_TRANSITION))); }

        // Mode 2048 leaves the ringer alone, which matches the enable path not recording these
        // keys in that mode. Otherwise enabling sets the ring volume to its maximum and the ringer
        // to normal, and disabling restores both saved values.
        if (!checkModeType(2048)) {
            // Soundpool service
            if (isPrefContains(STREAM_RING)) {
                mSoundUtility.setRingerVolume(isEnabled ? mSoundUtility.getRingerMaxVolume() : getPrefInt(STREAM_RING)); }

            if (isPrefContains(SOUND_MODE)) {
                mSoundUtility.setRingerMode(isEnabled ? AudioManager.RINGER_MODE_NORMAL : getPrefInt(SOUND_MODE)); }

            if (isPrefContains(SOUND_MODE)) {
                mSoundUtility.setRingerMode(isEnabled ? AudioManager.RINGER_MODE_NORMAL : getPrefInt(SOUND_MODE)); }
        }


        if (isEnabled) {
            // Enabling turns the do-not-disturb schedule off and sets the do-not-disturb mode to
            // 0, each only when a value was recorded.
            if (isPrefContains(ZEN_MODE_DOWNTIME)) {
                mSoundUtility.setZenModeDnDSchedule(isEnabled ? false : getPrefBoolean(ZEN_MODE_DOWNTIME)); }

            if (isPrefContains(ZEN_MODE)) {
                mSoundUtility.setZenModeDnD(isEnabled ? 0 : getPrefInt(ZEN_MODE)); }

        } else {
            // On disable, a saved schedule value of "true" restores only the schedule and leaves
            // the zen mode untouched. Any other saved schedule value falls through to restoring
            // the saved zen mode.
            if (isPrefContains(ZEN_MODE_DOWNTIME)
                    && getPrefBoolean(ZEN_MODE_DOWNTIME)) {
                mSoundUtility.setZenModeDnDSchedule(isEnabled ? false : getPrefBoolean(ZEN_MODE_DOWNTIME));
            } else {
                if (isPrefContains(ZEN_MODE)) {
                    mSoundUtility.setZenModeDnD(isEnabled ? 0 : getPrefInt(ZEN_MODE)); }
            }
        }

        mWindowUtility.adjustFrameRate(isEnabled);

        // The depot is told last, after every setting has been applied: on enable it writes the
        // mode values, and on disable it gets the map of restored values.
        if (isEnabled) {
            settingDepot.setEmergencyDatabase();
        } else {
            settingDepot.setRestoreDatabase(mPrefSettingsList);
        }
    }

    /**
     * Runs as a separate step from setEmergencySettings. It always turns auto-sync off. Bluetooth
     * is turned off only when the secure setting universal_switch_enabled reads 0, and a missing
     * setting also counts as 0.
     */
    protected void setLastDisableSetting() {
        ContentResolver.setMasterSyncAutomatically(false);

        int mUniveralSwitch = Settings.Secure.getInt(mContext.getContentResolver(), "universal_switch_enabled", 0);

        Elog.v(TAG, "Universal switch [" + mUniveralSwitch + "]");
        if (mUniveralSwitch == 0) {
            mConnectivityUtility.setBluetoothState(false);
        }
    }

    /**
     * Reads through getPrefValue, so it relies on the map left by setEmergencySettings, with a
     * provider query for any key the map lacks. Bluetooth and multi-window are restored only when
     * they were recorded. The map is then passed to the depot's own last-enable step.
     */
    protected void setLastEnableSetting() {
        if (isPrefContains(BLUTOOTH_STATE)) {
            mConnectivityUtility.setBluetoothState(getPrefBoolean(BLUTOOTH_STATE)); }

        // WindowUtility
        if(isPrefContains(MULTIWINDOW)){
            mWindowUtility.setMultiWindowState(getPrefBoolean(MULTIWINDOW)); }

        // This is the same sales-code and checkModeType(512) condition under which LOCATION_STATE
        // was recorded.
        if ("VZW".equalsIgnoreCase(android.os.SystemProperties.get("ro.csc.sales_code"))
                && checkModeType(512)) {
            if (isPrefContains(LOCATION_STATE)) {
                mLocationUtility.setLocationState(getPrefInt(LOCATION_STATE)); }
        }

        SettingDatabaseDepot settingDepot = new SettingDatabaseDepot(mContext);
        settingDepot.setLastEnableSetting(mPrefSettingsList);
    }

    /**
     * Stops location tracking except in checkModeType(1536) mode, then calls
     * needDataTrigger(true).
     */
    protected void adjustLocationInfoAndConnectivity() {
        Elog.d(TAG, "adjustLocationInfoAndConnectivity");
        if (!checkModeType(1536)) {
            mLocationUtility.stopLocationInfo();
        }

        mConnectivityUtility.needDataTrigger(true);

        // Wifi is left as it is when checkModeType(1088) holds and wifi is connected. Otherwise it
        // is turned off only if one of the two framework boolean resources is true.
        if (checkModeType(1088)
                && mConnectivityUtility.isWifiConnected()) {
            // keep wifi state connection due to FMM using wifi module
            Elog.d(TAG, "keep wifi connection due to FMM using wifi module");

        } else if (mContext.getResources().getBoolean(17956956)
                || mContext.getResources().getBoolean(17956958)) {
            mConnectivityUtility.setWifiState(false);
        }
    }

    /**
     * The two power-saving change broadcasts are sent only when the mode is being disabled. The
     * smart-pause and air-motion broadcasts are sent in both directions, after
     * setEmergencySettings has written those settings.
     */
    public void sendSettingBroadcast(boolean isEnabled) {
        if (!isEnabled) {
            mContext.sendBroadcastAsUser(new Intent("com.samsung.settings.POWERSAVINGMODE_CHANGED"),
                    UserHandle.CURRENT);
            mContext.sendBroadcastAsUser(new Intent("android.settings.POWERSAVINGMODE_CHANGED"),
                    UserHandle.CURRENT);
        }

        int smart_pause_mode = Settings.System.getIntForUser(mContext.getContentResolver(), "smart_pause", 0, UserHandle.USER_CURRENT);
        Intent smart_pause_changed = new Intent("com.sec.SMART_PAUSE_CHANGED");
        // The extra is true only when the setting is exactly 1. For example, a stored 2 or a
        // missing setting, which defaults to 0, gives false.
        smart_pause_changed.putExtra("isEnable", smart_pause_mode == 1);
        mContext.sendBroadcastAsUser(smart_pause_changed, UserHandle.CURRENT);

        int air_motion_mode = Settings.System.getIntForUser(mContext.getContentResolver(), "air_motion_wake_up", 0, UserHandle.USER_CURRENT);
        Intent air_motion_changed = new Intent("com.sec.gesture.AIR_WAKE_UP_SETTINGS_CHANGED");
        air_motion_changed.putExtra("isEnable", air_motion_mode == 1);
        // Unlike the other broadcasts, this one goes to all users instead of only the current one.
        mContext.sendBroadcastAsUser(air_motion_changed, UserHandle.ALL);
    }

    /**
     * For each LED key, the Pref prefix checks decide whether it lives in the Global, Secure or
     * System table, and the prefix is removed before access. The default "1" is written only when
     * the setting is missing, so an existing "0" is kept.
     */
    public void initSettingDefaultValues() {
        ArrayMap<String, String> arrKeyLists = new ArrayMap<String, String>();
        arrKeyLists.put("led_indicator_charing", "1");
        arrKeyLists.put("led_indicator_low_battery", "1");
        arrKeyLists.put("led_indicator_missed_event", "1");
        arrKeyLists.put("led_indicator_voice_recording", "1");

        Iterator<String> itr = arrKeyLists.keySet().iterator();

        while (itr.hasNext()) {
            String key = itr.next();
            String value = null;

            if (Pref.isGlobalSetting(key)) {
                value = Settings.Global.getString(mContext.getContentResolver(), Pref.removeGlobalPrefix(key));
            } else if (Pref.isSecureSetting(key)) {
                value = Settings.Secure.getString(mContext.getContentResolver(), Pref.removeSecurePrefix(key));
            } else {
                value = Settings.System.getString(mContext.getContentResolver(), key);
            }

            if (value == null) {
                Elog.d(TAG, "initSettingDefaultValues. " + key + " is null. set the default value("
                        + arrKeyLists.get(key) + ") on EM/UPSM.");
                if (Pref.isGlobalSetting(key)) {
                    Settings.Global.putString(mContext.getContentResolver(), Pref.removeGlobalPrefix(key), arrKeyLists.get(key));
                } else if (Pref.isSecureSetting(key)) {
                    Settings.Secure.putString(mContext.getContentResolver(), Pref.removeSecurePrefix(key), arrKeyLists.get(key));
                } else { // system
                    Settings.System.putString(mContext.getContentResolver(), key, arrKeyLists.get(key));
                }
            }
        }
    }

    /**
     * Returns true only when the ro.build.scafe.version property begins with "2016".
     * setEmergencySettings uses this to choose between turning off the torch through CameraManager
     * or by broadcast.
     */
    public static boolean is2016UX() {
        String sCafeVersion = SystemProperties.get("ro.build.scafe.version");
        return (null != sCafeVersion && sCafeVersion.startsWith("2016"));
    }
}
