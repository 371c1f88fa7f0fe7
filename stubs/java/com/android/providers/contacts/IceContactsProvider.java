// Stand-in for the contacts provider (authority com.android.contacts), written from
// EmergencySmsSender.getEmergencyContact: only the members of a group by title,
// content://com.android.contacts/groups/title/<title>/contacts, kept in a SQLite table of its own.
// The host's part adds a member with an insert on that path (display_name, data1 = the number,
// photo_id optional); query answers the caller's projection over _id, display_name, photo_id and
// data1 in insertion order. Query parameters (emergency, defaultId) do not change the answer.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

public class IceContactsProvider extends ContentProvider {
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "group_members.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " group_title TEXT, display_name TEXT, photo_id INTEGER, data1 TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The group title of groups/title/<title>/contacts. */
    private static String groupTitle(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() != 4 || !"groups".equals(s.get(0)) || !"title".equals(s.get(1))
                || !"contacts".equals(s.get(3))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return s.get(2);
    }

    private static String where(String selection) {
        return "group_title=?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = groupTitle(uri);
        for (int i = 0; i < n; i++) {
            args[i + 1] = selectionArgs[i];
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mHelper.getReadableDatabase().query("members", projection, where(selection),
                args(uri, selectionArgs), null, null, sortOrder == null ? "_id" : sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        groupTitle(uri);
        return "vnd.android.cursor.dir/contact";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("group_title", groupTitle(uri));
        long id = mHelper.getWritableDatabase().insert("members", null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update("members", values, where(selection),
                args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete("members", where(selection),
                args(uri, selectionArgs));
    }
}
