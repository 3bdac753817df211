/*
 * Strips the directories and the last extension from a path: "/a/b/song.mp3" gives "song",
 * "x.tar.gz" gives "x.tar", and null or empty gives "".
 */
package com.prinovik.mp3joiner.mediapicker;

import android.text.TextUtils;

import java.io.File;

public class Utils {
    public static String getNameWithoutExtension(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        File file = new File(path);
        String filename = file.getName();
        if (TextUtils.isEmpty(filename)) {
            return "";
        }
        int index = filename.lastIndexOf('.');
        if (index == -1) {
            return filename;
        }
        return filename.substring(0, index);
    }
}
