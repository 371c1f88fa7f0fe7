// Host configuration, not a vendor stand-in: on Robolectric 4.18.1 the platform's SmsApplication
// cannot find the SMS apps (the host answers its receiver query with null) and throws. This answers
// the default SMS app from the secure setting sms_default_application, where the platform keeps it
// and where the app's SmsChanger sets it.
package com.sec.android.emergencymode.host;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.android.internal.telephony.SmsApplication", isInAndroidSdk = false)
public class ShadowSmsApplication {
    @Implementation
    protected static ComponentName getDefaultSmsApplication(Context context, boolean updateIfNeeded) {
        String pkg = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.SMS_DEFAULT_APPLICATION);
        // updateIfNeeded is ignored, and the receiver class name is assumed rather than looked up
        // in the installed app.
        return pkg == null ? null : new ComponentName(pkg, pkg + ".SmsReceiver");
    }
}
