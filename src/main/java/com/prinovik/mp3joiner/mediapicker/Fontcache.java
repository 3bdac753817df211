package com.prinovik.mp3joiner.mediapicker;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class Fontcache {

    private static HashMap<String, Typeface> fontCache = new HashMap<>();

    public static Typeface getTypeface(String bytes, Context context) {
        Typeface tf = fontCache.get(bytes);
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), bytes);
            } catch (Exception e) {
                return null;
            }
            fontCache.put(bytes, tf);
        }
        return tf;
    }
}
