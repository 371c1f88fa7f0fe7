/*
 * Makes com.android.mms the default SMS application while emergency mode is on. The previous
 * default is saved under DEFAULT_SMS and written back on exit. The enter type given to the
 * constructor decides whether the VZW_SMS package is left as the default instead.
 */
package com.sec.android.emergencymode.service.packagectrl;

import android.content.ContentResolver;
import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;

import com.sec.android.emergencymode.Elog;
import com.sec.android.emergencymode.EmergencySettings;

/**
 * The default SMS app becomes com.android.mms, except in UPSM on VZW while the carrier's app is
 * the default (EmergencyWhiteListManager.allowedDefaultSmsPackage keeps that one allowed).
 */
public class SmsChanger extends DefaultAppChanger {

	private static final String TAG = "SmsChanger";
	private static final String KEY_DEFAULT_SMS = "DEFAULT_SMS";
	private static final String EMERGENCY_SMS = "com.android.mms";
	private static final String VZW_SMS = "com.verizon.messaging.vzmsgs";

	/**
	 * Enter-type bit field from the constructor, read only when entering.
	 */
	private int mEnterType;

	public SmsChanger(Context context, int enterType) {
		super(context);
		mEnterType = enterType;
	}

	@Override
	public void changeDefaultApp(boolean gotoEmergency) {
		ContentResolver resolver = mContext.getContentResolver();

		if (gotoEmergency) {
			String current = Settings.Secure.getString(resolver, Settings.Secure.SMS_DEFAULT_APPLICATION);
			// All three must hold to keep the current app: either bit of 1536 (512 or 1024) set in
			// mEnterType, the current default equal to VZW_SMS, and the ro.csc.sales_code property
			// matching case-insensitively. The early return also skips saving.
			if ((mEnterType & 1536) != 0 && VZW_SMS.equals(current)
					&& "VZW".equalsIgnoreCase(SystemProperties.get("ro.csc.sales_code"))) {
				Elog.d(TAG, "keep " + current);
				return;
			}
			if (current != null) {
				EmergencySettings.put(resolver, KEY_DEFAULT_SMS, current);
			}
			// Written even when there was no previous default; exit then has nothing to restore,
			// and com.android.mms stays.
			Settings.Secure.putString(resolver, Settings.Secure.SMS_DEFAULT_APPLICATION, EMERGENCY_SMS);
			Elog.d(TAG, "default sms : " + EMERGENCY_SMS + ", saved : " + current);
		} else {
			String saved = EmergencySettings.getString(resolver, KEY_DEFAULT_SMS, null);
			if (saved != null) {
				Settings.Secure.putString(resolver, Settings.Secure.SMS_DEFAULT_APPLICATION, saved);
				Elog.d(TAG, "default sms restored : " + saved);
			}
		}
	}
}
