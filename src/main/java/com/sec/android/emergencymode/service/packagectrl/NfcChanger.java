/*
 * Clears the default NFC payment component on entering emergency mode and writes it back on
 * leaving. Between the two calls, the old value is kept in EmergencySettings under
 * DEFAULT_NFC_PAYMENT.
 */
package com.sec.android.emergencymode.service.packagectrl;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.sec.android.emergencymode.Elog;
import com.sec.android.emergencymode.EmergencySettings;

/**
 * The NFC payment default is cleared on entering and set again on leaving.
 */
public class NfcChanger extends DefaultAppChanger {

	private static final String TAG = "NfcChanger";
	private static final String KEY_NFC_PAYMENT = "DEFAULT_NFC_PAYMENT";

	public NfcChanger(Context context) {
		super(context);
	}

	@Override
	public void changeDefaultApp(boolean gotoEmergency) {
		ContentResolver resolver = mContext.getContentResolver();

		if (gotoEmergency) {
			String current = Settings.Secure.getString(resolver, Settings.Secure.NFC_PAYMENT_DEFAULT_COMPONENT);
			// With no default set, nothing is saved, so a later exit finds no saved value and
			// leaves the setting as it is.
			if (current != null) {
				EmergencySettings.put(resolver, KEY_NFC_PAYMENT, current);
				Settings.Secure.putString(resolver, Settings.Secure.NFC_PAYMENT_DEFAULT_COMPONENT, null);
				Elog.d(TAG, "nfc payment default cleared : " + current);
			}
		} else {
			String saved = EmergencySettings.getString(resolver, KEY_NFC_PAYMENT, null);
			// The saved value is not removed after restoring, so a repeated exit writes the same
			// component again.
			if (saved != null) {
				Settings.Secure.putString(resolver, Settings.Secure.NFC_PAYMENT_DEFAULT_COMPONENT, saved);
				Elog.d(TAG, "nfc payment default restored : " + saved);
			}
		}
	}
}
