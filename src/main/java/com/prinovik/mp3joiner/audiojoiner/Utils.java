/*
 * Formats timestamps and looks up a media file's title in the MediaStore, falling back to the file
 * name without its extension when no title is found.
 */
package com.prinovik.mp3joiner.audiojoiner;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.prinovik.mp3joiner.afilechooser.FileUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /**
     * The English locale keeps month and day names independent of the device language.
     */
    public static String formatDate(String pattern, long timeStamp) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(timeStamp));
    }

    public static String retrieveMediaTitle(Context context, String inputAudio) {
        if (TextUtils.isEmpty(inputAudio))
            return "";

        if (context == null)
            return inputAudio;

        // Files TITLE stays the queried column for paths whose type is unsupported.
        String[] projection = new String[]{MediaStore.Files.FileColumns.TITLE};

        // 0 means unsupported, otherwise 1 = audio, 2 = video, 3 = image
        int fileType = FileUtils.isMediaSupported(inputAudio) ? FileUtils.getFileType(inputAudio)
                : 0;

        switch (fileType) {
            case 1:
                projection = new String[]{MediaStore.Audio.Media.TITLE};
                break;
            case 2:
                projection = new String[]{MediaStore.Video.Media.TITLE};
                break;
            case 3:
                projection = new String[]{MediaStore.Images.Media.TITLE};
                break;
            default:
                break;
        }

        Uri contentUri = FileUtils.getContentUriForPath(inputAudio);

        // Without a content URI no MediaStore lookup is possible, so the bare file name is
        // returned.
        if (contentUri == null)
            return com.prinovik.mp3joiner.mediapicker.Utils.getNameWithoutExtension(inputAudio);

        Cursor cursor = null;
        String mediaTitle = null;

        try {
            // Matches the row whose _data column equals the full path. A failing query is ignored
            // and leaves the title null, which leads to the file-name fallback below.
            cursor = context.getContentResolver().query(contentUri, projection, "_data=?", new String[]{inputAudio}, null);
            if (cursor != null && cursor.moveToFirst())
                mediaTitle = cursor.getString(0);
        } catch (Exception ignored) {

        } finally {
            if (cursor != null)
                cursor.close();
        }

        if (TextUtils.isEmpty(mediaTitle))
            mediaTitle = com.prinovik.mp3joiner.mediapicker.Utils.getNameWithoutExtension(inputAudio);

        return mediaTitle;
    }
}
