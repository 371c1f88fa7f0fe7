/*
 * Defines the emergency-mode values for device settings and the key rules that
 * SettingDatabaseDepot uses to read, apply and restore them. Keys are plain System setting names
 * unless they start with GLOBAL_SETTING or SECURE_SETTING. Those prefixes send the key to the
 * Global or Secure table once the prefix is stripped. getEmergencyValues builds the ordered
 * key-to-value map. The three key lists decide which keys restore skips, which are written in a
 * final pass, and which take their emergency value on restore. Keys whose value is DO_NOT_INIT are
 * read and restored but never overwritten when emergency mode is applied.
 */
package com.sec.android.emergencymode.service.settingutils.depot;

import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.content.Context;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;

import com.sec.android.emergencymode.Elog;
import com.sec.android.emergencymode.service.EmergencyFactory;
import com.sec.android.emergencymode.util.Feature;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Pref {
	
	private static final String TAG = "Pref";
	
	private Context mContext;
	
	/**
	 * Marker value. goInit returns false for it, ignoring case, so setEmergencyDatabase leaves
	 * such keys unchanged.
	 */
	public static final String DO_NOT_INIT = "DONOTINIT";
    
    /**
     * Prefixes on map keys that pick the Global or Secure settings table. Both are seven
     * characters long, and removeGlobalPrefix and removeSecurePrefix cut that many off. Keys
     * without a prefix go to the System table.
     */
    public static final String GLOBAL_SETTING = "GBSET::";
    public static final String SECURE_SETTING = "SCSET::";
	
	public Pref(Context context) {
		mContext = context;
	}
	
	/**
	 * Fraction of the range from minimum to default brightness used for the emergency brightness,
	 * unless checkModeType(1536) selects 0.4 instead.
	 */
	private static final float RATIO_SCREEN_BRIGHTNESS = 0.2f;
	private static final float RATIO_SCREEN_BRIGHTNESS_HERO_EM = 0.52f;
	private static final float RATIO_SCREEN_BRIGHTNESS_HERO_UPSM = 0.73f;
	private static final String SCREEN_OUTDOOR_MODE = "display_outdoor_mode";
	private static final String SCREEN_AUTO_BRIGHTNESS_DETAIL = "auto_brightness_detail";
	
	/**
	 * Computes the value written for SCREEN_BRIGHTNESS as min + (default - min) * ratio,
	 * truncated. With min 1, default 128 and ratio 0.2 it gives 1 + 25.4, so 26. When
	 * Feature.isCMCCModel() holds, the result is instead 10% of the maximum minus one and the
	 * ratio is ignored: max 255 gives 25 - 1 = 24.
	 */
	private int getAdjustScreenBrightnessValue() {
		PowerManager mPM = (PowerManager) mContext.getSystemService(
		        Context.POWER_SERVICE);
		EmergencyFactory emFac = EmergencyFactory.getInstance();
		int minBrightness = mPM.getMinimumScreenBrightnessSetting();
		int defBrightness = mPM.getDefaultScreenBrightnessSetting();
        int maxBrightness = mPM.getMaximumScreenBrightnessSetting();
        float ratio;
        int adjustBrightness;

		if (emFac.checkModeType(1536)) {
			ratio = 0.4f;
		} else {
			ratio = RATIO_SCREEN_BRIGHTNESS;
		}

        if (Feature.isCMCCModel()) {
            adjustBrightness = (int)(maxBrightness * 0.1f) - 1;
            Elog.v(TAG, "getAdjustScreenBrightnessValue [" + adjustBrightness + "] for cmcc model");
        } else {
		    adjustBrightness = (int)(minBrightness + (defBrightness - minBrightness) * ratio);
        }

		// A result at or below the minimum, or above the default, falls back to the minimum. With
		// min 10, default 12 and ratio 0.2 the result is 10 + 0.4, truncated to 10, which is not
		// above min, so 10 is returned.
		if (adjustBrightness <= minBrightness || defBrightness < adjustBrightness) {
			Elog.v(TAG, "Warning! adjustBrightness[" + adjustBrightness + "] minBrightness[" + minBrightness
					+ "] defBrightness[" + defBrightness + "]");
			adjustBrightness = minBrightness;
		}
		Elog.d(TAG, "getAdjustScreenBrightnessValue [" + adjustBrightness + "]");
		return adjustBrightness;
	}
	
	/*
	 * If you need to add a new settings, then you should first write setting value in following methods.
	 */
	protected LinkedHashMap<String, String> getEmergencyValues() {
		// Insertion order is kept, so setEmergencyDatabase and setRestoreDatabase walk the keys in
		// the order they are put here. A later put of the same key would replace its value but
		// keep its first position.
		LinkedHashMap<String, String> emergencyDb = new LinkedHashMap<String, String>();
		@SuppressWarnings("unused")
        EmergencyFactory emFac = EmergencyFactory.getInstance();
		
		// Display
		emergencyDb.put(Settings.System.SCREEN_OFF_TIMEOUT, "15000");
		emergencyDb.put(Settings.System.SCREEN_BRIGHTNESS_MODE, String.valueOf(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL));
		// The brightness is computed when the map is built, from the PowerManager limits at that
		// moment.
		emergencyDb.put(Settings.System.SCREEN_BRIGHTNESS, String.valueOf(getAdjustScreenBrightnessValue()));
		emergencyDb.put(SCREEN_AUTO_BRIGHTNESS_DETAIL, "0");
		emergencyDb.put(SCREEN_OUTDOOR_MODE, "0");
		emergencyDb.put("powersaving_switch", "0");
		emergencyDb.put(GLOBAL_SETTING + "low_power", "0");
		emergencyDb.put(SECURE_SETTING + "sm_connectivity_disable", "0");
		emergencyDb.put(GLOBAL_SETTING + "low_power_npsm", "0");
		emergencyDb.put("kids_home_mode", "0");
		
		// Motions
		emergencyDb.put("air_motion_engine", "0");
		emergencyDb.put("master_motion", "0");
		emergencyDb.put("surface_motion_engine", "0");
		emergencyDb.put("air_motion_scroll", "0");
		emergencyDb.put("motion_pick_up", "0");
		emergencyDb.put("motion_pick_up_to_call_out", "0");
		emergencyDb.put("motion_merged_mute_pause", "0");
		emergencyDb.put("surface_palm_swipe", "0");
		emergencyDb.put("motion_overturn", "0");
		emergencyDb.put("camera_quick_access", "0");
		emergencyDb.put("pen_hovering", "0");
		emergencyDb.put("finger_air_view", "0");
		emergencyDb.put("air_view_master_onoff", "0");
		emergencyDb.put("intelligent_sleep_mode", "0");
		emergencyDb.put("intelligent_rotation_mode", "0");
		emergencyDb.put("smart_pause", "0");
		emergencyDb.put("smart_scroll", "0");
		emergencyDb.put("voice_input_control", "0");
		
		// Other features.
		emergencyDb.put("dormant_switch_onoff", "0");
		emergencyDb.put("driving_mode_on", "0");
		emergencyDb.put("car_mode_on", "0");
		emergencyDb.put("toddler_mode_switch", "0");
		emergencyDb.put("lockscreen_ripple_effect", "0");
		emergencyDb.put("led_indicator_charing", "0");
		emergencyDb.put("led_indicator_low_battery", "0");
		emergencyDb.put("led_indicator_missed_event", "0");
		emergencyDb.put("led_indicator_voice_recording", "0");
		emergencyDb.put("button_key_light", "0");
        emergencyDb.put("desk_home_screen_display", "0");
        emergencyDb.put("air_button_onoff", "0");
        emergencyDb.put("pen_writing_buddy", "0");
        emergencyDb.put("pen_hovering_pointer", "0"); // this will be last time enable
        emergencyDb.put("pen_detachment_option", "0");

		emergencyDb.put("easy_mode_switch", "1");
		emergencyDb.put("power_key_hold", "0");
		emergencyDb.put("talkback_power_key_hold", "0");
		emergencyDb.put("display_battery_percentage", "1");
		emergencyDb.put("set_shortcuts_mode", "0");
		emergencyDb.put("toolbox_onoff", "0"); // this will be last time enable
		emergencyDb.put("assistant_menu", "0"); // this will be last time enable
		
		emergencyDb.put("air_motion_wake_up", "0");
		emergencyDb.put("finger_magnifier", "0");
		emergencyDb.put("direct_access", "0");
		emergencyDb.put("sidesoftkey_switch", "0");
		emergencyDb.put("access_control_enabled", "0");
		
	    // SystemProperties.get gives an empty string for an unset property, so this key is added
	    // only where the property is exactly "China".
	    if (SystemProperties.get("ro.csc.country_code").equals("China")) {
	    	emergencyDb.put("festival_effect_enabled", "0");
	    }
		
		//unpin activity
		unPinActivity();
		emergencyDb.put("lock_to_app_enabled", "0");
		
		// input settings
        emergencyDb.put(SECURE_SETTING + Settings.Secure.DEFAULT_INPUT_METHOD, DO_NOT_INIT);
        emergencyDb.put(SECURE_SETTING + Settings.Secure.SELECTED_INPUT_METHOD_SUBTYPE, DO_NOT_INIT);
        emergencyDb.put(SECURE_SETTING + "voice_interaction_service", DO_NOT_INIT);
        emergencyDb.put(SECURE_SETTING + "voice_recognition_service", DO_NOT_INIT);
		
		return emergencyDb;
	}
	
	/**
	 * Acts only when the ActivityManager is available and reports lock-task mode; otherwise it
	 * does nothing.
	 */
	private void unPinActivity() {
		ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
		if (am != null && am.isInLockTaskMode()) {
			ActivityTaskManager.getInstance().stopSystemLockTaskMode();
		}
	}
	
	/**
	 * Returns false, after logging, for a null or empty key, and returns false for any key without
	 * the Global prefix.
	 */
	public static boolean isGlobalSetting(String keyName) {
        boolean isGlobal = false;
	    if (TextUtils.isEmpty(keyName)) {
	        Elog.v(TAG, "isGlobalSettings : keyName is empty!");
	    } else if (keyName.startsWith(GLOBAL_SETTING)) {
	        isGlobal = true;
	    }
	    return isGlobal;
	}
	
	/**
	 * Strips the first GLOBAL_SETTING.length() (7) characters without checking that they are the
	 * prefix, so callers test isGlobalSetting first. For example, "GBSET::low_power" gives
	 * "low_power". A null or empty key gives null, and a non-empty key shorter than 7 characters
	 * throws StringIndexOutOfBoundsException.
	 */
	public static String removeGlobalPrefix(String keyName) {
	    String result = null;
	    if (TextUtils.isEmpty(keyName)) {
	        Elog.v(TAG, "removeGlobalPrefix : keyName is empty!");
	    } else {
	        result = keyName.substring(GLOBAL_SETTING.length());
	    }
	    
	    return result;
	}

    /**
     * Same check as isGlobalSetting, for the Secure prefix.
     */
    public static boolean isSecureSetting(String keyName) {
        boolean isSecure = false;
        if (TextUtils.isEmpty(keyName)) {
            Elog.v(TAG, "isSecureSetting : keyName is empty!");
        } else if (keyName.startsWith(SECURE_SETTING)) {
            isSecure = true;
        }
        return isSecure;
    }

    /**
     * Same as removeGlobalPrefix, for the Secure prefix: "SCSET::sm_connectivity_disable" gives
     * "sm_connectivity_disable". Callers test isSecureSetting first.
     */
    public static String removeSecurePrefix(String keyName) {
        String result = null;
        if (TextUtils.isEmpty(keyName)) {
            Elog.v(TAG, "removeSecurePrefix : keyName is empty!");
        } else {
            result = keyName.substring(SECURE_SETTING.length());
        }

        return result;
    }

    /**
     * Keys that setRestoreDatabase skips, so leaving emergency mode does not write their saved
     * values back. Entries must match the map keys exactly, prefix included.
     */
    protected ArrayList<String> getNotRestoreKeys() {
        ArrayList<String> ret = new ArrayList<String>();
        ret.add("powersaving_switch");                          ///settings powersaving_switch
        ret.add(GLOBAL_SETTING + "low_power");                  ///settings global low_power
        ret.add(GLOBAL_SETTING + "low_power_npsm");             ///settings global low_power_npsm
        ret.add(SECURE_SETTING + "sm_connectivity_disable");
        ret.add("car_mode_on");                                 ///car_mode_on
        ret.add("finger_magnifier");                            ///finger_magnifier
        return ret;
    }

    /**
     * Keys that are restored last, after the other settings.
     */
    protected ArrayList<String> getLastTimeEnableKeys() {
        // setRestoreDatabase skips these keys, and setLastEnableSetting writes them in this list
        // order. Each entry must match a getEmergencyValues key exactly, prefix included, for the
        // skip to apply.
        ArrayList<String> ret = new ArrayList<String>();
        ret.add("toolbox_onoff");                                       ///toolbox_onoff
        ret.add("assistant_menu");                                      ///assistant_menu
        ret.add("sidesoftkey_switch");                                  ///sidesoftkey_switch
        ret.add("air_button_onoff");                                    ///air_button_onoff
        ret.add("pen_hovering_pointer");                                ///pen_hovering_pointer
        ret.add(SECURE_SETTING + Settings.Secure.DEFAULT_INPUT_METHOD); ///input method
        ret.add(SECURE_SETTING + Settings.Secure.SELECTED_INPUT_METHOD_SUBTYPE);
        ret.add(SECURE_SETTING + "voice_interaction_service"); ///voice interaction service
        ret.add(SECURE_SETTING + "voice_recognition_service"); ///voice recognition service
        return ret;
    }

    /**
     * Keys restored to their emergency value rather than the saved one. The list is empty here, so
     * both restore passes use the backup for every key.
     */
    protected ArrayList<String> getConstantKeys() {
        ArrayList<String> ret = new ArrayList<String>();
        return ret;
    }

    /**
     * True only for a non-empty value other than DO_NOT_INIT in any letter case. "0" gives true,
     * while "donotinit" and null give false.
     */
    public static boolean goInit(String value) {
        return !TextUtils.isEmpty(value) && ! value.equalsIgnoreCase(DO_NOT_INIT);
    }
}
