// Stand-in for the emergency mode provider app (authority com.sec.android.emergencymode), written
// from the app's calls: four SQLite tables, one path each (content://com.sec.android.emergencymode/
// <table>); selections, arguments, projections and sort orders go straight to SQLite. Inserts
// replace a row that breaks a UNIQUE column (prefsettings.pref), so a key holds its latest value.
package com.sec.android.provider.emergencymode;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class EmergencyModeProvider extends ContentProvider {
    private static final List<String> TABLES =
            Arrays.asList("whitelist", "disabledpkg", "prefsettings", "launcheradd");

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "emergencymode.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                String id = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
                db.execSQL("CREATE TABLE whitelist (" + id + "pkg TEXT, allowflag INTEGER)");
                db.execSQL("CREATE TABLE disabledpkg (" + id + "pkg TEXT, value TEXT)");
                db.execSQL("CREATE TABLE prefsettings (" + id + "pref TEXT UNIQUE, value TEXT)");
                db.execSQL("CREATE TABLE launcheradd (" + id + "package TEXT, permission TEXT, mode INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 1 || !TABLES.contains(segments.get(0))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return segments.get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.com.sec.android.emergencymode." + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insertWithOnConflict(table(uri), null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = table(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                if (db.insertWithOnConflict(table, null, value, SQLiteDatabase.CONFLICT_REPLACE) >= 0) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }
}
