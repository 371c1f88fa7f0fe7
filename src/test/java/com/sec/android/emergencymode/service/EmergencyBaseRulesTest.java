/*
 * Tests EmergencyFactory's mode-type bits and its boot-time readiness through an EmergencyHost.
 * The first test enters with a raw type and checks the resulting enter type, the mode type, and
 * checkModeType's any-bit matching. The second moves the saved boot time and the clock to see when
 * isBootFinished turns true.
 */
package com.sec.android.emergencymode.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.provider.Settings;

import com.sec.android.emergencymode.launcher.EmergencyHost;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** EmergencyBase: mode-type bits, boot time and readiness. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyBaseRulesTest {

    @Test
    public void enterTypeIsMaskedAndModeTypeBitsAreTested() {
        EmergencyHost host = new EmergencyHost(null).boot();
        // 0x213: UPSM | MANUAL in the enter range plus human bits; no named type, so no change runs
        host.run(EmergencyHost.request(true, 0x213, true), "none");
        assertTrue(host.reasons.isEmpty());
        EmergencyFactory f = EmergencyFactory.getInstance();
        // Only 0x210 (512 | 16) survives as the enter type; the low bits 0x3 are dropped.
        assertEquals(0x210, f.getEnterType());
        EmergencyBase.enterType = 0; // a new process reads the stored type back
        assertEquals(0x210, f.getEnterType());
        // The mode type adds bit 1 to the enter type, giving 0x211; with all_sound_off set below,
        // bit 4 takes its place, giving 0x214.
        assertEquals(0x211, f.getModeType());
        assertTrue(f.checkModeType(512) && f.checkModeType(16) && f.checkModeType(1536));
        assertFalse(f.checkModeType(2048 | 64));
        assertTrue(f.checkModeType(1));
        assertFalse(f.checkModeType(2 | 4));
        // 0x801 shares bit 1 with 0x211, while 0x804 shares no bit with it.
        assertTrue("combined: any bit of the mode type", f.checkModeType(0x801));
        assertFalse(f.checkModeType(0x804));
        assertFalse("no bits", f.checkModeType(0));

        Settings.System.putInt(host.app.getContentResolver(), "all_sound_off", 1);
        assertEquals(0x214, f.getModeType());
        assertTrue(f.checkModeType(4) && !f.checkModeType(1));
    }

    @Test
    public void bootFinishesOnlyOnceTheClockPassesTheSavedBootTime() {
        EmergencyHost host = new EmergencyHost(null);
        EmergencyFactory f = EmergencyFactory.getInstance();
        assertFalse("nothing saved", f.isBootFinished());
        assertFalse("fresh device", f.getReadyToStart());

        host.boot();
        assertTrue(f.isBootFinished());
        assertTrue("clearBootTime made it ready", f.getReadyToStart());

        f.clearBootTime();
        assertFalse("cleared", f.isBootFinished());
        f.setBootTime();
        // The clock must be strictly past the saved time: a time saved now reads false until at
        // least 1 ms passes.
        assertFalse("saved now", f.isBootFinished());
        host.passTime(Duration.ofMillis(1));
        assertTrue(f.isBootFinished());
        // a time saved before a reboot can lie ahead of the restarted clock
        f.mSP.edit().putLong(EmergencyBase.BOOT_TIME, SystemClock.elapsedRealtime() + 60_000).commit();
        assertFalse(f.isBootFinished());
    }
}
