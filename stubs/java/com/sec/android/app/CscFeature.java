// Stand-in for the vendor build's carrier (CSC) feature store (absent from AOSP), written from the
// app's calls. Values come from the host's part through setValue; an unset key reads as null.
package com.sec.android.app;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CscFeature {
    private static final CscFeature sInstance = new CscFeature();
    private static final Map<String, String> sValues = new ConcurrentHashMap<>();

    public static CscFeature getInstance() {
        return sInstance;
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
