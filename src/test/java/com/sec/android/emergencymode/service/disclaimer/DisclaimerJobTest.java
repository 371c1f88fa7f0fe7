/*
 * Enters EM twice with a leave in between, reading the dialog texts the host records. The first
 * time the disclaimer comes first and the choice dialog second. Once the user has agreed, the
 * choice dialog is first and the disclaimer never appears again. The reason codes keep adding up
 * across all three requests.
 */
package com.sec.android.emergencymode.service.disclaimer;

import static com.sec.android.emergencymode.launcher.EmergencyHost.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sec.android.emergencymode.launcher.EmergencyHost;
import com.sec.android.emergencymode.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Issue 5: the disclaimer shows once for EM, then the choice dialog comes straight away. */
@RunWith(RobolectricTestRunner.class)
public class DisclaimerJobTest {
    @Test
    public void disclaimerOnlyUntilAgreed() {
        EmergencyHost host = new EmergencyHost(null).boot();
        // Expected texts are read from the app's resources, so the checks follow whatever strings
        // and locale the build has.
        String disclaimer = host.app.getString(R.string.safetycare_disclaimer_emergency_desc1);
        String choice = host.app.getString(R.string.choice_dialog_emergency_mode_info_header);

        host.run(request(true, 16, false), "positive");
        // Each message includes the dialog list, so a failure shows what was actually displayed.
        assertTrue(host.dialogs.toString(), host.dialogs.size() >= 2);
        assertTrue(host.dialogs.get(0), host.dialogs.get(0).contains(disclaimer));
        assertTrue(host.dialogs.get(1), host.dialogs.get(1).contains(choice));
        assertEquals(Arrays.asList(2, 3), host.reasons);

        host.run(request(false, 16, false), "none");
        // Dialogs are cleared before the second entry, but reasons are not, so the final list
        // holds all three requests.
        host.dialogs.clear();
        host.run(request(true, 16, false), "positive");
        assertTrue(host.dialogs.toString(), host.dialogs.get(0).contains(choice));
        for (String dialog : host.dialogs) assertTrue(dialog, !dialog.contains(disclaimer));
        assertEquals(Arrays.asList(2, 3, 4, 5, 2, 3), host.reasons);
    }
}
