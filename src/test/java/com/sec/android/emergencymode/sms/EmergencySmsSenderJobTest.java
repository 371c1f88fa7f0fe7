/*
 * Registers the helper components, runs a send the way a caller would, and then reads what the SMS
 * shadow recorded. The stored text must go once to each of the two ICE contacts as "number: text",
 * and both service connections must be unbound afterwards.
 */
package com.sec.android.emergencymode.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.sec.android.emergencymode.host.ShadowHostSmsManager;
import com.sec.android.emergencymode.launcher.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Job 11 (issue 13): the emergency message sender, called as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class EmergencySmsSenderJobTest {

    @Test
    public void sendsStoredTextToEachIceContactAndUnbindsOnTheAnswer() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The recorded list is static and shared across tests, so it is cleared before the send.
        ShadowHostSmsManager.sent.clear();
        StandIns.register(app);
        StandIns.sendMessage(app); // two ICE contacts and a stored text, then startMessageBindService()

        // The test locks the static list while reading it, so it does not read the list while
        // another thread that also locks it is writing.
        synchronized (ShadowHostSmsManager.sent) {
            assertEquals(List.of("5550101: Need help at home", "5550102: Need help at home"), ShadowHostSmsManager.sent);
        }
        // Two unbound connections means both bindings made for the send were released once the
        // answer came back.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }
}
