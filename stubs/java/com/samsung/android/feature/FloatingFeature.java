// Stand-in for the vendor build's floating feature store (absent from AOSP), written from the
// app's calls. Values come from the host's part through setValue; an unset key reads as null
// (getString) or false (getEnableStatus).
package com.samsung.android.feature;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FloatingFeature {
    private static final FloatingFeature sInstance = new FloatingFeature();
    private static final Map<String, String> sValues = new ConcurrentHashMap<>();

    public static FloatingFeature getInstance() {
        return sInstance;
    }

    /** True only when the key holds "true" (any case). */
    public boolean getEnableStatus(String key) {
        return Boolean.parseBoolean(sValues.get(key));
    }

    public String getString(String key) {
        return sValues.get(key);
    }

    /** Host side (launcher, tests): sets a feature value; null removes it. */
    public static void setValue(String key, String value) {
        if (value == null) {
            sValues.remove(key);
        } else {
            sValues.put(key, value);
        }
    }
}
