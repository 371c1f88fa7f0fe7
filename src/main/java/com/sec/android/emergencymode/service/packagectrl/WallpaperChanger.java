/*
 * Removes a live wallpaper for emergency mode and sets its component again on exit. The flattened
 * component name is kept in EmergencySettings under DEFAULT_LIVE_WALLPAPER. A wallpaper without
 * WallpaperInfo is neither saved nor cleared.
 */
package com.sec.android.emergencymode.service.packagectrl;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;

import com.sec.android.emergencymode.Elog;
import com.sec.android.emergencymode.EmergencySettings;

import java.io.IOException;

/**
 * A live wallpaper is cleared on entering; its component is set again on leaving.
 */
public class WallpaperChanger extends DefaultAppChanger {

	private static final String TAG = "WallpaperChanger";
	private static final String KEY_LIVE_WALLPAPER = "DEFAULT_LIVE_WALLPAPER";

	public WallpaperChanger(Context context) {
		super(context);
	}

	@Override
	public void changeDefaultApp(boolean gotoEmergency) {
		WallpaperManager wm = WallpaperManager.getInstance(mContext);
		ContentResolver resolver = mContext.getContentResolver();

		if (gotoEmergency) {
			WallpaperInfo info = wm.getWallpaperInfo();
			if (info != null) {
				String component = info.getComponent().flattenToString();
				EmergencySettings.put(resolver, KEY_LIVE_WALLPAPER, component);
				// The component is saved before clearing, so a failed clear is only logged and
				// exit still sets the component again.
				try {
					wm.clear();
				} catch (IOException e) {
					Elog.d(TAG, "clear wallpaper fail e : " + e);
				}
				Elog.d(TAG, "live wallpaper cleared : " + component);
			}
		} else {
			String saved = EmergencySettings.getString(resolver, KEY_LIVE_WALLPAPER, null);
			if (saved != null) {
				// unflattenFromString reverses the flattenToString used when saving.
				wm.setWallpaperComponent(ComponentName.unflattenFromString(saved));
				Elog.d(TAG, "live wallpaper restored : " + saved);
			}
		}
	}
}
