package info.selmevia.phonemanager;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Test input: the system call log (content://call_log/calls) and the contacts phone lookup
 * (content://com.android.contacts/phone_lookup/NUMBER), kept in SQLite in memory so the app's
 * own selections ("date > ?", "number = ?") are applied. Register with
 * Robolectric.buildContentProvider(CallLogTestProvider.class).create(authority); rows go in
 * through ContentResolver.insert.
 */
public class CallLogTestProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, photo_uri TEXT,"
                + " photo_id INTEGER, date INTEGER, type INTEGER, duration INTEGER, subscription_id TEXT)");
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, number TEXT, display_name TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String path = uri.getPathSegments().get(0);
        if (path.equals("phone_lookup")) {
            return db.query("contacts", projection, "number = ?", new String[]{uri.getLastPathSegment()},
                    null, null, null);
        }
        return path.equals("calls") ? db.query("calls", projection, selection, args, null, null, sortOrder) : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0).equals("calls") ? "calls" : "contacts";
        return ContentUris.withAppendedId(uri, db.insert(table, null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
