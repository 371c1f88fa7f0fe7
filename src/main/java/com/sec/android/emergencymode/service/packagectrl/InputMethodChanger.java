/*
 * Saves the current default input method under DEFAULT_INPUT_METHOD in the emergency settings
 * store. It then makes the first system-flagged entry in the input method manager's list the
 * default.
 */
package com.sec.android.emergencymode.service.packagectrl;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.sec.android.emergencymode.Elog;
import com.sec.android.emergencymode.EmergencySettings;

/**
 * The default input method becomes the first system one on entering. SettingDatabaseDepot
 * restores the user's one among its last-time keys, so leaving does nothing here.
 */
public class InputMethodChanger extends DefaultAppChanger {

	private static final String TAG = "InputMethodChanger";
	private static final String KEY_DEFAULT_INPUT_METHOD = "DEFAULT_INPUT_METHOD";

	public InputMethodChanger(Context context) {
		super(context);
	}

	@Override
	public void changeDefaultApp(boolean gotoEmergency) {
		if (!gotoEmergency) {
			return;
		}
		ContentResolver resolver = mContext.getContentResolver();
		String current = Settings.Secure.getString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD);
		// A null setting is not saved, so any value saved earlier stays.
		if (current != null) {
			EmergencySettings.put(resolver, KEY_DEFAULT_INPUT_METHOD, current);
		}

		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// List order decides which input method is chosen; if none is a system one, the setting
		// stays as it was, even though the current value was already saved.
		for (InputMethodInfo imi : imm.getInputMethodList()) {
			// FLAG_SYSTEM marks apps installed on the system image.
			if ((imi.getServiceInfo().applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				Settings.Secure.putString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD, imi.getId());
				Elog.d(TAG, "default input method : " + imi.getId());
				break;
			}
		}
	}
}
