/*
 * App-wide constants: the bold font that MetaFont loads from the assets, the texts and store Uris
 * of the picker's menu, and the count of list taps that decides when an interstitial is due.
 */
package com.prinovik.mp3joiner;

public class Helper {
    public static final String FontStyle = "fonts/DejaVuSans-Bold.ttf";
    public static final String share_string = "Join your MP3 files into one with MP3 Joiner: ";
    public static final String package_name = "market://details?id=com.prinovik.mp3joiner";
    public static final String account_string = "market://search?q=com.prinovik";
    public static int AdsClick = 0;
}
