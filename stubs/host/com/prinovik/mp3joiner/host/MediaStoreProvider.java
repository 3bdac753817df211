/*
 * Stand-in for the device's media store provider (authority "media"), which Robolectric, the app's
 * host here, does not have: one SQLite table of audio rows with the MediaStore columns the app
 * reads or writes, served at content://media/<volume>/audio/media (and .../media/ID) for both
 * volumes. Projection, selection, its arguments and the sort order go to SQLite as they come;
 * every change notifies content://media, so loaders of either volume reload. Album art has no
 * files here: opening it fails and image loaders show their placeholder.
 * Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package com.prinovik.mp3joiner.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class MediaStoreProvider extends ContentProvider {
    private static final Uri ROOT = Uri.parse("content://media");
    private static final String TABLE = "audio";

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, _data TEXT,"
                        + " artist TEXT, album TEXT, album_id INTEGER DEFAULT 0, _size INTEGER, date_modified INTEGER,"
                        + " mime_type TEXT, duration INTEGER, is_ringtone INTEGER, is_notification INTEGER,"
                        + " is_alarm INTEGER, is_music INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (isItem(uri)) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }
        Cursor cursor = mDb.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ROOT);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        if (!isItem(uri)) {
            return "vnd.android.cursor.dir/audio";
        }
        Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert(TABLE, null, values);
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDb.delete(TABLE, selection, selectionArgs);
        changed();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDb.update(TABLE, values, selection, selectionArgs);
        changed();
        return count;
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() == 4;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ROOT, null);
    }
}
