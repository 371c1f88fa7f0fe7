/*
 * Enters and leaves EM with dialogs skipped, comparing the default SMS app and the home app after
 * each step. Entering switches to the mode's SMS app and launcher, and leaving puts back the
 * user's pair that the booted host started with.
 */
package com.sec.android.emergencymode.service.packagectrl;

import static com.sec.android.emergencymode.launcher.EmergencyHost.request;
import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.sec.android.emergencymode.launcher.EmergencyHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 4: entering a mode sets the mode's SMS and home apps; leaving puts the user's back. */
@RunWith(RobolectricTestRunner.class)
public class DefaultAppJobTest {
    /**
     * Joins the Secure default SMS setting and the host's current home app into one string, so a
     * single assertion covers both.
     */
    private static String apps(EmergencyHost host) {
        return Settings.Secure.getString(host.app.getContentResolver(), Settings.Secure.SMS_DEFAULT_APPLICATION)
                + " " + host.home();
    }

    @Test
    public void smsAndHomeChangedAndPutBack() {
        EmergencyHost host = new EmergencyHost(null).boot();
        assertEquals(EmergencyHost.USER_SMS + " " + EmergencyHost.USER_HOME, apps(host));
        host.run(request(true, 16, true), "none");
        // While the mode is on, the SMS default is com.android.mms and home is the emergency
        // launcher.
        assertEquals("com.android.mms " + EmergencyHost.EMERGENCY_LAUNCHER, apps(host));
        host.run(request(false, 16, true), "none");
        assertEquals(EmergencyHost.USER_SMS + " " + EmergencyHost.USER_HOME, apps(host));
    }
}
