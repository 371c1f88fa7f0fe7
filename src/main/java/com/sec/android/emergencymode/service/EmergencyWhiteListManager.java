/*
 * Keeps the package lists that decide which apps may run, receive broadcasts or stay enabled while
 * an emergency-style mode is active, and answers allow or block queries against those lists. The
 * mode type (EM, UPSM or BCM), chosen through checkModeType, selects which whitelist rows,
 * permission rows and resource arrays are read. resetAllowedApplicationList rebuilds everything in
 * order: the permission map, then the user, default and alarm lists, then the force-enable list.
 * checkValidPackage, checkInvalidProcess and checkInvalidBroadcast only read those shared lists.
 * Package groups loaded at construction tie member packages to a key package and drive the
 * reordering helpers, while insertWhiteList and deleteWhiteList edit the per-mode rows that the
 * next rebuild reads.
 */
package com.sec.android.emergencymode.service;

import android.app.AppGlobals;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.cardemulation.HostApduService;
import android.nfc.cardemulation.OffHostApduService;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.text.TextUtils;

import com.android.internal.telephony.SmsApplication;
import com.sec.android.app.CscFeature;
import com.sec.android.emergencymode.Elog;
import com.sec.android.emergencymode.EmergencyConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class EmergencyWhiteListManager extends EmergencyBase {
    private static final String TAG = "EmergencyWhiteListManager";
    /**
     * Rebuilt by makeAllowedApplicationList as the default list followed by the user list. The
     * alarm list is not merged in, and a package present in both sources appears twice.
     */
    private ArrayList<String> mAllAllowedAppList = new ArrayList<String>();
    private ArrayList<String> mDefaultAllowedAppList = new ArrayList<String>();
    private ArrayList<String> mUserAllowedAppList = new ArrayList<String>();
    /**
     * Entries come from the alarm resource array plus includeUnusualPackages. An entry may carry
     * intent actions after the package, as "pkg:action1:action2", which getActionList splits
     * apart.
     */
    private ArrayList<String> mAlarmAllowedAppList = new ArrayList<String>();
    private ArrayList<String> mAppWidgetList = new ArrayList<String>();
    /**
     * Shared buffer that getActionList clears and refills, so a list it returned is overwritten by
     * the next call.
     */
    private ArrayList<String> mActionList = new ArrayList<String>();
    /**
     * Maps package name to a permission bit string written in binary, loaded for the current mode
     * by makePermissionList and decoded by checkWhiteListPermission.
     */
    private HashMap<String, String> mPermissionList = new HashMap<String, String>();
    /**
     * Stays null until makeForceEnableApplicationList runs, so getForceEnableApplicationList
     * returns null before the first reset.
     */
    private ArrayList<String> mForceEnableList = null;

    /**
     * Group title mapped to its packages; index 0 of each list is the key package and the rest are
     * its members, as parsed by makePackageGroup.
     */
    protected HashMap<String, ArrayList<String>> mPackageGroup = new HashMap<String, ArrayList<String>>();

    protected String[] permListForTheme = {
            "com.samsung.android.permission.SAMSUNG_OVERLAY_THEME",
            "com.samsung.android.permission.SAMSUNG_OVERLAY_COMPONENT"
    };

    /**
     * Mode values double as the allowflag and mode columns written to and read from the providers,
     * so changing them changes which stored rows match.
     */
    public static final int EM = 0;
    public static final int UPSM = 1;
    public static final int BCM = 2;

    public static final String CHATON = "CHATON";
    public static final String FMM = "FMM";
    public static final String SHEALTH = "SHEALTH";

    /**
     * When set, checkInvalidProcess lets every package through for calls that come from the power
     * manager.
     */
    protected boolean mSkipCheckingPackageState = false;
    /**
     * Written only by the constructor and updateModeType. Every provider query and resource choice
     * in this class reads it, so it must be set before a rebuild.
     */
    int modeType;

    /**
     * Package groups are loaded here, but the allowed lists stay empty until
     * resetAllowedApplicationList runs. Until then checkValidPackage rejects every booted query
     * except the provider package and a null package name.
     */
    public EmergencyWhiteListManager(Context context) {
        super(context);
        makePackageGroup();
        // BCM is tested first, so it wins if more than one mode check holds; updateModeType
        // repeats the same precedence.
        if (checkModeType(2048)) {
            modeType = BCM;
        } else if (checkModeType(1536)) {
            modeType = UPSM;
        } else {
            modeType = EM;
        }
    }

    /**
     * Returns true when packageName may run under the list chosen by allowflag (7 all, 1 default,
     * 2 user, 4 alarm). Before boot completes, and for a null list or package, everything is
     * allowed.
     */
    protected boolean checkValidPackage(String packageName, String intentAction, int allowflag) {
        boolean isAllowed = true;

        if (getBootState() == false) {
            return true;
        }

        // the emergency mode provider itself is always allowed
        if ("com.sec.android.provider.emergencymode".equals(packageName)) {
            return true;
        }

        // getPackageList returns null for any flag other than 1, 2, 4 or 7, and that null is
        // treated here as allowed.
        ArrayList<String> allowedList = getPackageList(allowflag);
        if (allowedList == null || packageName == null) {
            return true;
        }

        // Only the alarm list, the system package "android" and a non-null action together take
        // the action path. Every other query is a plain membership test, and a package absent from
        // the list is rejected.
        if (intentAction == null || allowflag != 4 || !packageName.equals("android")) {
            for (String itePkg : allowedList) {
                if (packageName.equals(itePkg)) {
                    return isAllowed;
                }
            }
            return false;
        }

        // checkValidIntentAction returns true when the action is not listed for the package, so
        // the negation allows "android" only for listed actions. With an alarm entry
        // "android:A:B", action A is allowed and action C is blocked.
        isAllowed = !checkValidIntentAction(packageName, intentAction);
        return isAllowed;
    }

    /**
     * Returns true (disable) unless intentAction equals one of the actions listed for pkg in the
     * alarm list. Before boot completes it also returns true, although checkValidPackage returns
     * earlier in that state.
     */
    protected boolean checkValidIntentAction(String pkg, String intentAction) {
        boolean isDisable = true;
        ArrayList<String> actionList = null;
        if (getBootState() == false) {
            return isDisable;
        }
        actionList = getActionList(pkg);

        for (String ite : actionList) {
            if (ite.equals(intentAction)) {
                isDisable = false;
            }
        }
        return isDisable;
    }

    /**
     * Returns true when the process of packageName should be blocked, which can happen only after
     * boot while isEmergencyMode holds. With the screen on and no forced user block, the combined
     * list (flag 7) is used; otherwise only the default list (flag 1) is consulted, so
     * user-whitelisted apps are blocked then.
     */
    protected boolean checkInvalidProcess(String packageName, boolean fromPowerManager) {
        boolean isDisable = true;

        if (getBootState() == false) {
            return false;
        }

        if (isEmergencyMode()) {

            if (fromPowerManager && mSkipCheckingPackageState) {
                return false;
            }

            if (checkValidPackage(packageName, null, isScreenOn() && !isforceBlockUserPkg
                    ? 7
                    : 1)) {
                return false;
            } else {
                if (isforceBlockUserPkg) {
                    Elog.d(TAG, "isforceBlockUserPkg 3rd party intent : " + packageName);
                }

                return isDisable;
            }
        }
        return false;
    }

    /**
     * Sets the flag that lets checkInvalidProcess pass every package for power-manager callers.
     */
    protected void setSkipChekingPackageState(boolean checkingState) {
        mSkipCheckingPackageState = checkingState;
    }

    /**
     * Returns true when the broadcast should be blocked; apart from one action, the decision is
     * the process check for pkg.
     */
    protected boolean checkInvalidBroadcast(String pkg, String action, boolean fromPowerManageService) {
        boolean isDisableBroadCast = false;

        if (getBootState() == false) {
            return false;
        }

        // The emergency state change broadcast is never blocked, so every receiver can learn that
        // the mode changed.
        if (action != null
                && action.equals("com.samsung.intent.action.EMERGENCY_STATE_CHANGED")) {
            return false;
        }

        isDisableBroadCast = checkInvalidProcess(pkg, fromPowerManageService);
        return isDisableBroadCast;
    }

    /**
     * Decodes the stored bit string as binary and tests it against the permission mask. For
     * example, "101" parses to 5, so a mask of 4 returns true and a mask of 2 returns false. A
     * package with no entry returns false.
     */
    protected boolean checkWhiteListPermission(String packageName, int permission) {
        if (mPermissionList != null) {
            String string_permission = mPermissionList.get(packageName);
            if (string_permission != null) {
                int int_permission = Integer.parseInt(mPermissionList.get(packageName), 2);
                if ((int_permission & permission) != 0) {
                    return true;
                }
            } else {
                Elog.d(TAG, packageName + " don't has permission.");
            }
        } else {
            Elog.d(TAG, "permission list is null. return false.");
        }
        return false;
    }

    /**
     * Rebuilds mAppWidgetList from the installed widget providers. A package that has several
     * qualifying providers is added once per provider.
     */
    protected void setAllWidgetPackage() {
        AppWidgetProviderInfo info;
        mAppWidgetList.clear();
        List<AppWidgetProviderInfo> widgets = AppWidgetManager.getInstance(mContext)
                .getInstalledProviders();
        for (int i = 0, size = widgets.size(); i < size; ++i) {
            info = widgets.get(i);
            // Providers not offered for the home screen are skipped.
            if ((info.widgetCategory & AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN) == 0) {
                Elog.d(TAG, "AppWidget ignored: " + info.provider.flattenToShortString());
                continue;
            }
            // Providers with a non-positive minimum width or height are skipped as well.
            if (info.minWidth <= 0 || info.minHeight <= 0) {
                Elog.d(TAG, "AppWidget specifies an invalid size: "
                        + info.provider.flattenToShortString());
                continue;
            }
            mAppWidgetList.add(info.provider.getPackageName());
        }
    }

    protected boolean isAppWidget(String packageName) {
        return mAppWidgetList.contains(packageName);
    }

    /**
     * Full rebuild under the class lock, which makeAllowedApplicationList also takes. The
     * permission map is loaded first because includeUnusualPackages and getNotDisablePackage read
     * it during the later steps.
     */
    protected void resetAllowedApplicationList() {
        synchronized (EmergencyWhiteListManager.class) {
            Elog.v(TAG, "resetAllowedApplicationList");
            makePermissionList();
            // Flag 7 sets the user (2), default (1) and alarm (4) bits, so all three lists are
            // rebuilt.
            makeAllowedApplicationList(7);

            // Runs last, since getNotDisablePackage needs the permission map filled by
            // makePermissionList.
            makeForceEnableApplicationList();
        }
    }

    /**
     * Starts from the resource array that matches modeType, with EM also used for any unknown
     * value, then appends the packages that hold the not-disable permission bit.
     */
    protected void makeForceEnableApplicationList() {
        switch (modeType) {
            case BCM:
                mForceEnableList = new ArrayList<String>(Arrays.asList(mContext.getResources()
                        .getStringArray(R.array.force_enable_forBCM_pkg)));
                break;

            case UPSM:
                mForceEnableList = new ArrayList<String>(Arrays.asList(mContext.getResources()
                        .getStringArray(R.array.force_enable_forUPSM_pkg)));
                break;

            case EM:
            default:
                mForceEnableList = new ArrayList<String>(Arrays.asList(mContext.getResources()
                        .getStringArray(R.array.force_enable_forEM_pkg)));
                break;
        }

        ArrayList<String> getListFromPermission = getNotDisablePackage();

        if (getListFromPermission != null) {
            mForceEnableList.addAll(getListFromPermission);
        }

        for (String appName : mForceEnableList) {
            Elog.d(TAG, "makeForceEnableApplicationList [" + appName + "]");
        }
    }

    protected ArrayList<String> getForceEnableApplicationList() {
        return mForceEnableList;
    }

    /**
     * Fills mPermissionList from the launcher-add provider for the current mode. When a package
     * appears in several rows, the last row read wins. A failure is logged and leaves whatever
     * rows were read before it.
     */
    private void makePermissionList() {
        int nMode = modeType;
        Cursor cursor = null;
        try {
            String[] projection = new String[] {
                    "package",
                    "permission"
            };

            // Rows are filtered by the current mode, written as a quoted string. mPermissionList is
            // emptied first, so only the rows of this load count.
            mPermissionList.clear();
            String selection = new String("(" + "mode" + "=" + "'" + nMode + "'"
                    + ")");
            Uri uri = Uri.parse("content://com.sec.android.emergencymode/launcheradd");
            cursor = mContext.getContentResolver().query(uri, projection, selection, null, null);
            // The count check keeps moveToFirst from running on an empty cursor, so the do-while
            // reads at least one real row.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    String pkg = cursor.getString(cursor
                            .getColumnIndex("package"));
                    String permission = cursor.getString(cursor
                            .getColumnIndex("permission"));
                    mPermissionList.put(pkg, permission);
                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            Elog.d(TAG, "makePermissionList e : " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Makes exactly one of two messaging packages part of the default and combined lists. The
     * operator package is chosen only in UPSM, when the sales code matches and that package is the
     * current default SMS app; every other case uses com.android.mms.
     */
    public void allowedDefaultSmsPackage() {
        String appName = null;
        ComponentName appComponent = SmsApplication.getDefaultSmsApplication(mContext, true);
        String ro_csc_sales_code = SystemProperties.get("ro.csc.sales_code");
        Elog.v(TAG, "ro.csc.sales_code:" + ro_csc_sales_code + ", nMode: " + modeType);
        if (modeType == UPSM && appComponent != null
                && "VZW".equalsIgnoreCase(ro_csc_sales_code)
                && "com.verizon.messaging.vzmsgs".equals(appComponent.getPackageName())) {
            appName = appComponent.getPackageName();
            // The combined list gets the package only when the default list lacks it, so the two
            // lists gain it together and the same package is not added twice.
            if (!mDefaultAllowedAppList.contains(appName)) {
                mAllAllowedAppList.add(appName);
                mDefaultAllowedAppList.add(appName);
            }

            // ArrayList.remove(Object) drops only the first occurrence, so a package listed twice
            // in a list keeps one copy.
            mAllAllowedAppList.remove("com.android.mms");
            mDefaultAllowedAppList.remove("com.android.mms");
        } else {
            appName = "com.android.mms";
            if (!mDefaultAllowedAppList.contains(appName)) {
                mAllAllowedAppList.add(appName);
                mDefaultAllowedAppList.add(appName);
            }
            mAllAllowedAppList.remove("com.verizon.messaging.vzmsgs");
            mDefaultAllowedAppList.remove("com.verizon.messaging.vzmsgs");
        }
    }

    /**
     * listType is a bit mask: 2 reloads the user list from the database, 1 the default list and 4
     * the alarm list. The user list is built first so that includeUnusualPackages, reached through
     * getListFromResource, sees the fresh user list. The combined list is always rebuilt from
     * default plus user, whatever the mask.
     */
    private void makeAllowedApplicationList(int listType) {
        synchronized (EmergencyWhiteListManager.class) {
            if ((listType & 2) != 0) {
                Elog.v(TAG, "make User Allow List");
                mUserAllowedAppList = getWhiteListFromDb();
            }

            if ((listType & 1) != 0) {
                Elog.v(TAG, "make Default Allow List");
                mDefaultAllowedAppList = getListFromResource(1);
            }

            if ((listType & 4) != 0) {
                Elog.v(TAG, "make Alarm Allow List");
                mAlarmAllowedAppList = getListFromResource(4);
            }
            mAllAllowedAppList.clear();
            mAllAllowedAppList.addAll(mDefaultAllowedAppList);
            mAllAllowedAppList.addAll(mUserAllowedAppList);
        }
    }

    /**
     * Maps a list flag to the live field, not to a copy. Callers that change the returned list
     * change the shared state.
     */
    public ArrayList<String> getPackageList(int nFlag) {
        ArrayList<String> ret = null;
        if (nFlag == 7) {
            ret = mAllAllowedAppList;
        } else if (nFlag == 1) {
            ret = mDefaultAllowedAppList;
        } else if (nFlag == 2) {
            ret = mUserAllowedAppList;
        } else if (nFlag == 4) {
            ret = mAlarmAllowedAppList;
        } else {
            Elog.v(TAG, nFlag + " is not support flag, return all list.");
        }
        return ret;
    }

    /**
     * Returns the whitelist rows stored for the current mode, the same allowflag value that
     * insertWhiteList writes. On an empty result or any exception it returns an empty list, never
     * null.
     */
    protected ArrayList<String> getWhiteListFromDb() {
        int nAllowflag = modeType;
        Cursor cursor = null;
        ArrayList<String> retList = new ArrayList<String>();
        try {
            String[] projection = new String[] {
                    "pkg"
            };
            Uri uri = EmergencyConstants.URI_WHITELIST;
            String selection = "allowflag" + "=" + nAllowflag;
            cursor = mContext.getContentResolver().query(uri, projection, selection, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    String pkg = cursor.getString(cursor
                            .getColumnIndex("pkg"));
                    retList.add(pkg);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Elog.d(TAG, "getListFromDb Exception " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retList;
    }

    /**
     * Collects the actions listed after the package in alarm entries. For pkg "android", the
     * entries "android:A:B" and "android:C" give [A, B, C], and a bare "android" entry adds
     * nothing.
     */
    protected ArrayList<String> getActionList(String pkg) {

        String[] splitAlarm;
        mActionList.clear();
        for (String ite : mAlarmAllowedAppList) {
            splitAlarm = ite.split(":");
            if (splitAlarm[0] != null) {
                if (splitAlarm[0].equals(pkg)) {
                    if (splitAlarm.length > 1) {
                        for (int i = 1; i < splitAlarm.length; i++) {
                            mActionList.add(splitAlarm[i]);
                        }
                    }
                }
            }
        }
        return mActionList;
    }

    /**
     * Flag 1 builds the default list, 4 reads the alarm resource and any other flag starts empty.
     * In every case includeUnusualPackages is appended, so its packages land in both the default
     * and the alarm lists.
     */
    private ArrayList<String> getListFromResource(int flag) {
        ArrayList<String> retList = new ArrayList<String>();
        if (flag == 1) {
            retList = makeDefaultAllowedAppList();
        } else if (flag == 4) {
            retList = new ArrayList<String>(Arrays.asList(mContext.getResources()
                    .getStringArray(R.array.alarm_allowed_pkg)));
        } else {
            Elog.d(TAG, "not Supported flag : " + flag);
        }

        retList.addAll(includeUnusualPackages());
        return retList;
    }

    /**
     * Collects packages that must be allowed whatever the resource arrays say: the whole CHATON
     * group under one condition, the FMM group when checkModeType(1088) holds, and
     * user-whitelisted packages that hold the alarm permission bit. The FMM and alarm steps skip
     * packages already collected.
     */
    private ArrayList<String> includeUnusualPackages() {
        ArrayList<String> retList = new ArrayList<String>();
        PackageManager pm = null;

        // The CHATON group is added only when the user list holds that group's index-2 package.
        if (mUserAllowedAppList.contains(getPackageGroupAsIndex(CHATON, 2))) {
            try {
                pm = mContext.getPackageManager();
                // The call serves as an installation check: it throws for an unknown package, and
                // the catch then skips the whole group.
                pm.getApplicationEnabledSetting(getPackageGroupAsIndex(CHATON, 2));

                Elog.d(TAG, "chatOn V App is installed");
                for (String pkg : getPackageGroup(CHATON)) {
                    retList.add(pkg);
                }
            } catch (Exception e) {
                Elog.d(TAG, "chatOn V App is not installed " + e);
                e.printStackTrace();
            }
        }

        if (checkModeType(1088)) {
            for (String pkg : getPackageGroup(FMM)) {
                if (!retList.contains(pkg)) {
                    Elog.d(TAG, "use FMM. add " + pkg);
                    retList.add(pkg);
                }
            }
        }

        for (String pkg : mUserAllowedAppList) {
            if (checkWhiteListPermission(pkg, PERMISSION_USE_ALARM)) {
                if (!retList.contains(pkg)) {
                    Elog.d(TAG, pkg + " is use alarm permission.");
                    retList.add(pkg);
                }
            }
        }

        return retList;
    }
    /**
     * Builds the default list from the resource array, adding the BCM force-enable array in BCM
     * mode. It then applies the operator configuration string and finally appends packages that
     * must not be disabled.
     */
    private ArrayList<String> makeDefaultAllowedAppList() {
        ArrayList<String> retList = new ArrayList<String>(Arrays.asList(mContext.getResources().getStringArray(
                R.array.default_allowed_pkg)));

        if (checkModeType(2048)) {
            ArrayList<String> extraPkgBCM = new ArrayList<String>(
                    Arrays.asList(mContext.getResources().getStringArray(
                            R.array.force_enable_forBCM_pkg)));
            retList.addAll(extraPkgBCM);
        }
        CscFeature cscFeature = CscFeature.getInstance();

        String operatorList = cscFeature.getString("CscFeature_Common_ConfigEmergencyModePackages");

        // The configuration is a comma-separated list. Each entry may start with "EM:", "UPSM:" or
        // "BCM:" to apply in that mode only, and then "-" removes the package, while "+" or no
        // sign adds it. In UPSM, "UPSM:-com.a,com.b" removes com.a and adds com.b; in EM the first
        // entry is skipped.
        if (operatorList != null && !TextUtils.isEmpty(operatorList)) {
            String pkgList[] = operatorList.split(",");
            boolean bIsEMOnly;
            boolean bIsUPSMOnly;
            boolean bIsBCMOnly;
            String prefix_EM = "EM:";
            String prefix_UPSM = "UPSM:";
            String prefix_BCM = "BCM:";
            int nMode = modeType;

            for (String pkg : pkgList) {
                bIsEMOnly = pkg.startsWith(prefix_EM);
                bIsUPSMOnly = pkg.startsWith(prefix_UPSM);
                bIsBCMOnly = pkg.startsWith(prefix_BCM);

                // An entry whose prefix names a different mode is skipped, so that mode's
                // additions and removals never apply to the current one.
                if (bIsEMOnly && nMode != EM || bIsUPSMOnly && nMode != UPSM
                        || bIsBCMOnly && nMode != BCM) {
                    Elog.d(TAG, "pkg : " + pkg + " prefix and current mode are not matched. continue;");
                    continue;
                }

                if (bIsEMOnly) {
                    pkg = pkg.substring(prefix_EM.length());
                } else if (bIsUPSMOnly) {
                    pkg = pkg.substring(prefix_UPSM.length());
                }

                if (bIsBCMOnly) {
                    pkg = pkg.substring(prefix_BCM.length());
                }

                // A "-" entry removes only the first copy of the package from the list built so
                // far, so removal depends on the entry's position in the string.
                if (pkg.charAt(0) == '-') {
                    retList.remove(pkg.substring(1, pkg.length()));
                } else if (pkg.charAt(0) == '+') {
                    retList.add(pkg.substring(1, pkg.length()));
                } else {
                    retList.add(pkg);
                }
            }
        }

        // The list built so far is passed in so that getPersistentsApplication skips persistent
        // apps it already holds.
        retList.addAll(getExceptionalDisablePackageList(retList));

        return retList;
    }

    /**
     * Returns every package in the permission map whose bits include PERMISSION_NOT_DISABLE, or an
     * empty list when none qualify.
     */
    protected ArrayList<String> getNotDisablePackage() {
        ArrayList<String> retList = new ArrayList<String>();
        // Keys are copied to an array before the loop, so the loop walks a snapshot of the map's
        // keys.
        String[] keyList = mPermissionList.keySet().toArray(
                new String[mPermissionList.size()]);
        for (String key : keyList) {
            if (checkWhiteListPermission(key, PERMISSION_NOT_DISABLE)) {
                Elog.d(TAG, key + " is not disable pkg.");
                retList.add(key);
            }
        }
        return retList;
    }

    /**
     * Returns packages that hold either overlay permission and whose enabled setting is default or
     * enabled. A failing lookup is printed and only skips that package, and a failing permission
     * query gives an empty list.
     */
    protected ArrayList<String> getThemePackage() {
        ArrayList<String> retList = new ArrayList<String>();
        PackageManager pm = mContext.getPackageManager();
        List<PackageInfo> piList = null;
        try {
            // GET_UNINSTALLED_PACKAGES widens the query to packages not installed for the current
            // user, so the enabled-state check below is what filters them.
            piList = pm.getPackagesHoldingPermissions(permListForTheme, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (piList != null) {
            for (PackageInfo thisPI : piList) {
                try {
                    int stateApp = pm.getApplicationEnabledSetting(thisPI.packageName);
                    // A default or enabled state keeps the theme package. Disabled states are
                    // excluded.
                    if (stateApp == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                            || stateApp == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        Elog.d(TAG, "getThemePackage name[" + thisPI.packageName + "]");
                        retList.add(thisPI.packageName);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else
            Elog.v(TAG, "getThemePackage : null");
        return retList;
    }

    /**
     * Returns the packages that provide host or off-host card emulation services for user 0. A
     * package that provides both kinds is listed twice.
     */
    protected ArrayList<String> getNFCPackage() {
        ArrayList<String> retList = new ArrayList<String>();
        try {
            // The package manager comes from a package context created for "android" as user 0, so
            // the queries run for that user.
            PackageManager pm = mContext.createPackageContextAsUser("android",
                    0, new UserHandle(0)).getPackageManager();
            List<ResolveInfo> resolvedServices = pm.queryIntentServicesAsUser(new Intent(
                    HostApduService.SERVICE_INTERFACE), PackageManager.GET_META_DATA, 0);
            List<ResolveInfo> resolvedOffHostServices = pm.queryIntentServicesAsUser(new Intent(
                    OffHostApduService.SERVICE_INTERFACE), PackageManager.GET_META_DATA, 0);
            retList.clear();
            if (resolvedServices != null) {
                for (ResolveInfo rInfo : resolvedServices) {
                    if (rInfo.serviceInfo != null)
                        retList.add(rInfo.serviceInfo.packageName);
                }
            }
            if (resolvedOffHostServices != null) {
                for (ResolveInfo rInfo : resolvedOffHostServices) {
                    if (rInfo.serviceInfo != null)
                        retList.add(rInfo.serviceInfo.packageName);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Elog.d(TAG, "getNFCPackage() returns " + retList);
        return retList;
    }

    /**
     * Gathers packages that must stay enabled on top of the default list: packages of active
     * device administrators reported by the enterprise device manager provider, persistent system
     * apps, not-disable permission packages and theme packages. One copy of com.android.email is
     * removed after all of these are added.
     */
    private ArrayList<String> getExceptionalDisablePackageList(ArrayList<String> defaultlist) {
        ArrayList<String> retList = new ArrayList<String>();

        Uri uri = Uri.parse("content://com.sec.knox.provider2/EnterpriseDeviceManager");
        Cursor cursor = null;
        // The provider reads the selection string as the name of the query to run and is given -1
        // as its single argument.
        String[] selectionArgs = new String[] {
                String.valueOf(-1)
        };
        try {
            cursor = mContext.getContentResolver().query(uri, null,
                    "getActiveAdmins", selectionArgs, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    String className = cursor.getString(cursor
                            .getColumnIndex("getActiveAdmins"));
                    if (!TextUtils.isEmpty(className)) {
                        Elog.d(TAG, "Active admin [" + className + "]");
                        // Each row holds a flattened component name, and only its package part is
                        // kept.
                        ComponentName cName = ComponentName.unflattenFromString(className);
                        retList.add(cName.getPackageName());
                    }
                } while (cursor.moveToNext());
            } else {
                if (cursor == null) {
                    Elog.d(TAG, "Active admin is null");
                } else {
                    Elog.d(TAG, "Active admin count is " + cursor.getCount());
                }
            }
        } catch (Exception ex) {
            Elog.v(TAG, "getExceptionalDisablePackageList exception!");
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        retList.addAll(getPersistentsApplication(defaultlist));
        retList.addAll(getNotDisablePackage());
        retList.addAll(getThemePackage());
        // remove(Object) drops a single occurrence, so a package added by two of the sources above
        // keeps one copy.
        retList.remove("com.android.email");

        return retList;
    }

    /**
     * Returns persistent apps that have both the system and persistent flags and are not already
     * in defaultlist. Any failure is logged and yields an empty or partial list.
     */
    private ArrayList<String> getPersistentsApplication(ArrayList<String> defaultlist) {
        ArrayList<String> retList = new ArrayList<String>();
        try {
            IPackageManager ipm = AppGlobals.getPackageManager();
            List<ApplicationInfo> pApps = ipm
                    .getPersistentApplications(PackageManager.GET_SHARED_LIBRARY_FILES).getList();
            if (pApps != null) {
                int count = pApps.size();
                Elog.d(TAG, "getPersistentsApplication : " + count);
                for (int i = 0; i < count; i++) {
                    ApplicationInfo ai = pApps.get(i);
                    if (ai != null) {
                        String packageName = ai.packageName;
                        // Both bits must be set; an app with only one of the two flags is skipped.
                        int systemPersistent = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_PERSISTENT;
                        boolean flag = (ai.flags & systemPersistent) == systemPersistent;

                        if (flag && !(defaultlist.contains(packageName))) {
                            retList.add(packageName);
                            Elog.d(TAG, "add persistents Application : " + packageName);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Elog.d(TAG, "getPersistentsApplication e : " + e);
        }

        return retList;
    }

    private void printWhiteList(ArrayList<String> list) {
        for (String pkg : list) {
            Elog.d(TAG, "Print List : " + pkg);
        }
    }

    /**
     * Parses each resource entry of the form "TITLE:pkg0,pkg1,...", with pkg0 as the key package.
     * A later entry with the same title replaces the earlier one. It runs before modeType is set
     * and does not depend on it.
     */
    private void makePackageGroup() {
        String[] groups = mContext.getResources().getStringArray(R.array.packageGroup);
        String body[];
        String title;
        String pkgs[];
        ArrayList<String> pkgList;

        for (String ite : groups) {
            body = ite.split(":");
            title = body[0];
            pkgs = body[1].split(",");
            pkgList = new ArrayList<String>(Arrays.asList(pkgs));
            mPackageGroup.put(title, pkgList);

            for (String pkg : pkgList) {
                Elog.d(TAG, "makePackageGroup : " + title + " / " + pkg);
            }
        }
    }

    /**
     * Returns the live group list, or null for an unknown title.
     */
    protected ArrayList<String> getPackageGroup(String title) {
        return mPackageGroup.get(title);
    }

    /**
     * Returns the package at index within the named group, or null when the title is unknown.
     */
    protected String getPackageGroupAsIndex(String title, int index) {
        ArrayList<String> group = getPackageGroup(title);
        if (group != null) {
            return group.get(index);
        } else {
            return null;
        }
    }

    /**
     * Finds a group by its key package rather than its title, and returns null when no key
     * matches.
     */
    protected ArrayList<String> getPackageGroupAsName(String name) {
        String[] keyList = mPackageGroup.keySet().toArray(
                new String[mPackageGroup.size()]);
        ArrayList<String> list = null;
        for (String key : keyList) {
            list = mPackageGroup.get(key);
            if (list.get(0).equals(name))
                return list;
        }
        return null;
    }

    /**
     * For each group whose key package is in packageList, moves the members found in the list to
     * its end, in group order. For example, [A, m1, B] with group [A, m1] becomes [A, B, m1]. The
     * list is changed in place and also returned. Groups are visited in HashMap order, so the
     * relative order of members from different groups is unspecified.
     */
    protected ArrayList<String> reorderByFirstKeyPackageLaterMemberPackage(ArrayList<String> packageList) {
        // check parameter
        if (packageList == null) {
            Elog.v(TAG, "reorderByFirstKeyPackageLaterMemberPackage : appList is null!");
            return packageList;
        }
        if (mPackageGroup == null) {
            Elog.v(TAG, "reorderByFirstKeyPackageLaterMemberPackage : mPackageGroup is null!");
            return packageList;
        }

        ArrayList<String> eachPackageList;
        for (Iterator<ArrayList<String>> i = mPackageGroup.values().iterator() ; i.hasNext() ; ) {
            eachPackageList = i.next();

            // check keyPackage containing
            String keyPackage = eachPackageList.get(0);
            if (packageList.contains(keyPackage)) {
                // check later member package
                int count = eachPackageList.size();
                for (int j = 1 ; j < count ; j++) { // index 0 is the key package
                    String memberPackageOfGroup = eachPackageList.get(j);
                    // indexOf finds the first copy only, so a member listed twice keeps its later
                    // copy where it is.
                    int oldPosition = packageList.indexOf(memberPackageOfGroup);
                    if (oldPosition >= 0) {
                        packageList.remove(oldPosition);
                        packageList.add(memberPackageOfGroup);
                        Elog.d(TAG, "reorderByFirstKeyPackageLaterMemberPackage : keyPackage[" + keyPackage + "] reordered [" + memberPackageOfGroup + "]");
                    }
                }
            }
        }

        return packageList;
    }

    /**
     * Splits members away from their key packages: each member whose key package is in
     * normalAppList leaves normalAppList and joins appListToHandleFirst, while the key packages
     * stay. Both lists are changed in place, and a null argument leaves both unchanged.
     */
    protected void selectToHandlePackagesFirstByPackageGroup(ArrayList<String> appListToHandleFirst, ArrayList<String> normalAppList) {
        // check parameter
        if (appListToHandleFirst == null) {
            Elog.v(TAG, "selectToHandlePackagesFirstByPackageGroup : appListToHandleFirst is null!");
            return;
        }
        if (normalAppList == null) {
            Elog.v(TAG, "selectToHandlePackagesFirstByPackageGroup : normalAppList is null!");
            return;
        }
        if (mPackageGroup == null) {
            Elog.v(TAG, "selectToHandlePackagesFirstByPackageGroup : mPackageGroup is null!");
            return;
        }

        ArrayList<String> eachPackageList;
        for (Iterator<ArrayList<String>> i = mPackageGroup.values().iterator() ; i.hasNext() ; ) {
            eachPackageList = i.next();

            // check keyPackage containing
            String keyPackage = eachPackageList.get(0);
            // Members of a group whose key package is in normalAppList are moved out of
            // normalAppList and appended to appListToHandleFirst.
            if (normalAppList.contains(keyPackage)) {
                // check later member package
                int count = eachPackageList.size();
                for (int j = 1 ; j < count ; j++) { // index 0 is the key package
                    String memberPackageOfGroup = eachPackageList.get(j);
                    int oldPosition = normalAppList.indexOf(memberPackageOfGroup);
                    if (oldPosition >= 0) {
                        normalAppList.remove(oldPosition);
                        appListToHandleFirst.add(memberPackageOfGroup);
                        Elog.d(TAG, "selectToHandlePackagesFirstByPackageGroup : keyPackage[" + keyPackage + "] reordered [" + memberPackageOfGroup + "]");
                    }
                }
            }
        }
    }

    /**
     * Returns true when the provider returned a URI whose trailing id is above zero.
     */
    protected boolean insert(Uri uri, ContentValues values) {
        Uri resultUri = mContext.getContentResolver().insert(uri, values);
        // The id is cast to int, so a row id beyond the int range would be truncated before the
        // comparison.
        int result = (int) ContentUris.parseId(resultUri);
        return result > 0;
    }

    /**
     * Stores the package under the current mode, so it appears in the user list at the next
     * rebuild and only while that mode is selected.
     */
    protected boolean insertWhiteList(String pkgName) {
        ContentValues values = new ContentValues();
        values.put("pkg", pkgName);
        values.put("allowflag", modeType);
        return insert(EmergencyConstants.URI_WHITELIST, values);
    }

    protected boolean deleteWhiteList(String pkgName) {
        int nAllowflag = modeType;
        // The package goes through a placeholder argument, while the mode value is written into
        // the clause directly. Only this mode's row is deleted.
        String selection = "pkg" + "=? AND "
                + "allowflag" + "=" + nAllowflag;
        int result = mContext.getContentResolver().delete(EmergencyConstants.URI_WHITELIST,
                selection, new String[] { pkgName });

        return result > 0;
    }

    /**
     * Repeats the constructor's mode choice, with BCM first. The lists keep the previous mode's
     * contents until resetAllowedApplicationList runs again.
     */
    public void updateModeType() {
        if (checkModeType(2048)) {
            modeType = BCM;
        } else if (checkModeType(1536)) {
            modeType = UPSM;
        } else {
            modeType = EM;
        }
    }

}
