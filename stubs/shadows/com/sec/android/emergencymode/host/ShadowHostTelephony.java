// Host configuration: on a device a PhoneStateListener gets its first call state later, through
// its looper; Robolectric calls it inside listen(). This posts it to the main looper instead.
package com.sec.android.emergencymode.host;

import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowHostTelephony extends ShadowTelephonyManager {
    @Override
    protected void initListener(PhoneStateListener listener, int flags) {
        // This always posts to the main looper, not to the listener's own looper as on a device.
        new Handler(Looper.getMainLooper()).post(() -> super.initListener(listener, flags));
    }
}
