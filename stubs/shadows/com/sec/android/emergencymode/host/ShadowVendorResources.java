// Stand-in for three vendor framework bool resources that the app reads by number (the host's
// framework lacks them), as a Robolectric shadow of Resources.getBoolean. Every other id goes to
// the real lookup. It extends Robolectric's own ShadowResources so that shadow's behaviour stays.
// Values of the stand-in device:
//   17956884 = true:  the device does not blur behind dialogs, so the app's dialogs
//                     (`if (!getBoolean(17956884))` adds FLAG_BLUR_BEHIND) add no blur.
//   17956956 = true:  the device turns Wi-Fi off in ultra power saving mode (with 17956958, either
//   17956958 = false  one true means: Wi-Fi goes off on entering UPSM, and the UPSM dialog lists
//                     the Wi-Fi notice instead of the Bluetooth one).
package com.sec.android.emergencymode.host;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(Resources.class)
public class ShadowVendorResources extends ShadowResources {
    @RealObject
    private Resources realResources;

    @Implementation
    protected boolean getBoolean(int id) {
        switch (id) {
            case 17956884:
                return true;
            case 17956956:
                return true;
            case 17956958:
                return false;
            default:
                return reflector(ResourcesBooleanReflector.class, realResources).getBoolean(id);
        }
    }

    @ForType(Resources.class)
    interface ResourcesBooleanReflector {
        @Direct
        boolean getBoolean(int id);
    }
}
