/*
 * Checks how setLocationState(isEntering, turnOn, previousMode) maps each current location mode, 0
 * to 3, to a new one. It also checks that out-of-range modes leave the setting alone and that
 * stopLocationInfo ends the looper thread that startLocationInfo started. map() sets the current
 * mode first, applies the three-argument call and reads Settings.Secure.LOCATION_MODE back, with
 * -1 when it is unset.
 */
package com.sec.android.emergencymode.service.settingutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.provider.Settings;

import com.sec.android.emergencymode.launcher.EmergencyHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The location-mode mapping of setLocationState(isEntering, turnOn, previousMode); the location thread. */
@RunWith(RobolectricTestRunner.class)
public class LocationUtilityTest {
    private final EmergencyHost host = new EmergencyHost(null);
    private final LocationUtility loc = new LocationUtility(host.app);

    /**
     * The one-argument call seeds the current mode, because the three-argument mapping starts from
     * it.
     */
    private int map(int current, boolean entering, boolean turnOn, int previous) {
        loc.setLocationState(current);
        loc.setLocationState(entering, turnOn, previous);
        return Settings.Secure.getInt(host.app.getContentResolver(), Settings.Secure.LOCATION_MODE, -1);
    }

    @Test
    public void eachCurrentModeMapsByDirectionAndTurnOn() {
        // current mode OFF, SENSORS_ONLY, BATTERY_SAVING, HIGH_ACCURACY -> new mode
        int[] enterOn = {1, 1, 2, 2};
        int[] enterOff = {0, 0, 2, 2};
        int[] leaveOn = {1, 1, 3, 3};
        // Example: from 3, entering with turnOn gives 2 and leaving with turnOn gives 3. From 0,
        // entering with turnOn gives 1. Leaving without turnOn takes the previous mode passed in,
        // 0 or 3.
        for (int current = 0; current <= 3; current++) {
            assertEquals("enter on from " + current, enterOn[current], map(current, true, true, -1));
            assertEquals("enter off from " + current, enterOff[current], map(current, true, false, -1));
            assertEquals("leave on from " + current, leaveOn[current], map(current, false, true, -1));
            assertEquals("leave off from " + current, 0, map(current, false, false, 0));
            assertEquals("leave off from " + current, 3, map(current, false, false, 3));
        }
    }

    /** A live thread that runs startLocationInfo's Looper. */
    private static Thread locationLooper() {
        // Finds a live thread whose stack has both a frame from one of LocationUtility's inner
        // classes and a frame named "loop"; it returns null if there is none.
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(LocationUtility.class.getName() + "$"))
                        && Arrays.stream(e.getValue()).anyMatch(f -> f.getMethodName().equals("loop")))
                .map(e -> e.getKey()).findFirst().orElse(null);
    }

    @Test
    public void stopEndsTheThreadThatStartRuns() throws InterruptedException {
        Thread thread = null;
        loc.startLocationInfo();
        // The thread starts asynchronously, so the test polls up to 100 times at 20 ms, about two
        // seconds, until the thread shows up.
        for (int i = 0; i < 100 && thread == null; i++) {
            Thread.sleep(20);
            thread = locationLooper();
        }
        assertNotNull(thread);
        loc.stopLocationInfo();
        // Waits at most two seconds for the thread to end before checking that it is no longer
        // alive.
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void outOfRangeModesLeaveTheSettingAlone() {
        // 4 is outside 0 to 3, so leaving without turnOn keeps the current 2. With previous -1,
        // leaving keeps the current 1.
        assertEquals("previous mode out of range", 2, map(2, false, false, 4));
        assertEquals("previous mode -1", 1, map(1, false, false, -1));
        // A current mode of 7 is outside 0 to 3, so entering leaves 7 as it is, and
        // getLocationState reads that 7 back.
        assertEquals("current mode out of range", 7, map(7, true, true, -1));
        assertEquals(7, loc.getLocationState());
    }
}
