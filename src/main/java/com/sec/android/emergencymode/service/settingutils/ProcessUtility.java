/*
 * Reads and sets the activity manager's process limit through ActivityManagerNative, with each
 * call made directly on the default instance. Failures in either direction are logged rather than
 * thrown.
 */
package com.sec.android.emergencymode.service.settingutils;

import android.app.ActivityManagerNative;
import android.content.Context;

import com.sec.android.emergencymode.Elog;

public class ProcessUtility {

    private static final String TAG = "ProcessUtility";
    private Context mContext = null;

    public ProcessUtility(Context context) {
        mContext = context;
    }

    public int getProcessLimitOption() {
        // Stays 0 when the call throws, so a failure reads the same as a stored limit of 0.
        int limit = 0;
        try {
            limit = ActivityManagerNative.getDefault().getProcessLimit();
        } catch (Exception e) {
            Elog.d(TAG, "getProcessLimitOption e : " + e);
        }
        Elog.d(TAG, "getProcessLimitOption : " + limit);
        return limit;
    }

    /**
     * A failed call is logged only; the caller cannot tell whether the new limit took effect.
     */
    public void setProcessLimitOption(int value) {
        try {
            Elog.d(TAG, "setProcessLimitOption : " + value);
            ActivityManagerNative.getDefault().setProcessLimit(value);
        } catch (Exception e) {
            Elog.d(TAG, "setProcessLimitOption e : " + e);
        }
    }
}
