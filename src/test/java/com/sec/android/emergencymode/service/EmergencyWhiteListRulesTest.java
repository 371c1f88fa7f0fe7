/*
 * Checks the package controller's allowed-list rules: operator feature entries applied per mode,
 * package groups, alarm actions, and per-package permission strings added through the launcher-add
 * provider. Every test rebuilds the list through defaultList after changing its inputs, then reads
 * the result. The controller is taken from getInstance for the host's application, and the host
 * and controller are fields, so each test method gets its own instance of both.
 */
package com.sec.android.emergencymode.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;

import com.sec.android.app.CscFeature;
import com.sec.android.emergencymode.launcher.EmergencyHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** EmergencyWhiteListManager: operator list, package groups, alarm actions, permission strings. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyWhiteListRulesTest {
    /**
     * This is the operator feature key; the first test sets it and clears it again.
     */
    private static final String OPERATOR = "CscFeature_Common_ConfigEmergencyModePackages";
    private final EmergencyHost host = new EmergencyHost(null);
    private final EmergencyPackageController pc = EmergencyPackageController.getInstance(host.app);

    /**
     * Rebuilds the allowed list for one enter type, in this order: set the type, update the mode
     * type, reset the list. It then returns list 1, which the tests treat as the allowed packages.
     */
    private List<String> defaultList(int enterType) {
        pc.setEnterType(enterType);
        pc.updateModeType();
        pc.resetAllowedApplicationList();
        return pc.getPackageList(1);
    }

    /**
     * Returns a resizable ArrayList, because selectToHandlePackagesFirstByPackageGroup removes and
     * appends elements, which the fixed-size list from Arrays.asList cannot do.
     */
    private static ArrayList<String> list(String... pkgs) {
        return new ArrayList<>(Arrays.asList(pkgs));
    }

    @Test
    public void operatorEntriesApplyByModePrefix() {
        // A mode prefix limits an entry to that mode, "+" adds a package and "-" removes one. An
        // entry without a prefix applies to every mode: "-com.android.settings" is absent in all
        // three rows and "+com.example.all" present in all. The contacts app is kept by default
        // and removed only in BCM.
        CscFeature.setValue(OPERATOR, "EM:+com.example.em,UPSM:com.example.upsm,BCM:-com.android.contacts,"
                + "-com.android.settings,+com.example.all");
        try {
            String[] pkgs = {"com.example.em", "com.example.upsm", "com.android.contacts", "com.android.settings",
                    "com.example.all"};
            boolean[][] expected = {
                    {true, false, true, false, true}, // EM (manual)
                    {false, true, true, false, true}, // UPSM
                    {false, false, false, false, true}}; // BCM
            // These enter types line up with the rows of expected: 16, then 512, then 2048.
            int[] types = {16, 512, 2048};
            for (int m = 0; m < types.length; m++) {
                List<String> allowed = defaultList(types[m]);
                for (int p = 0; p < pkgs.length; p++) {
                    assertEquals(types[m] + " " + pkgs[p], expected[m][p], allowed.contains(pkgs[p]));
                }
            }
        } finally {
            // The feature value is cleared in finally, so later tests do not see the operator list
            // even when an assertion fails.
            CscFeature.setValue(OPERATOR, null);
        }
    }

    @Test
    public void packageGroups() {
        // Index 2 of the CHATON group is the video package. An unknown group name gives null
        // rather than an exception.
        assertEquals("com.example.chaton.video", pc.getPackageGroupAsIndex("CHATON", 2));
        assertNull(pc.getPackageGroupAsIndex("NONE", 0));
        assertEquals(list("com.example.findmymobile", "com.example.findmymobile.agent"),
                pc.getPackageGroupAsName("com.example.findmymobile"));
        // A group is found only through its key package, so asking with a member package returns
        // null.
        assertNull("found by key package only", pc.getPackageGroupAsName("com.example.findmymobile.agent"));

        // members follow their key package; a member without its key stays
        assertEquals(list("x", "com.example.findmymobile", "com.example.health.service", "y",
                        "com.example.findmymobile.agent"),
                pc.reorderByFirstKeyPackageLaterMemberPackage(list("com.example.findmymobile.agent", "x",
                        "com.example.findmymobile", "com.example.health.service", "y")));
        // Trace of the next call: the non-key ChatOn members, push and video, leave normal and are
        // appended to first. The key package chaton stays in normal, and the health package, which
        // belongs to no listed group here, is untouched.
        ArrayList<String> first = list("a");
        ArrayList<String> normal = list("com.example.chaton.video", "com.example.chaton", "b",
                "com.example.chaton.push", "com.example.health.service");
        pc.selectToHandlePackagesFirstByPackageGroup(first, normal);
        assertEquals(list("a", "com.example.chaton.push", "com.example.chaton.video"), first);
        assertEquals(list("com.example.chaton", "b", "com.example.health.service"), normal);

        // the whole ChatOn group once its third package is user-allowed (EM) and installed
        assertFalse(defaultList(16).contains("com.example.chaton.video"));
        // Allowing the third package is not enough while it is not installed: the key package is
        // still left out.
        pc.insertWhiteList("com.example.chaton.video");
        assertFalse(defaultList(16).contains("com.example.chaton"));
        host.install("com.example.chaton.video");
        // Once the package is both user-allowed and installed, every package of the CHATON group
        // is in the EM list.
        assertTrue(defaultList(16).containsAll(pc.getPackageGroup("CHATON")));

        // FMM and UPSM_FMM allow the FMM group, other types do not
        assertFalse(defaultList(512).contains("com.example.findmymobile.agent"));
        assertTrue(defaultList(64).containsAll(pc.getPackageGroup("FMM")));
        assertTrue(defaultList(1024).containsAll(pc.getPackageGroup("FMM")));
    }

    /**
     * Adds one permission row through the app's content provider: the package, a four-character
     * permission string and the mode the row belongs to.
     */
    private void launcherAdd(String pkg, String permission, int mode) {
        ContentValues values = new ContentValues();
        values.put("package", pkg);
        values.put("permission", permission);
        values.put("mode", mode);
        host.app.getContentResolver().insert(Uri.parse("content://com.sec.android.emergencymode/launcheradd"), values);
    }

    @Test
    public void alarmActionsAndPermissionStrings() {
        // Each character of the string is one permission flag. Mode 0 rows count in EM and mode 1
        // rows in UPSM, as the checks before and after the UPSM rebuild show.
        launcherAdd("com.example.game", "1000", 0);
        launcherAdd("com.example.messenger", "0100", 0);
        launcherAdd("com.example.home", "1000", 1);
        launcherAdd("com.example.both", "1101", 0);
        // The messenger is user-allowed as well, because an alarm flag alone does not add a
        // package to alarm list 4.
        pc.insertWhiteList("com.example.messenger");
        // The rebuild reads the rows just inserted; the action and permission lookups below depend
        // on it.
        defaultList(16);
        assertEquals(list("android.intent.action.TIME_TICK", "com.android.server.action.NETWORK_STATS_POLL"),
                pc.getActionList("android"));
        // A package with no alarm actions gives an empty list, not null.
        assertEquals(list(), pc.getActionList("com.android.phone"));

        assertTrue(pc.checkWhiteListPermission("com.example.game", EmergencyBase.PERMISSION_NOT_DISABLE));
        assertFalse(pc.checkWhiteListPermission("com.example.game", EmergencyBase.PERMISSION_USE_ALARM));
        assertTrue(pc.checkWhiteListPermission("com.example.both", EmergencyBase.PERMISSION_HAS_DEFAULT_LEVEL));
        assertFalse(pc.checkWhiteListPermission("com.example.both", EmergencyBase.PERMISSION_USE_MOBILE_DATA));
        assertFalse("a row of another mode", pc.checkWhiteListPermission("com.example.home",
                EmergencyBase.PERMISSION_NOT_DISABLE));
        // not-disable: forced on and allowed; alarm: a user-allowed package joins the alarm list
        assertTrue(pc.getForceEnableApplicationList().containsAll(list("com.example.game", "com.example.both")));
        assertFalse(pc.getForceEnableApplicationList().contains("com.example.home"));
        // A not-disable package also appears in allowed list 1, while only the user-allowed alarm
        // package joins list 4.
        assertTrue(pc.getPackageList(1).contains("com.example.game"));
        assertTrue(pc.getPackageList(4).contains("com.example.messenger"));
        assertFalse(pc.getPackageList(4).contains("com.example.game"));

        // UPSM reads only its own rows: the EM rows' bits no longer count
        defaultList(512);
        // After the UPSM rebuild, the mode 1 row of the home package counts and the mode 0 rows of
        // the game package no longer do.
        assertTrue(pc.checkWhiteListPermission("com.example.home", EmergencyBase.PERMISSION_NOT_DISABLE));
        assertFalse(pc.checkWhiteListPermission("com.example.game", EmergencyBase.PERMISSION_NOT_DISABLE));
    }
}
