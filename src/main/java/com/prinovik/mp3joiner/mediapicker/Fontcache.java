/*
 * Caches Typefaces created from app assets in a static map keyed by asset path, so each font is
 * built once per process. Failed loads return null and are not cached, so a later call retries
 * them.
 */
package com.prinovik.mp3joiner.mediapicker;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class Fontcache {

    private static HashMap<String, Typeface> fontCache = new HashMap<>();

    public static Typeface getTypeface(String assetPath, Context context) {
        Typeface tf = fontCache.get(assetPath);
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), assetPath);
            } catch (Exception e) {
                return null;
            }
            fontCache.put(assetPath, tf);
        }
        return tf;
    }
}
