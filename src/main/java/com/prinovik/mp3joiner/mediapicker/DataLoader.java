/*
 * Builds CursorLoaders over the MediaStore external audio or video tables, keeping rows with a
 * positive duration, optionally narrowed to titles containing a filter, and ordered
 * newest-modified first. The two contract classes pair each projection array with column index
 * constants that must follow the array order. getLoader picks the table and projection by data
 * type and assembles the selection. loadInBackground yields no cursor for filters containing '%',
 * and content-change reloads happen only while storage read permission is granted.
 */
package com.prinovik.mp3joiner.mediapicker;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.IntDef;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class DataLoader extends CursorLoader {

    public static final int TYPE_VIDEO = 0;

    public static final int TYPE_AUDIO = 1;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TYPE_VIDEO, TYPE_AUDIO})
    public @interface DataTypeDef {
    }

    private String mFilter;

    private DataLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, String filter) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        mFilter = filter;
    }

    /**
     * Takes the extension from the URL's last path segment and looks up its registered MIME type;
     * null when MimeTypeMap returns none.
     */
    public static String getMimeType(String url) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        if (ext != null) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return null;
    }

    public final static class VideoContract {

        static final Uri CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        /**
         * Index constants below are positions in this array; DISPLAY_NAME at 1 and _ID at 9 have
         * none, and _ID is read by name in the adapter.
         */
        static final String[] PROJECTION = new String[]{
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media._ID
        };

        public static final int COL_TITLE_INDEX = 0;
        public static final int COL_BUCKET_DISPLAY_NAME = 2;
        public static final int COL_BUCKET_ID = 3;
        public static final int COL_DATA = 4;
        public static final int COL_DATE_MODIFIED = 5;
        public static final int COL_SIZE = 6;
        public static final int COL_DURATION = 7;
        public static final int COL_MIME_TYPE = 8;
    }

    public final static class AudioContract {
        static final Uri CONTENT_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        /**
         * DURATION at 8 and _ID at 9 have no index constants; inserting or reordering entries
         * shifts every constant after the change.
         */
        static final String[] PROJECTION = new String[]{
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATE_MODIFIED,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media._ID
        };

        public static final int COL_TITLE_INDEX = 0;
        public static final int COL_DATA_INDEX = 1;
        public static final int COL_ARTIST_INDEX = 2;
        public static final int COL_ALBUM_INDEX = 3;
        public static final int COL_ALBUM_ID_INDEX = 4;
        public static final int COL_SIZE_INDEX = 5;
        public static final int COL_DATE_MODIFIED_INDEX = 6;
        public static final int COL_MIME_TYPE_INDEX = 7;
    }

    private static Loader<Cursor> getLoader(Context context, @DataTypeDef final int dataType, String filter) {
        // Rows whose DURATION is zero or null fail this comparison and are left out for both audio
        // and video.
        String selection = "(" + MediaStore.Video.Media.DURATION + " > 0)";
        ArrayList<String> selectionArgs = null;

        if (!TextUtils.isEmpty(filter)) {

            selectionArgs = new ArrayList<>();

            // Example: filter "rock" gives selection "(DURATION > 0) AND (TITLE LIKE ?)" with the
            // single argument "%rock%", a substring match on title.
            selection += " AND (TITLE LIKE ?)";

            selectionArgs.add("%" + filter + "%");
        }

        // Stays null when there is no filter, because the selection then has no placeholder to
        // bind.
        String[] args = selectionArgs != null ? selectionArgs.toArray(new String[selectionArgs.size()]) : null;

        Uri uri;
        String[] projection;

        switch (dataType) {
            case TYPE_VIDEO:
                uri = VideoContract.CONTENT_URI;
                projection = VideoContract.PROJECTION;
                break;
            case TYPE_AUDIO:
                uri = AudioContract.CONTENT_URI;
                projection = AudioContract.PROJECTION;
                break;
            default:
                // Reachable only with an int outside the DataTypeDef values.
                throw new IllegalArgumentException(dataType + " is unknown data type");
        }

        // Results are ordered by DATE_MODIFIED descending; the raw filter is kept so
        // loadInBackground can check it.
        return new DataLoader(context, uri, projection, selection, args, MediaStore.MediaColumns.DATE_MODIFIED + " DESC", filter);
    }

    public static Loader<Cursor> getAudioLoader(Context context, String filter) {
        return getLoader(context, TYPE_AUDIO, filter);
    }

    public static Loader<Cursor> getVideoLoader(Context context, String filter) {
        return getLoader(context, TYPE_VIDEO, filter);
    }

    @Override
    public Cursor loadInBackground() {

        // A '%' in the filter would act as a LIKE wildcard inside the pattern; such filters return
        // a null result rather than running the query.
        if (mFilter != null && mFilter.contains("%"))
            return null;

        return super.loadInBackground();
    }

    /**
     * Reloads on content changes only while storage read permission is granted.
     */
    @Override
    public void onContentChanged() {
        if (PermissionUtils.hasSelfPermissions(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            super.onContentChanged();
        }
    }

}
