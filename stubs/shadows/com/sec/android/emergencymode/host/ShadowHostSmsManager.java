// Host configuration: Robolectric's SmsManager keeps only the last text sent; this one also keeps
// every text sent ("number: text"), so a run can show each message that left the device.
package com.sec.android.emergencymode.host;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

@Implements(SmsManager.class)
public class ShadowHostSmsManager extends ShadowSmsManager {
    public static final List<String> sent = new ArrayList<>();

    @Implementation
    @Override
    protected void sendTextMessage(String to, String sc, String text, PendingIntent sentIntent, PendingIntent delivered) {
        super.sendTextMessage(to, sc, text, sentIntent, delivered);
        synchronized (sent) {
            sent.add(to + ": " + text);
        }
    }
}
