/*
 * Content URIs of the emergency mode provider's three tables, all built on one authority.
 */
package com.sec.android.emergencymode;

import android.net.Uri;

/**
 * Tables of the emergency mode provider.
 */
public class EmergencyConstants {
    public static final String AUTHORITY = "com.sec.android.emergencymode";

    /**
     * Each URI is the authority followed by a single path segment that names the table.
     */
    public static final Uri URI_WHITELIST = Uri.parse("content://" + AUTHORITY + "/whitelist");
    public static final Uri URI_DISABLEDPKG = Uri.parse("content://" + AUTHORITY + "/disabledpkg");
    public static final Uri URI_PREFSETTINGS = Uri.parse("content://" + AUTHORITY + "/prefsettings");
}
