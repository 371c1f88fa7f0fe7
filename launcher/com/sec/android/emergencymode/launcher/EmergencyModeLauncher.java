/*
 * Runs a scripted scenario on one simulated device and prints what each step produced. The host is
 * built from launch.props and given its early start, and then each ';'-separated entry of
 * launch.requests is dispatched on its first word to the host, the binder or StandIns. After every
 * step it prints only what that step added to dialogs, toasts and reasons, then the current mode
 * settings, default SMS app, home and each package's enabled state. At the end it prints the
 * service's dump.
 */
package com.sec.android.emergencymode.launcher;

import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;

import com.sec.android.emergencymode.IEmergencyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The start: runs the app on a Robolectric device and plays the platform and the user.
 * -Dlaunch.requests="boot; enable 16 positive; disable 16 none; message" and
 * -Dlaunch.props="ro.csc.sales_code=DCM;..." (see README). Not a test: it prints what happened.
 * Without a "boot" request the device has booted before the first request.
 */
@RunWith(RobolectricTestRunner.class)
public class EmergencyModeLauncher {

    @Test
    public void launch() throws Exception {
        // Default scenario when none is given: enable, then disable, with flag 16, agreeing to
        // every dialog.
        String requests = System.getProperty("launch.requests", "enable 16 positive; disable 16 positive");
        EmergencyHost host = new EmergencyHost(System.getProperty("launch.props")).startEarly();
        // Matches "boot" only as a whole entry anywhere in the list; "enable 16 positive; boot"
        // matches, but "reboot" does not.
        if (!requests.matches("(.*;)?\\s*boot\\s*(;.*)?")) {
            host.sendBootCompleted(); // with a "boot" request, BOOT_COMPLETED comes there
        }
        // The answer of the most recent enable or disable entry; a later "boot" settles with it,
        // and before any such entry it is "none".
        String answer = "none";
        for (String request : requests.split(";")) {
            String[] words = request.trim().split("\\s+");
            // Empty entries, such as the one after a trailing ';', are skipped.
            if (words[0].isEmpty()) continue;
            // Sizes taken before the step, so that only what this step adds is printed.
            int reasons = host.reasons.size();
            int dialogs = host.dialogs.size();
            int toasts = ShadowToast.shownToastCount();
            System.out.println("== " + request.trim());
            if (words[0].equals("boot")) {
                host.sendBootCompleted();
                // Settles from the size taken before the boot, so a change started by the boot
                // runs to its end and gets FINISHED.
                host.settle(answer, reasons);
            } else if (words[0].equals("binder")) {
                IEmergencyManager binder = host.binder();
                // Queries for the package in words[1]; 7 and ACTION_SCREEN_ON are fixed arguments.
                System.out.println("isEmergencyMode=" + binder.isEmergencyMode() + " modeType=0x" + Integer.toHexString(binder.getModeType())
                        + " checkValidPackage=" + binder.checkValidPackage(words[1], null, 7)
                        + " checkInvalidProcess=" + binder.checkInvalidProcess(words[1])
                        + " checkInvalidBroadcast=" + binder.checkInvalidBroadcast(words[1], Intent.ACTION_SCREEN_ON));
            } else if (words[0].equals("add") || words[0].equals("remove")) {
                // words[1] is the package; "add" adds it and "remove" removes it.
                host.binder().addAppToLauncher(words[1], words[0].equals("add"));
                host.idle();
            } else if (words[0].equals("location")) {
                // Any word other than "on" switches the provider off; the printed mode is -1 when
                // the setting is missing.
                host.binder().setLocationProvider(words[1].equals("on"));
                host.idle();
                System.out.println("location_mode=" + Settings.Secure.getInt(host.app.getContentResolver(), Settings.Secure.LOCATION_MODE, -1));
            } else if (words[0].equals("panel")) {
                System.out.println(StandIns.panel(host.app));
            } else if (words[0].equals("message")) {
                System.out.println(StandIns.sendMessage(host.app));
            } else {
                // Form is "enable|disable flag [skip] answer": skip counts only as the third of
                // four or more words, and the answer is always the last word, for example "enable
                // 16 skip positive".
                boolean skip = words.length > 3 && words[2].equals("skip");
                answer = words[words.length - 1];
                // Any first word other than "enable" makes a disable request; a flag that is not a
                // number throws NumberFormatException.
                host.run(EmergencyHost.request(words[0].equals("enable"), Integer.parseInt(words[1]), skip), answer);
            }
            for (String dialog : host.dialogs.subList(dialogs, host.dialogs.size())) {
                System.out.println("dialog: " + dialog);
            }
            // Only the latest toast is printed, even when the step showed several.
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            System.out.println("reasons: " + host.reasons.subList(reasons, host.reasons.size()));
            ContentResolver cr = host.app.getContentResolver();
            // Missing int settings print as 0, and missing string settings print as null.
            System.out.println("emergency_mode=" + Settings.System.getInt(cr, "emergency_mode", 0)
                    + " ultra_powersaving_mode=" + Settings.System.getInt(cr, "ultra_powersaving_mode", 0)
                    + " battery_conserving_mode=" + Settings.System.getInt(cr, "battery_conserving_mode", 0)
                    + " screen_off_timeout=" + Settings.System.getString(cr, Settings.System.SCREEN_OFF_TIMEOUT)
                    + " grey=" + Settings.Secure.getInt(cr, "accessibility_display_daltonizer_enabled", 0)
                    + " sms=" + Settings.Secure.getString(cr, Settings.Secure.SMS_DEFAULT_APPLICATION)
                    + " home=" + host.home());
            StringBuilder packages = new StringBuilder("packages:");
            for (String pkg : EmergencyHost.PACKAGES) {
                packages.append(' ').append(pkg).append('=').append(host.enabledState(pkg));
            }
            System.out.println(packages);
        }
        // dump writes to a file descriptor, so its output goes through a temporary file that is
        // read back whole and then deleted.
        File dump = File.createTempFile("emergency", ".dump");
        try (FileOutputStream out = new FileOutputStream(dump)) {
            host.binder().asBinder().dump(out.getFD(), new String[0]);
        }
        System.out.println(new String(Files.readAllBytes(dump.toPath())));
        dump.delete();
    }
}
