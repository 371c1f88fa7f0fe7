package com.sec.android.emergencymode.service;

import static com.sec.android.emergencymode.launcher.EmergencyHost.EMERGENCY_LAUNCHER;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.database.Cursor;

import com.sec.android.emergencymode.EmergencyConstants;
import com.sec.android.emergencymode.launcher.EmergencyHost;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** EmergencyPackageController: what entry records in disabledpkg and what exit puts back. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyPackageRulesTest {
    private static final String PROVIDER = "com.sec.android.provider.emergencymode";
    /**
     * This order sets the digit order of states().
     */
    private static final String[] PKGS = {"com.example.game", "com.example.home", "com.example.messenger",
            "com.example.unused", PROVIDER, EMERGENCY_LAUNCHER, "com.android.mms"};

    private static Map<String, String> recorded(EmergencyHost host) {
        Map<String, String> rows = new TreeMap<>();
        // One row per package: pkg maps to the state recorded at entry.
        try (Cursor c = host.app.getContentResolver().query(EmergencyConstants.URI_DISABLEDPKG, null, null, null, null)) {
            while (c.moveToNext()) {
                rows.put(c.getString(c.getColumnIndex("pkg")), c.getString(c.getColumnIndex("value")));
            }
        }
        return rows;
    }

    private static String states(EmergencyHost host) {
        StringBuilder sb = new StringBuilder();
        for (String pkg : PKGS) sb.append(host.enabledState(pkg));
        return sb.toString();
    }

    /** The user sets a state; the platform's ApplicationInfo shows it too (the host's stays 0). */
    private static void setState(EmergencyHost host, String pkg, int state) {
        PackageManager pm = host.app.getPackageManager();
        pm.setApplicationEnabledSetting(pkg, state, 0);
    }

    @Test
    public void entryRecordsPriorStatesAndExitPutsThemBack() {
        EmergencyHost host = new EmergencyHost(null).boot();
        host.install("com.example.unused");
        setState(host, "com.example.game", PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        setState(host, "com.example.messenger", PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER);
        setState(host, "com.example.unused", PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED);
        setState(host, PROVIDER, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER);
        // game, home, messenger, unused, provider, emergency launcher, mms
        assertEquals("1034300", states(host));

        host.run(EmergencyHost.request(true, 16, true), "none");
        // disabled ones are recorded as they were; an already disabled package is not recorded;
        // a forced-on package is recorded only when it was off
        Map<String, String> expected = new TreeMap<>();
        expected.put("com.example.game", "1");
        expected.put("com.example.home", "0");
        expected.put("com.example.unused", "4");
        expected.put(PROVIDER, "3");
        Map<String, String> rows = recorded(host);
        // Only the listed packages are compared. Rows for other installed packages are ignored.
        rows.keySet().retainAll(java.util.Arrays.asList(PKGS));
        assertEquals(expected, rows);
        // The emergency launcher becomes 1, mms stays 0, and the rest become 3.
        assertEquals("3333100", states(host));

        host.run(EmergencyHost.request(false, 16, true), "none");
        // the emergency launcher is disabled on exit though it was never recorded
        assertEquals("1034320", states(host));
        // Exit removes every disabledpkg row, not just those of the listed packages.
        assertEquals(0, recorded(host).size());
    }
}
