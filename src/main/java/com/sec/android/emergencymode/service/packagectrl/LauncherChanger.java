/*
 * Switches the default home activity between the emergency launcher and the user's own home. On
 * entering, changeDefaultApp saves the package that currently resolves the home intent under
 * DEFAULT_HOME in EmergencySettings. It then clears that package's preferred activities and makes
 * the emergency launcher preferred. On leaving, it clears the emergency launcher's preferences and
 * makes the saved package preferred again. setPreferredHome does the preferring in both
 * directions, and the saved key is the only state carried from entry to exit.
 */
package com.sec.android.emergencymode.service.packagectrl;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.sec.android.emergencymode.Elog;
import com.sec.android.emergencymode.EmergencySettings;

import java.util.List;

/**
 * Home becomes the emergency launcher on entering; the user's home loses its preferred
 * activities. Leaving clears the emergency launcher's and makes the saved home preferred again.
 */
public class LauncherChanger extends DefaultAppChanger {

	private static final String TAG = "LauncherChanger";
	private static final String KEY_DEFAULT_HOME = "DEFAULT_HOME";
	private static final String EMERGENCY_LAUNCHER = "com.sec.android.emergencylauncher";

	public LauncherChanger(Context context) {
		super(context);
	}

	@Override
	public void changeDefaultApp(boolean gotoEmergency) {
		PackageManager pm = mContext.getPackageManager();
		ContentResolver resolver = mContext.getContentResolver();
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);

		if (gotoEmergency) {
			ResolveInfo current = pm.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
			// When no activity resolves, nothing is saved or cleared, so a later exit has no home
			// to restore and only drops the emergency launcher's preference.
			if (current != null && current.activityInfo != null) {
				EmergencySettings.put(resolver, KEY_DEFAULT_HOME, current.activityInfo.packageName);
				pm.clearPackagePreferredActivities(current.activityInfo.packageName);
			}
			setPreferredHome(pm, homeIntent, EMERGENCY_LAUNCHER);
		} else {
			// Runs even when nothing was saved, so every exit removes the emergency launcher's
			// preferred-home entry.
			pm.clearPackagePreferredActivities(EMERGENCY_LAUNCHER);
			String saved = EmergencySettings.getString(resolver, KEY_DEFAULT_HOME, null);
			if (saved != null) {
				setPreferredHome(pm, homeIntent, saved);
			}
		}
	}

	/**
	 * Collects every home activity into homeSet as the candidate set and picks one owned by pkg.
	 * If pkg has several home activities, the last one in query order wins. If it has none, home
	 * stays null, nothing is changed and only the log shows it.
	 */
	private void setPreferredHome(PackageManager pm, Intent homeIntent, String pkg) {
		List<ResolveInfo> homes = pm.queryIntentActivities(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
		ComponentName[] homeSet = new ComponentName[homes.size()];
		ComponentName home = null;
		for (int i = 0; i < homes.size(); i++) {
			ActivityInfo info = homes.get(i).activityInfo;
			homeSet[i] = new ComponentName(info.packageName, info.name);
			if (pkg.equals(info.packageName)) {
				home = homeSet[i];
			}
		}
		Elog.d(TAG, "setPreferredHome " + pkg + " : " + home);
		if (home != null) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_HOME);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// A filter of MAIN plus HOME and DEFAULT, with MATCH_CATEGORY_EMPTY, makes home the
			// preferred answer among homeSet and replaces any earlier preference for that filter.
			pm.replacePreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, homeSet, home);
		}
	}
}
