/*
 * Reads and writes single string values by key through the resolver, and the typed overloads
 * convert to and from that text. A write replaces the value by deleting any row for the key before
 * inserting one. A read returns the caller's default when the row is missing, the value is null,
 * the query throws, or the text does not parse.
 */
package com.sec.android.emergencymode;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

/**
 * Key/value rows of the provider's prefsettings table (columns pref and value), the same rows
 * that SettingDatabaseDepot backs up.
 */
public class EmergencySettings {
    private static final String TAG = "EmergencySettings";

    public static boolean put(ContentResolver resolver, String key, String value) {
        // Deleting before inserting keeps at most one row per key written here; if the insert then
        // fails, the key is left unset.
        resolver.delete(EmergencyConstants.URI_PREFSETTINGS, "pref=?", new String[] { key });
        ContentValues values = new ContentValues();
        values.put("pref", key);
        values.put("value", value);
        // True only when the provider returns a URI for the new row.
        return resolver.insert(EmergencyConstants.URI_PREFSETTINGS, values) != null;
    }

    public static boolean put(ContentResolver resolver, String key, int value) {
        // Stored as decimal text, so 42 becomes "42".
        return put(resolver, key, String.valueOf(value));
    }

    public static boolean put(ContentResolver resolver, String key, double value) {
        // String.valueOf gives text such as "1.5" or "NaN", which getDouble parses back.
        return put(resolver, key, String.valueOf(value));
    }

    public static String getString(ContentResolver resolver, String key, String def) {
        String value = def;
        Cursor cursor = null;
        try {
            cursor = resolver.query(EmergencyConstants.URI_PREFSETTINGS, new String[] { "value" },
                    "pref=?", new String[] { key }, null);
            // A row whose value is null keeps the default.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                value = cursor.getString(0);
            }
        } catch (Exception e) {
            // Any exception from the query is logged and dropped, so the caller gets the default.
            Elog.d(TAG, "getString " + key + " e : " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    public static int getInt(ContentResolver resolver, String key, int def) {
        try {
            // The default takes the same text path: a missing key parses String.valueOf(def) back
            // to def, while stored "abc" throws and also returns def.
            return Integer.parseInt(getString(resolver, key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static double getDouble(ContentResolver resolver, String key, double def) {
        try {
            return Double.parseDouble(getString(resolver, key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean getBoolean(ContentResolver resolver, String key, boolean def) {
        String value = getString(resolver, key, null);
        // Any stored text other than "true" in any letter case reads as false; "1", for example,
        // gives false.
        return value == null ? def : Boolean.parseBoolean(value);
    }

    /** The number stored for that kind (e.g. "emcall"), or null. */
    public static String getEmergencyNumber(ContentResolver resolver, String kind) {
        return getString(resolver, kind, null);
    }
}
