/*
 * An in-memory SQLite provider for the contacts authority; every insert, update and delete
 * notifies Contacts.CONTENT_URI.
 */
package com.valsavo.contacttiles.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the device's contacts provider, which Robolectric lacks. A small SQLite-backed
 * provider, registered at ContactsContract.AUTHORITY by the start class and the tests, serving
 * only what the app calls: Contacts queries, the display photo's largest side, raw contacts
 * inserted with a display name, Photo data rows, and the photo bytes behind photo_uri and
 * photo_thumb_uri. One contact per raw contact: the contact's _id is its raw contact's id.
 */
public class ContactsProviderStub extends ContentProvider {

    /** The device's largest photo side that DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI answers. */
    public static final int DISPLAY_MAX_DIM = 720;

    private static final int CONTACTS = 1, MAX_DIMENSIONS = 2, RAW_CONTACTS = 3, DATA = 4,
            PHOTO = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "photo_dimensions", MAX_DIMENSIONS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", PHOTO);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/display_photo", PHOTO);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " display_name TEXT, in_visible_group INTEGER NOT NULL DEFAULT 1)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER NOT NULL, mimetype TEXT, data15 BLOB)");
                String base = "content://" + ContactsContract.AUTHORITY + "/contacts/";
                db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id,"
                        + " r._id AS name_raw_contact_id, r.display_name AS display_name,"
                        + " r.in_visible_group AS in_visible_group, p._id AS photo_id,"
                        + " CASE WHEN p._id IS NULL THEN NULL ELSE '" + base + "' || r._id || '/photo' END AS photo_thumb_uri,"
                        + " CASE WHEN p._id IS NULL THEN NULL ELSE '" + base + "' || r._id || '/display_photo' END AS photo_uri"
                        + " FROM raw_contacts r LEFT JOIN data p ON p.raw_contact_id = r._id"
                        + " AND p.mimetype = '" + Photo.CONTENT_ITEM_TYPE + "' AND p.data15 IS NOT NULL");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return helper.getReadableDatabase().query("contacts", projection,
                        emptyToNull(selection), selectionArgs, null, null, sortOrder);
            case DATA:
                return helper.getReadableDatabase().query("data", projection,
                        emptyToNull(selection), selectionArgs, null, null, sortOrder);
            case MAX_DIMENSIONS:
                MatrixCursor cursor = new MatrixCursor(
                        new String[]{ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM});
                cursor.addRow(new Object[]{DISPLAY_MAX_DIM});
                return cursor;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                table = "raw_contacts";
                break;
            case DATA:
                table = "data";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = helper.getWritableDatabase().insertOrThrow(table, null, values);
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only the data URI is accepted here and in delete; Android's contacts provider also
        // updates and deletes contacts and raw contacts.
        int count = helper.getWritableDatabase().update(dataTable(uri), values,
                emptyToNull(selection), selectionArgs);
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(dataTable(uri), emptyToNull(selection),
                selectionArgs);
        changed();
        return count;
    }

    /** Streams the contact's photo bytes, through a file in the cache directory. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is ignored and the file is always opened read-only, whereas Android's
        // provider also accepts writes to display photos.
        if (MATCHER.match(uri) != PHOTO) throw new FileNotFoundException(uri.toString());
        String rawContactId = uri.getPathSegments().get(1);
        Cursor cursor = helper.getReadableDatabase().query("data", new String[]{"data15"},
                "raw_contact_id = ? AND mimetype = ? AND data15 IS NOT NULL",
                new String[]{rawContactId, Photo.CONTENT_ITEM_TYPE}, null, null, null);
        try {
            if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            File file = new File(getContext().getCacheDir(), "photo_" + rawContactId);
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(cursor.getBlob(0));
            } finally {
                out.close();
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        } finally {
            cursor.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null, whereas Android's contacts provider returns MIME types for its URIs.
        return null;
    }

    private static String dataTable(Uri uri) {
        if (MATCHER.match(uri) != DATA) throw new IllegalArgumentException("Unknown URI " + uri);
        return "data";
    }

    /** The app passes "" for no selection. */
    private static String emptyToNull(String selection) {
        return selection == null || selection.isEmpty() ? null : selection;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }
}
