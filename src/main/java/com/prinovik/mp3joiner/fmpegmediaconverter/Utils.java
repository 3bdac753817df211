package com.prinovik.mp3joiner.fmpegmediaconverter;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.text.TextUtils;

import com.prinovik.mp3joiner.musicplayerdialog.MusicPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    /**
     * Formats a duration, not a clock time: the pattern's hours, minutes and seconds as in
     * SimpleDateFormat, and its S letters as that many digits of the fraction of a second, so
     * "HH:mm:ss.SS" reads 90500 ms as 00:01:30.50.
     */
    public static String formatTime(String pattern, long millis) {
        int digits = pattern.length() - pattern.replace("S", "").length();
        String fraction = String.format(Locale.ENGLISH, "%03d", millis % 1000).substring(0, Math.min(digits, 3));
        SimpleDateFormat format = new SimpleDateFormat(pattern.replaceAll("S+", "'" + fraction + "'"), Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    public static boolean deleteFile(String path) {
        return !TextUtils.isEmpty(path) && new File(path).delete();
    }

    /**
     * Tells the media scanner that the file was written or removed.
     */
    public static void notifySystem(Context context, String path) {
        if (!TextUtils.isEmpty(path)) {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
    }

    /**
     * @return an intent that opens the file in an audio player
     */
    public static Intent getPlayIntent(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(MusicPlayer.getUri(new File(path), context), "audio/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
