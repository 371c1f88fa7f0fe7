/*
 * Robolectric tests of the service around boot, driven through EmergencyHost. Results are observed
 * through its reasons list, the emergency_mode system setting, the daltonizer secure setting read
 * by grey, and broadcasts of EmergencyHost.START. One test holds a request made before boot
 * completes and runs it after BOOT_COMPLETED. Another undoes a change cut off before shutdown, and
 * a third turns the daltonizer back on for a device that boots with the mode on.
 */
package com.sec.android.emergencymode.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.sec.android.emergencymode.launcher.EmergencyHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 6-7 (issue 10): a request held until boot finishes, and the checks at BOOT_COMPLETED. */
@RunWith(RobolectricTestRunner.class)
public class BootJobTest {

    /**
     * Missing settings read as 0, so a fresh host counts as mode off.
     */
    private static int setting(EmergencyHost host, String key) {
        return Settings.System.getInt(host.app.getContentResolver(), key, 0);
    }

    private static int grey(EmergencyHost host) {
        return Settings.Secure.getInt(host.app.getContentResolver(), "accessibility_display_daltonizer_enabled", 0);
    }

    /** A device that was in EM (entered by hand) when it went down, the change cut off or not. */
    private static EmergencyHost wentDownInEm(boolean cutOff) {
        // Preloads the state a previous run would leave: the system setting on, and em_preference
        // holding em_mode, the cut-off flag fcstate and enter type 16. These are committed
        // synchronously before the host starts.
        EmergencyHost host = new EmergencyHost(null);
        Settings.System.putInt(host.app.getContentResolver(), "emergency_mode", 1);
        host.app.getSharedPreferences("em_preference", Context.MODE_PRIVATE).edit()
                .putBoolean("em_mode", true).putBoolean("fcstate", cutOff).putInt("ENTER_TYPE", 16).commit();
        return host;
    }

    @Test
    public void requestBeforeBootFinishedIsHeldThenRunAfterBootCompleted() {
        EmergencyHost host = new EmergencyHost(null);
        List<Intent> broadcast = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add(intent);
            }
        }, new IntentFilter(EmergencyHost.START));
        // Early in the boot the platform starts the service (boot time cleared); then a request comes.
        host.start(new Intent().putExtra("clearBootTime", true));
        // The emergency launcher is enabled before boot, so the BOOT_COMPLETED check can be seen
        // resetting it.
        host.app.getPackageManager().setApplicationEnabledSetting(EmergencyHost.EMERGENCY_LAUNCHER,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        host.run(EmergencyHost.request(true, 16, false), "positive");

        // A held request only shows the configuring toast and records reason -10. No mode is set
        // and no START broadcast goes out yet.
        assertEquals(host.app.getString(R.string.configuring_device_please_wait), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(-10), host.reasons);
        assertEquals(0, setting(host, "emergency_mode"));
        assertEquals(List.of(), broadcast);

        host.sendBootCompleted();
        // No mode on at boot: the emergency launcher left enabled goes back to its default state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, host.enabledState(EmergencyHost.EMERGENCY_LAUNCHER));
        // After settle, exactly one START broadcast carries flag 16 and enabled true. The reasons
        // grow to -10, 2, 3, and the daltonizer setting is on.
        host.settle("positive", 1);

        assertEquals(1, broadcast.size());
        assertEquals(16, broadcast.get(0).getIntExtra("flag", -1));
        assertEquals(true, broadcast.get(0).getBooleanExtra("enabled", false));
        assertEquals(List.of(-10, 2, 3), host.reasons);
        assertEquals(1, setting(host, "emergency_mode"));
        assertEquals(1, grey(host));
    }

    @Test
    public void cutOffChangeIsRecoveredAtBoot() {
        EmergencyHost host = wentDownInEm(true).boot();
        // A cut-off change found at boot is undone, not completed: reasons 4 and 5 are recorded,
        // the mode setting ends at 0 and fcstate is cleared.
        host.settle("none", 0);

        assertEquals(List.of(4, 5), host.reasons);
        assertEquals(0, setting(host, "emergency_mode"));
        assertFalse(host.app.getSharedPreferences("em_preference", Context.MODE_PRIVATE).getBoolean("fcstate", true));
    }

    @Test
    public void modeOnAtBootGetsItsGreyScreenAgain() {
        EmergencyHost host = wentDownInEm(false);
        assertEquals(0, grey(host));
        // Booting with the mode on and no cut-off turns the daltonizer setting back on without
        // recording any reason.
        host.boot();

        assertEquals(1, grey(host));
        assertEquals(1, setting(host, "emergency_mode"));
        assertEquals(List.of(), host.reasons);
    }
}
