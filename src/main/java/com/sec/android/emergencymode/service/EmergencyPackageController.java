/*
 * Switches applications on and off when an emergency mode is entered or left, and records each
 * package's earlier enabled state so that it can be put back later. runApplicationOperation starts
 * a worker thread that waits until setServiceWait(false) clears mServiceWait. On entry it enables
 * the force-enable packages, switches the default apps, and kills and disables every installed
 * package that checkValidPackage rejects. On exit it reloads the recorded states and reapplies
 * them, handling package groups first, then widget providers, then the rest. Each record goes to
 * the provider table at URI_DISABLEDPKG and is mirrored in the PackageStateBackup preferences,
 * which are read instead whenever a provider query throws. addAppToLauncher and
 * setApplicationEnabled toggle single packages during the mode and keep the white list and these
 * records up to date.
 */
package com.sec.android.emergencymode.service;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.ActivityTaskManager;
import android.app.IActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.UserHandle;
import android.text.TextUtils;

import com.sec.android.emergencymode.Elog;
import com.sec.android.emergencymode.EmergencyConstants;
import com.sec.android.emergencymode.service.packagectrl.DefaultAppChanger;
import com.sec.android.emergencymode.service.packagectrl.InputMethodChanger;
import com.sec.android.emergencymode.service.packagectrl.LauncherChanger;
import com.sec.android.emergencymode.service.packagectrl.NfcChanger;
import com.sec.android.emergencymode.service.packagectrl.NotificationAccessChanger;
import com.sec.android.emergencymode.service.packagectrl.SmsChanger;
import com.sec.android.emergencymode.service.packagectrl.WallpaperChanger;
import com.sec.android.emergencymode.service.settingutils.ConnectivityUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EmergencyPackageController extends EmergencyWhiteListManager {

	/**
	 * Name of the preferences file that mirrors the provider records: each key is a package name
	 * and each value is that package's earlier enabled setting, written as a decimal string.
	 */
	public static final String PACKAGE_STATE_BACKUP = "PackageStateBackup";

	private static final String TAG = "EmergencyPackageController";
	/**
	 * Its processes are killed just before the disable pass, and killRecentTaskList adds it to the
	 * default-allowed list so its recent tasks can be kept.
	 */
	private static final String KNOX_LAUNCHER = "com.sec.android.app.launcher";

	private static EmergencyPackageController instance;

	/**
	 * Volatile because the worker thread polls it while setServiceWait writes it from another
	 * thread. The worker sets it back to true when it starts, so only a setServiceWait(false) made
	 * after that point ends the wait.
	 */
	private volatile boolean mServiceWait = true;

	private PackageManager mPM = null;

    /**
     * Besides holding the backup records, this object is the lock taken by every backup method
     * below.
     */
    private SharedPreferences mPackageStateBackup = null;

	private EmergencyPackageController(Context c) {
		super(c);
		mPM = mContext.getPackageManager();
		mPackageStateBackup = mContext.getSharedPreferences(PACKAGE_STATE_BACKUP, Context.MODE_PRIVATE);
	}

	/**
	 * Locks on the class so that only one instance is ever built; the Context given on the first
	 * call is kept, and later arguments are ignored.
	 */
	public static EmergencyPackageController getInstance(Context c) {
		synchronized (EmergencyPackageController.class) {
			if (instance == null) {
				Elog.v(TAG, "instance is null!");
				instance = new EmergencyPackageController(c);
			}
			return instance;
		}
	}

	/**
	 * Acts only while isEmergencyMode() holds and pkg is non-empty; in every other case it does
	 * nothing and still returns true.
	 */
	protected boolean addAppToLauncher(String pkg, boolean enabled) {
		Elog.v(TAG, "User Package Changed");
		Elog.d(TAG, "pkg=" + pkg + " enabled=" + enabled);

		ArrayList<String> pkgGroup = null;

		if (isEmergencyMode() && pkg != null && !TextUtils.isEmpty(pkg)) {
			// If pkg belongs to a package group, every member of the group is toggled together
			// through function 2; otherwise only pkg is toggled.
			pkgGroup = getPackageGroupAsName(pkg);
			if (pkgGroup != null) {
				for (String gr : pkgGroup) {
					setApplicationEnabled(gr, enabled, 2);
				}
			} else {
				setApplicationEnabled(pkg, enabled, 2);
			}
			ConnectivityUtility cUtil = new ConnectivityUtility(mContext);
			cUtil.needDataTrigger(false);
		}
		return true;
	}

	//check exception type & setapplicationenabledSetting & ActivityManager
	protected void setApplicationEnabled(String pkg, boolean enabled, int function) {
		// Keeps the state read before the change, so that a disable can record what to restore on
		// exit.
		int enableSetting;
		try {
			if (pkg == null) {
				Elog.d(TAG, "setApplicationEnabled pkgName is null");
				return;
			}
			// Function 2 is the path addAppToLauncher uses. When disabling, it removes the first
			// recent task (of up to 100) whose base package matches; the break means at most one
			// task goes. A task with no component throws, and the throw is logged per task.
			if (function == 2 && !enabled) {
				ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(100, 6);
				if (recentTasks != null){
					for (ActivityManager.RecentTaskInfo info : recentTasks) {
						try {
							if (pkg.equals(info.baseIntent.getComponent().getPackageName())) {
								ActivityTaskManager.getInstance().removeTask(info.persistentId);
								break;
							}
						} catch (Exception e) {
							Elog.v(TAG, "Exception on killing Recent Task(id) : " + info.persistentId);
							e.printStackTrace();
						}
					}
				}
			}
			// The white list is updated and the allowed list reset before the default-allowed
			// check, so these happen even when the package's enabled state is then left alone.
			if (function == 2) {
				if (enabled) {
					insertWhiteList(pkg);
				} else {
					deleteWhiteList(pkg);
				}
				this.resetAllowedApplicationList();

				// Packages with PERMISSION_NOT_DISABLE, or FMM group members when
				// checkModeType(1088) holds, return here, so neither their enabled setting nor
				// their disabled-list record is touched.
				if (this.checkWhiteListPermission(pkg, PERMISSION_NOT_DISABLE)
						|| (this.checkModeType(1088) && this.getPackageGroup(FMM).contains(pkg))) {
					Elog.d(TAG, "pkg=" + pkg + " is default allowed package.");
					return;
				}
			}
			// An unknown package throws here, and the catch returns before anything is recorded;
			// the flags let disabled packages, and uninstalled packages whose data is kept, still
			// resolve.
			ApplicationInfo info = mPM.getApplicationInfo(pkg, PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS);
			enableSetting = info.enabledSetting;
			
			// Enabling sets DEFAULT rather than ENABLED, which leaves the manifest value in force;
			// disabling sets DISABLED_USER. The flags argument is 0.
			mPM.setApplicationEnabledSetting(pkg, enabled ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT : PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
			// Check for new package
			if(enabled) {
				Elog.d(TAG, pkg + " package enabled. send BootComplete.");
				sendBootComplete(pkg);
			}
		} catch (Exception e) {
			Elog.v(TAG, "Can't control pkg bcz " + e);
			return;
		}
		
		// Reached only when no exception occurred and there was no early return. For example,
		// disabling a package whose setting was DEFAULT (0) stores "0", so exit later reloads it
		// into the DEFAULT list and restores it.
		if (enabled) {
			this.deleteDisabledList(pkg);
		} else {
			this.insertDisabledList(pkg, enableSetting);
		}
	}

	/**
	 * Applies NewState to each package in list order with flags 0; a null or empty list does
	 * nothing, and any exception from the package manager passes up to the caller.
	 */
	private void setApplicationEnabledWithList(ArrayList<String> listPackage, int NewState, boolean usePending, boolean startNow) {

		if (listPackage != null && listPackage.size() > 0)
			for (String pkg : listPackage) mPM.setApplicationEnabledSetting(pkg, NewState, 0);
	}

	/**
	 * Empties both the provider table and its preferences mirror; called at entry before new
	 * states are captured, and again at the end of exit.
	 */
	private void clearAppListDB() {
		// Clear old app list if exists
        ContentResolver cr = mContext.getContentResolver();
        if(cr != null)
        {
		    cr.delete(EmergencyConstants.URI_DISABLEDPKG, null, null);
        }
        clearAppListDBBackup();
	}

	/**
	 * Returns the force-enable packages whose current state is neither ENABLED nor DEFAULT, after
	 * recording each one with that state. For example, a package at DISABLED_USER (3) is stored as
	 * "3" and returned, while one at DEFAULT is skipped. It returns null only when the force list
	 * is null or empty; otherwise the result may be empty but is non-null.
	 */
	private ArrayList<String> makeAppListToEnable() {
		HashMap<String, String> appList = new HashMap<String, String>();
        ArrayList<String> orderResult = new ArrayList<String>();
		int appState;
		ArrayList<String> forceEnableList = this.getForceEnableApplicationList();
		
		// Precondition!!! at list 1 more package has to be enabled.

		if(forceEnableList != null && forceEnableList.size() > 0)
		{
			for (String toEnableApp: forceEnableList) {
				try {
					// An unknown package makes this throw IllegalArgumentException; it is logged
					// and skipped, so the other packages are still handled.
					appState = mPM.getApplicationEnabledSetting(toEnableApp);

					if (appState != PackageManager.COMPONENT_ENABLED_STATE_ENABLED &&
							appState != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
						appList.put(toEnableApp, String.valueOf(appState));
                        orderResult.add(toEnableApp);
					} else {
						// Don't need DB registration
					}
				} catch(IllegalArgumentException e) {
					Elog.v(TAG, "[" + toEnableApp + "] is abnormal package!");
					e.printStackTrace();
				}
			}
			// Register enabling App list in DB
			ContentValues[] values = makeContentValues(appList);
			bulkInsertList(values);
		}
		else
		{
			Elog.d(TAG, "makeAppListToEnable : forceEnableList is empty. Do nothing.");
            orderResult = null;
		}
		return orderResult;
	}

	private ArrayList<String> makeAppListToDisable() {
		// Every installed package that is not already DISABLED_USER or DISABLED, and that
		// checkValidPackage(pkg, null, 7) rejects, is recorded with its current state and listed
		// for disabling. DISABLED_UNTIL_USED packages therefore qualify; a null installed list
		// gives an empty result.
		List<ApplicationInfo> installedApps = mPM.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS);
		HashMap<String, String> appList = new HashMap<String, String>();
		ArrayList<String> orderResult = new ArrayList<String>();
		String pkgName;

		if(installedApps == null) {
			Elog.v(TAG, "Application list is null ");
		} else {
			for (int i = 0; i < installedApps.size(); i++) {
				// Security package filtering
				pkgName = installedApps.get(i).packageName;

				if ((installedApps.get(i).enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) ||
						(installedApps.get(i).enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)) {
					// Don't need DB registration
				} else {
					if(checkValidPackage(pkgName, null, 7)) {
						// Don't need DB registration
						Elog.d(TAG, "AllowedPackage Name : " + pkgName);
					} else {
						appList.put(pkgName, String.valueOf(installedApps.get(i).enabledSetting));
						orderResult.add(pkgName);
					}
				}
			}
		}
		// Register disabling App list in DB
		ContentValues[] values = makeContentValues(appList);
		bulkInsertList(values);
        // The provider rows are already written at this point, so the reordering changes only the
        // order of the disable pass, not the records.
        return reorderByFirstKeyPackageLaterMemberPackage(orderResult);
	}

	/**
	 * Passing false releases the worker thread in runApplicationOperation from its wait loop.
	 */
	public void setServiceWait(boolean set) {
		mServiceWait = set;
		Elog.v(TAG, "setServiceWait : " + set);
	}

	/**
	 * On entry, the allowed list is reset and the SHEALTH group's processes are killed on the
	 * calling thread; all other work runs on the worker. notifyCurrentState gets 2 or 4 before the
	 * wait and 3 or 5 after the work, for entering and leaving respectively.
	 */
	protected void runApplicationOperation(final boolean enabled) {
		if (enabled) {
			this.resetAllowedApplicationList();
			this.killAggressiveProcess();
		}

		Thread runEmergencyModeThread = new Thread() {
			public void run() {
				// Raises both the Linux and the Java priority of the worker and keeps it from
				// moving itself to the background group.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				android.os.Process.setCanSelfBackground(false);
				mServiceWait = true;
				notifyCurrentState(enabled ? 2 : 4);

				// Polls every 100 ms until setServiceWait(false); an interrupt is only logged and
				// the loop keeps waiting.
				while (mServiceWait) {
					try {
						Elog.v(TAG, "runApplicationOperation wait");
						sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Recent tasks are pruned in both directions before any package state changes.
				killRecentTaskList();

				if (enabled) {
					// Old records are cleared first so that the table holds only states captured
					// by this entry.
					clearAppListDB();
					allowedDefaultSmsPackage();


///////////////////////////////////// Enable App Flow ////////////////////////////////////
					ArrayList<String> appListToEnable = makeAppListToEnable();
					if(appListToEnable != null) {
						setApplicationEnabledWithList(appListToEnable, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, usePendingThread, false);
						sendBootComplete(appListToEnable);
					}
					changeDefaultApplication(true);
//////////////////////////////////// Disable App Flow ////////////////////////////////////
					ArrayList<String> appListToDisable = makeAppListToDisable();

					if(appListToDisable != null) {
                        // The launcher process and every process holding a package to disable are
                        // killed before those packages are set to DISABLED_USER.
                        killThisPackage(KNOX_LAUNCHER);
						killRunningProcesses(new HashSet<String>(appListToDisable));
						mSkipCheckingPackageState = false;
						setApplicationEnabledWithList(appListToDisable, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, usePendingThread, true);
					}
					
				    // Location and connectivity are adjusted only after the package states have
				    // changed.
				    EmergencySettingManager eSettingManager = EmergencySettingManager.getInstance(mContext);
                    
				   eSettingManager.adjustLocationInfoAndConnectivity();
				} else {
					EmergencyBase.isModifying  = false;

					setEmergencyExternalState(false);

					// Each package is restored to the state recorded for it; for example, a row
					// with value "1" comes back in the ENABLED list and is set to ENABLED.
					ArrayList<String> appListToDefault = loadEmergencyDisabledAppList(
							PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
					ArrayList<String> appListToEnable = loadEmergencyDisabledAppList(
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

					ArrayList<String> firstListToDefault = new ArrayList<String>();
					ArrayList<String> firstListToEnable = new ArrayList<String>();

					// The group lists filled here are applied before both the widget lists and the
					// remaining lists.
					selectToHandlePackagesFirstByPackageGroup(firstListToDefault, appListToDefault);
					selectToHandlePackagesFirstByPackageGroup(firstListToEnable, appListToEnable);

					HashSet<String> widgetListAll = makeWidgetAllList();

					// After these calls, appListToDefault and appListToEnable hold only packages
					// without widget receivers, because divideWidgetAndApp moves the widget
					// providers out of them.
					ArrayList<String> widgetListToDefault = divideWidgetAndApp(appListToDefault, widgetListAll);
					ArrayList<String> widgetListToEnable = divideWidgetAndApp(appListToEnable, widgetListAll);

					// Apply order is group-first lists, then widget providers, then the rest; boot
					// broadcasts follow for the widget lists and the rest, but not for the
					// group-first lists.
					setApplicationEnabledWithList(firstListToDefault, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, usePendingThread, false);
					setApplicationEnabledWithList(firstListToEnable, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, usePendingThread, false);

					setApplicationEnabledWithList(widgetListToDefault, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, usePendingThread, false);
					setApplicationEnabledWithList(widgetListToEnable, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, usePendingThread, false);

					setApplicationEnabledWithList(appListToDefault, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, usePendingThread, false);
					setApplicationEnabledWithList(appListToEnable, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, usePendingThread, false);
			
					sendBootComplete(widgetListToDefault);
					sendBootComplete(widgetListToEnable);
					sendBootComplete(appListToDefault);
					sendBootComplete(appListToEnable);

					changeDefaultApplication(false);

					ArrayList<String> appListToDisableUntilUsed = loadEmergencyDisabledAppList(
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED);
					ArrayList<String> appListToDisableByUser = loadEmergencyDisabledAppList(
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER);
					ArrayList<String> appListToDisable = loadEmergencyDisabledAppList(
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

					// The emergency launcher is set to DISABLED on every exit, whether or not it
					// was recorded.
					appListToDisable.add("com.sec.android.emergencylauncher");

					setApplicationEnabledWithList(appListToDisableUntilUsed, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED, usePendingThread, false);
					setApplicationEnabledWithList(appListToDisableByUser, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, usePendingThread, false);
					setApplicationEnabledWithList(appListToDisable, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, usePendingThread, true);

                    // The records are cleared only after every recorded state has been applied.
                    requestSecondHomeLauncher();
					clearAppListDB();
				}
				notifyCurrentState(enabled ? 3 : 5);
			}
		};

		runEmergencyModeThread.setPriority(Thread.MAX_PRIORITY);
		runEmergencyModeThread.start();
	}

    /**
     * Starts the second-home activity for the current user only when at least one activity
     * resolves with MATCH_DEFAULT_ONLY; a start failure is only logged.
     */
    private void requestSecondHomeLauncher(){

		Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory("com.samsung.android.dualscreen.intent.category.SAMSUNG_HOME");
        List<ResolveInfo> list = mPM.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        Elog.d(TAG, "requestSecondHomeLauncher : com.samsung.android.dualscreen.intent.category.SAMSUNG_HOME ");

        if(list != null && list.size() > 0)
        {
           try {
                mContext.startActivityAsUser(intent, new UserHandle(UserHandle.myUserId()));
            } catch (ActivityNotFoundException ex) {
				Elog.d(TAG,"ActivityNotFoundException in requestSecondHomeLauncher : " + ex); 
			}
		}
	}

	/**
	 * Returns the packages whose recorded value equals option as a string (option 3 gives the
	 * filter value='3'), reading from the last row back to the first. If the query throws, the
	 * preferences mirror answers instead, in its own key order.
	 */
	protected ArrayList<String> loadEmergencyDisabledAppList(final int option) {
		String pkg, where;
		ArrayList<String> disabledList = new ArrayList<String>();

		Cursor cursor = null;
		try {
			where = "value='" + option + "'";
			cursor = mContext.getContentResolver().query(EmergencyConstants.URI_DISABLEDPKG, null, where, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToLast();
				do {
					pkg = cursor.getString(cursor.getColumnIndex("pkg"));
					disabledList.add(pkg);
				} while (cursor.moveToPrevious());
			}
		} catch (Exception e) {
			e.printStackTrace();
            disabledList = loadEmergencyDisabledAppListBackup(option);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return disabledList;
	}

	/**
	 * Builds one row per map entry, holding "pkg" and "value". The order follows the HashMap's
	 * keys, not insertion order; an empty map gives an empty array.
	 */
	protected ContentValues[] makeContentValues(HashMap<String, String> orderList) {
		ContentValues[] values = new ContentValues[orderList.size()];
		ContentValues value;
		String[] pkgs = orderList.keySet().toArray(new String[orderList.size()]);

		for (int i = 0; i < pkgs.length; i++) {
			value = new ContentValues();
			value.put("pkg", pkgs[i]);
			value.put("value", orderList.get(pkgs[i]));
			values[i] = value;
		}
		return values;
	}

	/**
	 * Writes the preferences mirror first, then the provider, and returns the provider's
	 * inserted-row count.
	 */
	protected int bulkInsertList(ContentValues[] values) {
        bulkInsertListBackup(values);
		return mContext.getContentResolver().bulkInsert(EmergencyConstants.URI_DISABLEDPKG, values);
	}

	protected boolean insertDisabledList(String pkg, int value) {
		Elog.d(TAG, "insertDisabledList : " + pkg + "/" + value);

		ContentValues values = new ContentValues();

		values.put("pkg", pkg);
		values.put("value", String.valueOf(value));

        insertDisabledListBackup(pkg, value);

		return insert(EmergencyConstants.URI_DISABLEDPKG, values);
	}

	/**
	 * Removes the package from both stores; returns true only when the provider deleted at least
	 * one row.
	 */
	private boolean deleteDisabledList(String pkg) {
        deleteDisabledListBackup(pkg);

		String where = "pkg=?";
		int result = mContext.getContentResolver().delete(EmergencyConstants.URI_DISABLEDPKG, where, new String[] { pkg });
		return (result > 0);
	}

	/**
	 * Runs the changers in a fixed order (wallpaper, SMS, launcher, input method, NFC,
	 * notification access), passing each the same direction; an exception from any changer is not
	 * caught here.
	 */
	private void changeDefaultApplication(boolean gotoEmergency) {
		ArrayList<DefaultAppChanger> defaultAppChanger = new ArrayList<DefaultAppChanger>();
		defaultAppChanger.add(new WallpaperChanger(mContext));
		defaultAppChanger.add(new SmsChanger(mContext, getEnterType()));
		defaultAppChanger.add(new LauncherChanger(mContext));
		defaultAppChanger.add(new InputMethodChanger(mContext));
		defaultAppChanger.add(new NfcChanger(mContext));
        defaultAppChanger.add(new NotificationAccessChanger(mContext));

		for (DefaultAppChanger changer : defaultAppChanger) {
			changer.changeDefaultApp(gotoEmergency);
		}
	}

	// Kills the running processes of the first package in the S Health group
	protected void killAggressiveProcess() {
		// The whole body sits in one try, so an exception, such as get(0) on an empty group list,
		// ends the scan and is only printed.
		try {
			Elog.d(TAG, "killAggressiveProcess");

			IActivityManager am = ActivityManagerNative.getDefault();
			String ShealthPkg;
			int[] pids;

			ArrayList<String> SHealthList = getPackageGroup(SHEALTH);

			if(SHealthList != null)
			{
				ShealthPkg = SHealthList.get(0);
				if (am != null) {
					List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();
					if (processList != null)
					{
						for (ActivityManager.RunningAppProcessInfo info : processList) {
							// A process hosting several packages is matched through any one of
							// them, and its pid is killed once for each matching entry.
							for (String pkg : info.pkgList) {
								if (pkg.equals(ShealthPkg)) {
									Elog.d(TAG, "killAggressiveProcess : " + pkg + " / " + info.pid);
									pids = new int[1];
									pids[0] = info.pid;
									am.killPids(pids, "EmergencyMode", true);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Kills processes of packages that are in list 2 but not in list 1 and that lack
	 * PERMISSION_HAS_DEFAULT_LEVEL; any exception stops the scan and is only logged.
	 */
	protected void killUserBackgroundProcesses(String reason) {
		int[] pids;

		try {

			Elog.d(TAG, "Kill background process : " + reason);

			IActivityManager am = ActivityManagerNative.getDefault();

			ArrayList<String> userAllowed = getPackageList(2);
			ArrayList<String> defaultAllowed = getPackageList(1);

			if (am != null) {
				List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();

				if (processList != null)
				{
					for (ActivityManager.RunningAppProcessInfo info : processList) {
						for (String pkg : info.pkgList) {
							if (userAllowed.contains(pkg) && !defaultAllowed.contains(pkg)) {
								boolean doNotKill = this.checkWhiteListPermission(pkg, PERMISSION_HAS_DEFAULT_LEVEL);
								if (!doNotKill) {
									Elog.d(TAG, "Kill user_allowed process : " + pkg + " / " + info.pid);
									pids = new int[1];
									pids[0] = info.pid;
									am.killPids(pids, "EmergencyMode", true);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Elog.d(TAG, "Kill Process Exception : " + e);
		}
	}

	/**
	 * Kills every running process whose package list contains any member of allPkgList; a null set
	 * does nothing.
	 */
	protected void killRunningProcesses(HashSet allPkgList) {
		List<ActivityManager.RunningAppProcessInfo> processList;
		int[] pids;

		try {
			Elog.d(TAG, "killRunningProcesses");
			
			if(allPkgList != null) {
				IActivityManager am = ActivityManagerNative.getDefault();
				if (am != null) {
					processList = am.getRunningAppProcesses();
					if (processList != null)
					{
						for (ActivityManager.RunningAppProcessInfo info : processList) {
							for (String pkg : info.pkgList) {
								if (allPkgList.contains(pkg)) {
									Elog.d(TAG, "killRunningProcesses : " + pkg + " / pid [" + info.pid + "] uid [" + info.uid + "]");
									pids = new int[1];
									pids[0] = info.pid;
									am.killPids(pids, "EmergencyMode", true);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Elog.d(TAG, "killRunningProcesses Exception!");
			e.printStackTrace();
		}
	}

	/**
	 * Kills every process that hosts thisPackage; an empty or null name does nothing.
	 */
	protected void killThisPackage(String thisPackage) {
		List<ActivityManager.RunningAppProcessInfo> processList;
		int[] pids;

		try {
			if(!TextUtils.isEmpty(thisPackage)) {
				IActivityManager am = ActivityManagerNative.getDefault();
				if (am != null) {
					processList = am.getRunningAppProcesses();
					if (processList != null)
					{
						for (ActivityManager.RunningAppProcessInfo info : processList) {
							for (String pkg : info.pkgList) {
								if (pkg.equals(thisPackage)) {
									Elog.d(TAG, "killThisPackage : " + pkg + " / pid [" + info.pid + "] uid [" + info.uid + "]");
									pids = new int[1];
									pids[0] = info.pid;
									am.killPids(pids, "EmergencyMode", true);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Elog.d(TAG, "killThisPackage Exception!");
			e.printStackTrace();
		}
	}


	/**
	 * Removes each of up to 100 recent tasks unless its userId is below 100, its package is in an
	 * allowed list, and that package is not one of the excluded names. For example, a settings
	 * task is removed even though it is allowed, and any task with userId 150 is removed.
	 */
	protected void killRecentTaskList() {
		final ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RecentTaskInfo> recentTasks =
				am.getRecentTasks(100, 7);

		ArrayList<String> userAllowed = getPackageList(2);
		ArrayList<String> defaultAllowed = getPackageList(1);
        defaultAllowed.add(KNOX_LAUNCHER);

		if (recentTasks != null){
			for (ActivityManager.RecentTaskInfo info : recentTasks) {
				try {
					// A task without a component throws here; the catch logs it, so the remaining
					// tasks are still processed.
					String pkgName = info.baseIntent.getComponent().getPackageName();
					Elog.d(TAG, "task list [" + pkgName + "]  userId [" + info.userId + "]");
					// Keep tasks of allowed packages, except the packages listed here
					if(info.userId < 100 && (defaultAllowed.contains(pkgName) || userAllowed.contains(pkgName))
							&& !"com.android.settings".equals(pkgName)
							&& !"com.sec.android.app.camera".equals(pkgName)
							&& !"com.samsung.android.app.cocktailbarservice".equals(pkgName)
							&& !"com.samsung.contacts".equals(pkgName)
							&& !"com.android.contacts".equals(pkgName)
							&& !"com.android.mms".equals(pkgName)
							&& !"com.samsung.android.app.talkback".equals(pkgName)
							&& !"com.samsung.android.service.aircommand".equals(pkgName)) {
						continue;
					}
					ActivityTaskManager.getInstance().removeTask(info.persistentId);
					Elog.d(TAG, "kill Setting Task. " + info.persistentId);
				} catch (Exception e) {
					Elog.v(TAG, "Exception on killing Recent Task(id) : " + info.persistentId);
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Broadcasts to each package in turn; callers pass only non-null lists.
	 */
	private void sendBootComplete(ArrayList<String> targets) {
		Elog.d(TAG, "All package enabled. send BootComplete.");
		for(String pkg : targets) {
			sendBootComplete(pkg);
		}
	}

	//Send BOOT_COMPLETED Intent
	private void sendBootComplete(String targetPkg) {
		// The broadcast is limited to targetPkg and sent as the owner user.
		Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
		intent.setPackage(targetPkg);
		mContext.sendBroadcastAsUser(intent, UserHandle.OWNER);
	}

	/**
	 * Collects each package that has a receiver for APPWIDGET_UPDATE, counting disabled components
	 * too; a package with several such receivers appears once.
	 */
	private HashSet<String> makeWidgetAllList(){
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		List<ResolveInfo> widgetBroadcastReceiver = mPM.queryBroadcastReceivers(intent, PackageManager.GET_DISABLED_COMPONENTS);

		String packageName;
		ResolveInfo ri;
		HashSet<String> result = new HashSet<String>();
		int broadcastReceiverSize = (widgetBroadcastReceiver == null ? 0 : widgetBroadcastReceiver.size());

		for (int i = 0; i < broadcastReceiverSize; i++) {
			ri = widgetBroadcastReceiver.get(i);
			packageName = ri.activityInfo.packageName;
			result.add(packageName);
		}

		return result;
	}

	/**
	 * Moves widget-provider packages out of appAllList into the returned list, keeping their
	 * relative order. For [a, w, b] with w a widget, i=1 removes w and i-- makes the next check
	 * land on b. Null inputs return an empty list and leave appAllList unchanged.
	 */
	private ArrayList<String> divideWidgetAndApp(ArrayList<String> appAllList, HashSet<String> widgetAllList) {
		ArrayList<String> widgetAppList = new ArrayList<String>();

		String thisApp;
		if(widgetAllList != null && appAllList != null) {
			for (int i = 0; i < appAllList.size(); i++) {
				thisApp = appAllList.get(i);
				if (widgetAllList.contains(thisApp)) {
					widgetAppList.add(thisApp);
					appAllList.remove(i);
					i--;
				}
			}
		}
		return widgetAppList;
	}


    /**
     * Skips rows with an empty value; commit runs in finally, so puts made before an exception are
     * still saved.
     */
    protected void bulkInsertListBackup(ContentValues[] values)
    {
        Elog.v(TAG, "bulkInsertListBackup!");
        SharedPreferences.Editor ed = null;
        synchronized (mPackageStateBackup) {
            try {
                ed = mPackageStateBackup.edit();
                for (ContentValues thisContent : values) {
                    String packageName =thisContent.getAsString("pkg");
                    String packageState =thisContent.getAsString("value");
                    if(!TextUtils.isEmpty(packageState)){
                        ed.putString(packageName, packageState);
                    }
                }
            }catch(Exception ex){
                Elog.v(TAG, "bulkInsertListBackup error!");
                ex.printStackTrace();
            }finally{
                if(ed != null){
                    ed.commit();
                }
            }
        }
    }

    /**
     * String.valueOf on an int is never empty, so the put always happens.
     */
    protected void insertDisabledListBackup(String pkgName, int enabledSetting)
    {
        Elog.v(TAG, "insertDisabledListBackup!");
        SharedPreferences.Editor ed = null;
        synchronized (mPackageStateBackup) {
            try {
                ed = mPackageStateBackup.edit();
                String packageState = String.valueOf(enabledSetting);
                if(!TextUtils.isEmpty(packageState)){
                    ed.putString(pkgName, packageState);
                }
            }catch(Exception ex){
                Elog.v(TAG, "insertDisabledListBackup error!");
                ex.printStackTrace();
            }finally{
                if(ed != null){
                    ed.commit();
                }
            }
        }
    }

    /**
     * Removes the key if present; commit runs even when the key was absent.
     */
    protected void deleteDisabledListBackup(String pkgName){
        Elog.v(TAG, "deleteDisabledListBackup!");
        SharedPreferences.Editor ed = null;
        synchronized (mPackageStateBackup) {
            try {
                ed = mPackageStateBackup.edit();
                ed.remove(pkgName);
            }catch(Exception ex){
                Elog.v(TAG, "deleteDisabledListBackup error!");
                ex.printStackTrace();
            }finally{
                if(ed != null){
                    ed.commit();
                }
            }
        }
    }

    /**
     * Empties the whole mirror, matching the provider delete in clearAppListDB.
     */
    protected void clearAppListDBBackup()
    {
        Elog.v(TAG, "clearAppListDBBackup!");

        SharedPreferences.Editor ed = null;
        synchronized (mPackageStateBackup) {
            try {
                ed = mPackageStateBackup.edit();
                ed.clear();
            } catch (Exception ex) {
                Elog.v(TAG, "clearAppListDBBackup error!");
                ex.printStackTrace();
            } finally {
                if (ed != null) {
                    ed.commit();
                }
            }
        }
    }

    /**
     * A missing or non-numeric entry makes parseInt throw; the error is logged and 0 is returned,
     * which equals COMPONENT_ENABLED_STATE_DEFAULT.
     */
    protected int getEnabledSettingBackup(String pkgName){
        Elog.v(TAG, "getEnabledSettingBackup!");
        int packageState = 0;
        synchronized (mPackageStateBackup) {
            try {
                String packageStateStr = mPackageStateBackup.getString(pkgName,"");
                packageState = Integer.parseInt(packageStateStr);
            } catch (Exception ex) {
                Elog.v(TAG, "getEnabledSettingBackup error!");
                ex.printStackTrace();
            }
        }
        return packageState;
    }

    /**
     * Scans every preference entry and returns the keys whose value parses to option; an
     * unparsable value becomes -1, which matches none of the PackageManager states that callers
     * pass. Order follows the map's iteration.
     */
    protected ArrayList<String> loadEmergencyDisabledAppListBackup(final int option){
        Elog.v(TAG, "loadEmergencyDisabledAppListBackup!");
        ArrayList<String> pkgList = new ArrayList<String>();

        synchronized (mPackageStateBackup) {
            try {
                Map<String, ?> allPkgMap = mPackageStateBackup.getAll();
                Set<String> keySets = allPkgMap.keySet();
                Iterator<String> it = keySets.iterator();

                while(it.hasNext()){
                    String thisPkg = it.next();

                    int pkgState;
                    try{
                        pkgState = Integer.parseInt((String) allPkgMap.get(thisPkg));
                    }catch (Exception ex){
                        ex.printStackTrace();
                        pkgState = -1;
                    }
                    if( option == pkgState){
                        pkgList.add(thisPkg);
                    }
                }
            }catch(Exception ex){
                Elog.v(TAG, "loadEmergencyDisabledAppListBackup error!");
                ex.printStackTrace();
            }
        }

        return pkgList;
    }
}
