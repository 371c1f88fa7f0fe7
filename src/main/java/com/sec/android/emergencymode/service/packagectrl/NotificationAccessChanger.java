/*
 * Narrows the enabled notification listeners while emergency mode is on and restores them
 * afterwards. On entering, the colon-separated setting is saved under
 * DEFAULT_NOTIFICATION_LISTENERS. It is then rewritten to keep only entries whose package passes
 * EmergencyFactory's checkValidPackage with type 7. On leaving, the saved string is written back
 * unchanged.
 */
package com.sec.android.emergencymode.service.packagectrl;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.sec.android.emergencymode.Elog;
import com.sec.android.emergencymode.EmergencySettings;
import com.sec.android.emergencymode.service.EmergencyFactory;

/**
 * Only listeners of allowed packages keep notification access on entering; the full list is set
 * again on leaving.
 */
public class NotificationAccessChanger extends DefaultAppChanger {

	private static final String TAG = "NotificationAccessChanger";
	private static final String KEY_NOTIFICATION_LISTENERS = "DEFAULT_NOTIFICATION_LISTENERS";

	public NotificationAccessChanger(Context context) {
		super(context);
	}

	@Override
	public void changeDefaultApp(boolean gotoEmergency) {
		ContentResolver resolver = mContext.getContentResolver();

		if (gotoEmergency) {
			String current = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_NOTIFICATION_LISTENERS);
			if (current != null) {
				EmergencySettings.put(resolver, KEY_NOTIFICATION_LISTENERS, current);
				StringBuilder allowed = new StringBuilder();
				// Each entry is a flattened component name; entries that fail to unflatten are
				// dropped along with disallowed ones. Example: "p/.A:q/.B" with only p allowed
				// becomes "p/.A", because ':' is added only before the second and later kept
				// entries.
				for (String flat : current.split(":")) {
					ComponentName cn = ComponentName.unflattenFromString(flat);
					if (cn != null && EmergencyFactory.getInstance().checkValidPackage(cn.getPackageName(), null, 7)) {
						if (allowed.length() > 0) {
							allowed.append(':');
						}
						allowed.append(flat);
					}
				}
				// If no entry is kept, the setting becomes an empty string, not null.
				Settings.Secure.putString(resolver, Settings.Secure.ENABLED_NOTIFICATION_LISTENERS, allowed.toString());
				Elog.d(TAG, "notification listeners : " + allowed);
			}
		} else {
			String saved = EmergencySettings.getString(resolver, KEY_NOTIFICATION_LISTENERS, null);
			if (saved != null) {
				Settings.Secure.putString(resolver, Settings.Secure.ENABLED_NOTIFICATION_LISTENERS, saved);
				Elog.d(TAG, "notification listeners restored : " + saved);
			}
		}
	}
}
