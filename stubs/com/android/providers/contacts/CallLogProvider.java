// Stand-in for the phone's call log (CallLog.Calls.CONTENT_URI, authority call_log), a device part
// that Robolectric lacks: a small content provider over an SQLite table that a run fills.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

/**
 * The calls table with the columns that the app reads. Queries take a selection, a sort order (which
 * may end in a limit) and the "limit" query parameter; inserted rows are kept.
 */
public class CallLogProvider extends ContentProvider {
    private static final String TABLE = "calls";
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE " + TABLE + " (" + CallLog.Calls._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CallLog.Calls.NUMBER + " TEXT, " + CallLog.Calls.TYPE + " INTEGER, " + CallLog.Calls.DATE + " INTEGER, "
                + CallLog.Calls.DURATION + " INTEGER, " + CallLog.Calls.CACHED_NAME + " TEXT, "
                + CallLog.Calls.PHONE_ACCOUNT_ID + " TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder, uri.getQueryParameter("limit"));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, database.insert(TABLE, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database.update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.delete(TABLE, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return CallLog.Calls.CONTENT_TYPE;
    }
}
