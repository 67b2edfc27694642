/*
 * Host side, not part of the app: a small replacement for the phone's contacts provider (authority
 * com.android.contacts), which Robolectric doesn't have. It holds the contacts' e-mail rows (contact
 * id, display name, address) that the app reads when a guest is picked; a contact or two to start.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.contacts";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Emails (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, display_name TEXT, data1 TEXT)");
        insert(null, row(1, "Anna Jansen", "anna@meldaren.example"));
        insert(null, row(2, "Bram de Vries", "bram@meldaren.example"));
        return true;
    }

    private static ContentValues row(long contactId, String name, String email) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("display_name", name);
        values.put("data1", email);
        return values;
    }

    /** Reads the e-mail rows, whatever the contacts uri asked. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("Emails", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("Emails", null, values);
        return uri == null ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app doesn't change contacts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app doesn't change contacts");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
