// Host configuration, not a vendor stand-in: Robolectric 4.18.1 hands a broadcast that names
// another package (the app's BOOT_COMPLETED to each package it enables) to this app's own
// receivers too. As on a device, such a broadcast does not reach this app.
package com.sec.android.emergencymode.host;

import android.content.Intent;
import android.os.UserHandle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowHostContext extends ShadowContextImpl {
    @Implementation
    @Override
    protected void sendBroadcastAsUser(Intent intent, UserHandle user) {
        // Broadcasts naming another package are dropped here, while a device would deliver them to
        // that package.
        if (intent.getPackage() == null || intent.getPackage().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            super.sendBroadcastAsUser(intent, user);
        }
    }
}
