/*
 * Drives enter and leave requests through the host's run(), answering each dialog with "positive",
 * "negative" or "none". Each test checks the recorded reason codes, the two mode settings and the
 * enabled state of a sample package. modes() reads the emergency and ultra power saving settings
 * as one "emergency,upsm" string with 0 for unset.
 */
package com.sec.android.emergencymode.service;

import static com.sec.android.emergencymode.launcher.EmergencyHost.request;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.sec.android.emergencymode.launcher.EmergencyHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Issue 9: a start request enters or leaves a mode through the service. */
@RunWith(RobolectricTestRunner.class)
public class ModeJobTest {
    private static final String GAME = "com.example.game";

    /**
     * Unset settings read as 0, so a fresh host gives "0,0".
     */
    private static String modes(EmergencyHost host) {
        return Settings.System.getInt(host.app.getContentResolver(), "emergency_mode", 0) + ","
                + Settings.System.getInt(host.app.getContentResolver(), "ultra_powersaving_mode", 0);
    }

    @Test
    public void upsmEntersThroughItsDialogsAndLeaves() {
        EmergencyHost host = new EmergencyHost(null).boot();
        // With "positive" every dialog on the way in is accepted, so the request goes through to
        // entering.
        host.run(request(true, 512, false), "positive");
        // The codes are recorded in call order: 2 then 3 while entering, and 4 then 5 while
        // leaving below.
        assertEquals(Arrays.asList(2, 3), host.reasons);
        assertEquals("1,1", modes(host));
        assertEquals("(EmergencyProgressDialog) Turning on Ultra power saving mode... |", host.dialogs.get(host.dialogs.size() - 1));
        assertEquals(3, host.enabledState(GAME)); // COMPONENT_ENABLED_STATE_DISABLED_USER

        // The list is cleared so the leave request's codes can be compared on their own.
        host.reasons.clear();
        host.run(request(false, 512, false), "none");
        assertEquals(Arrays.asList(4, 5), host.reasons);
        assertEquals("0,0", modes(host));
        assertEquals(0, host.enabledState(GAME)); // COMPONENT_ENABLED_STATE_DEFAULT
        // each request reaches the factory, yet its state receiver is registered once
        assertEquals(1, shadowOf(host.app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver.getClass().getEnclosingClass() == EmergencyFactory.class
                        && w.intentFilter.hasAction(EmergencyHost.STATE)).count());
    }

    @Test
    public void refusalsChangeNothing() {
        EmergencyHost host = new EmergencyHost(null).boot();
        host.run(request(true, 2048, false), "negative"); // BCM confirm dialog: Cancel
        host.run(request(false, 16, true), "none");       // leaving while no mode is on
        host.run(request(true, 8, true), "none");         // no enter type in the flag
        // Each refused request records one code, in call order. None of them touches the
        // battery-conserving setting, the mode settings or the package state.
        assertEquals(Arrays.asList(-8, -4, -3), host.reasons);
        assertEquals(0, Settings.System.getInt(host.app.getContentResolver(), "battery_conserving_mode", 0));
        assertEquals("0,0", modes(host));
        assertEquals(0, host.enabledState(GAME));
    }
}
