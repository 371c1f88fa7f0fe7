/*
 * Tests the IEmergencyManager binder from EmergencyHost. The first test asserts how its package,
 * process, broadcast and intent-action checks answer before boot completes, after boot with no
 * mode, and after entering with type 16. The second shows addAppToLauncher toggling a whole
 * package group. Both packages move into or out of the whitelist provider and between enabled
 * states 0 and 3.
 */
package com.sec.android.emergencymode.service;

import static com.sec.android.emergencymode.launcher.EmergencyHost.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;

import com.sec.android.emergencymode.IEmergencyManager;
import com.sec.android.emergencymode.launcher.EmergencyHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 11: the binder's answers as another part of the system gets them. */
@RunWith(RobolectricTestRunner.class)
public class BinderJobTest {
    private static final String GAME = "com.example.game";
    private static final String TICK = "android.intent.action.TIME_TICK"; // alarm_allowed_pkg for "android"

    @Test
    public void policyFollowsBootAndMode() throws Exception {
        EmergencyHost host = new EmergencyHost(null);
        SystemProperties.set("sys.boot_completed", "0");
        host.startEarly();
        IEmergencyManager em = host.binder();
        assertTrue(em.checkValidPackage(GAME, null, 7)); // before boot everything is allowed
        assertTrue(em.checkValidIntentAction("android", TICK));
        assertFalse(em.checkInvalidProcess(GAME));

        SystemProperties.set("sys.boot_completed", "1");
        host.sendBootCompleted();
        assertFalse(em.isEmergencyMode()); // no mode: nothing is blocked
        assertFalse(em.checkInvalidProcess(GAME));
        assertFalse(em.checkInvalidBroadcast(GAME, "x"));

        // After entering with type 16, GAME becomes invalid as a package, process and broadcast
        // sender, while com.android.mms stays valid.
        host.run(request(true, 16, true), "none");
        assertTrue(em.isEmergencyMode());
        assertEquals(16, em.getEnterType());
        assertTrue(em.checkModeType(16));
        // False because 16 is the only enter bit set here.
        assertFalse(em.checkModeType(512));
        assertTrue(em.checkValidPackage("com.android.mms", null, 7));
        assertFalse(em.checkValidPackage(GAME, null, 7));
        assertTrue(em.checkInvalidProcess(GAME));
        assertFalse(em.checkInvalidProcess("com.android.mms"));
        assertTrue(em.checkInvalidBroadcast(GAME, "x"));
        // Broadcasting EmergencyHost.STATE is still allowed for a blocked package, unlike the
        // arbitrary action x.
        assertFalse(em.checkInvalidBroadcast(GAME, EmergencyHost.STATE));
        // In mode, checkValidIntentAction returns false for TICK, listed for "android", and true
        // for an unlisted action. checkValidPackage with type 4 gives the opposite and allows only
        // the listed action.
        assertFalse(em.checkValidIntentAction("android", TICK));
        assertTrue(em.checkValidIntentAction("android", "x"));
        assertTrue(em.checkValidPackage("android", TICK, 4)); // a listed alarm action is allowed
        assertFalse(em.checkValidPackage("android", "x", 4));
    }

    private static boolean whitelisted(EmergencyHost host, String pkg) {
        // Queries the whitelist provider for one package and reports whether any row matched;
        // try-with-resources closes the cursor.
        try (Cursor c = host.app.getContentResolver().query(Uri.parse("content://com.sec.android.emergencymode/whitelist"),
                null, "pkg=?", new String[] {pkg}, null)) {
            return c.getCount() > 0;
        }
    }

    @Test
    public void addAppToLauncherTogglesTheWholeGroup() throws Exception {
        String key = "com.example.health", member = "com.example.health.service"; // packageGroup SHEALTH
        EmergencyHost host = new EmergencyHost(null);
        host.install(key);
        host.install(member);
        host.boot().run(request(true, 16, true), "none");
        // State 3 is PackageManager's COMPONENT_ENABLED_STATE_DISABLED_USER, so the member starts
        // disabled in mode.
        assertEquals(3, host.enabledState(member));

        // Toggling only the key package also changes its group member, in the whitelist and in
        // enabled state, and makes the member pass checkValidPackage.
        assertTrue(host.binder().addAppToLauncher(key, true));
        for (String pkg : new String[] {key, member}) {
            assertTrue(pkg, whitelisted(host, pkg));
            assertEquals(pkg, 0, host.enabledState(pkg));
        }
        assertTrue(host.binder().checkValidPackage(member, null, 7));

        // Turning it off reverses both packages: back to state 3 and out of the whitelist.
        assertTrue(host.binder().addAppToLauncher(key, false));
        for (String pkg : new String[] {key, member}) {
            assertFalse(pkg, whitelisted(host, pkg));
            assertEquals(pkg, 3, host.enabledState(pkg));
        }
    }
}
