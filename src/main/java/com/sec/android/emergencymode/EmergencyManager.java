package com.sec.android.emergencymode;

import com.samsung.android.feature.FloatingFeature;

/**
 * What the device offers of emergency mode.
 */
public class EmergencyManager {
    public static boolean supportEmergencyMode() {
        // Read on every call; nothing here caches it.
        return FloatingFeature.getInstance().getEnableStatus("SEC_FLOATING_FEATURE_COMMON_SUPPORT_EMERGENCY_MODE");
    }
}
