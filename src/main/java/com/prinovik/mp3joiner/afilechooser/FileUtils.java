package com.prinovik.mp3joiner.afilechooser;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

/**
 * File helpers for the pickers: media type by extension, the media store table of a path, and the
 * file path behind a picked Uri.
 */
public class FileUtils {

    public static boolean isMediaSupported(String path) {
        return getFileType(path) != 0;
    }

    /**
     * @return 1 for audio, 2 for video, 3 for an image, 0 for anything else
     */
    public static int getFileType(String path) {
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            return 0;
        }
        if (mimeType.startsWith("audio/")) {
            return 1;
        }
        if (mimeType.startsWith("video/")) {
            return 2;
        }
        return mimeType.startsWith("image/") ? 3 : 0;
    }

    /**
     * @return the media store table that holds the path's type of file, or null for other files
     */
    public static Uri getContentUriForPath(String path) {
        // the volume ("external" or "internal") that holds the path
        String volume = MediaStore.Audio.Media.getContentUriForPath(path).getPathSegments().get(0);
        switch (getFileType(path)) {
            case 1:
                return MediaStore.Audio.Media.getContentUri(volume);
            case 2:
                return MediaStore.Video.Media.getContentUri(volume);
            case 3:
                return MediaStore.Images.Media.getContentUri(volume);
            default:
                return null;
        }
    }

    public static Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /**
     * @return the file path of a file:// Uri, or of a content:// Uri whose provider names it in
     * its _data column; null otherwise
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
