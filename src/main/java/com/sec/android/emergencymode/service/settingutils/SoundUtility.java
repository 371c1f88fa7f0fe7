/*
 * Wraps the audio and notification system services so callers can read and change the ring mode,
 * the ring-stream volume, the Do Not Disturb mode and the enabled flag of the first automatic zen
 * rule. Each audio method looks up AudioManager on every call and falls back to a default when it
 * is absent. The zen methods go through the NotificationManager fetched once in the constructor.
 */
package com.sec.android.emergencymode.service.settingutils;

import android.app.AutomaticZenRule;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.service.notification.ZenModeConfig;

import com.sec.android.emergencymode.Elog;

public class SoundUtility {
    private static final String TAG = "SoundUtility";
    private Context mContext;
    /**
     * Obtained once from the constructor's context and reused by every zen method, which call it
     * directly without a null check.
     */
    private NotificationManager mNotificationManager;

    public SoundUtility(Context context) {
        mContext = context;
        mNotificationManager = NotificationManager.from(mContext);
    }

    public int getRingerMode() {
        AudioManager audioMgr = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        // Falls back to RINGER_MODE_NORMAL when the audio service is unavailable.
        int mode = AudioManager.RINGER_MODE_NORMAL;
        if(audioMgr != null) {
            mode = audioMgr.getRingerMode();
        }
        return mode;
    }

    public void setRingerMode(int mode){
        AudioManager audioMgr = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        if(audioMgr != null) {
            audioMgr.setRingerMode(mode);
        }
    }

    public int getRingerVolume(){
        AudioManager audioMgr = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        // Stays 0 when the audio service is missing, the same fallback getRingerMaxVolume uses.
        int result = 0;
        if(audioMgr != null) {
            result = audioMgr.getStreamVolume(AudioManager.STREAM_RING);
        }
        return result;
    }

    public int getRingerMaxVolume(){
        AudioManager audioMgr = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        int result = 0;
        if(audioMgr != null) {
            result = audioMgr.getStreamMaxVolume(AudioManager.STREAM_RING);
        }
        return result;
    }

    public void setRingerVolume(int volume) {
        AudioManager  audioMgr = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        if(audioMgr != null) {
            // Flags of 0 apply the level silently, without showing the volume panel or playing a
            // sound; only STREAM_RING is changed.
            audioMgr.setStreamVolume(AudioManager.STREAM_RING, volume, 0);
        }
    }

    public int getZenModeDnD() {
        int zenmodeDnd = mNotificationManager.getZenMode();
        Elog.d(TAG, "getZenModeDnD: zenmodeDnd is " + zenmodeDnd);
        return zenmodeDnd;
    }

    public boolean getZenModeDnDSchedule() {
        boolean schedule = false;
        try{
            ZenModeConfig zenConfig = mNotificationManager.getZenModeConfig();
            // Only the first entry of the automatic-rule map is consulted; an empty map or a null
            // config throws inside the try, and the method then reports false.
            schedule = zenConfig.automaticRules.valueAt(0).enabled;
        } catch(Exception e) {
            Elog.d(TAG, "getZenModeDnDSchedule exception is occured(not FC) ");
        }
        Elog.d(TAG, "getZenModeDnDSchedule: applydowntime is " + schedule);
        return schedule;
    }

    public void setZenModeDnD(int modeVal) {
        // Passes no condition id and tags the change with the reason string EmergencyMode.
        mNotificationManager.setZenMode(modeVal, null, "EmergencyMode");
    }

    public void setZenMode(int modeVal) {
        // Plain alias, so both names change the same zen mode through setZenModeDnD.
        setZenModeDnD(modeVal);
    }

    public boolean setZenModeDnDSchedule(boolean applydowntime) {
        boolean result = false;
        try {
            ZenModeConfig zenConfig = mNotificationManager.getZenModeConfig();
            // Returns true at once when the first rule already has the requested state, so no
            // update is sent to the notification service.
            if(applydowntime == zenConfig.automaticRules.valueAt(0).enabled){
                Elog.d(TAG, "setZenModeDnDSchedule: applydowntime is same");
                result = true;
                return result;
            }
            zenConfig = zenConfig.copy();

            zenConfig.automaticRules.valueAt(0).enabled = applydowntime;

            Elog.d(TAG, "setZenModeDnDSchedule: applydowntime = " + applydowntime);
            // The stored change goes through the AutomaticZenRule API: the rule is fetched by the
            // first map key, its enabled flag is set, and updateAutomaticZenRule's result becomes
            // the return value.
            AutomaticZenRule rule = mNotificationManager.getAutomaticZenRule(zenConfig.automaticRules.keyAt(0));
            rule.setEnabled(applydowntime);
            result = mNotificationManager.updateAutomaticZenRule(zenConfig.automaticRules.keyAt(0), rule);
        } catch (Exception e) {
            // Any failure, including an empty rule map or a missing rule, leaves result false.
            Elog.d(TAG, "setZenModeDnDSchedule exception is occured(not FC) ");
        }
        return result;
    }
}
