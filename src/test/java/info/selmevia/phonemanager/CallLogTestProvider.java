package info.selmevia.phonemanager;

import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Test input: the system call log (content://call_log/calls) and the contacts phone lookup
 * (content://com.android.contacts/phone_lookup/NUMBER), kept in SQLite in memory so the app's
 * own selections ("date > ?", "number = ?") are applied. Register with
 * Robolectric.buildContentProvider(CallLogTestProvider.class).create(authority); rows go in
 * through ContentResolver.insert. Every call log cursor handed out is kept in callCursors, so a
 * test can see that the app closed it.
 */
public class CallLogTestProvider extends ContentProvider {
    static final List<Cursor> callCursors = new ArrayList<>();
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        callCursors.clear();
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
        if (!path.equals("calls")) {
            return null;
        }
        Cursor calls = db.query("calls", projection, selection, args, null, null, sortOrder);
        callCursors.add(calls);
        return calls;
    }

    /** Fails when a call log cursor handed out is still open. */
    static void assertCallCursorsClosed() {
        for (Cursor cursor : callCursors) {
            assertTrue("a call log cursor was left open", cursor.isClosed());
        }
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
