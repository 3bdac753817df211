/*
 * Static helpers that show or hide the soft keyboard through the InputMethodManager system
 * service: showing targets one view, hiding works from an Activity's focused view or from any
 * view, and does nothing for null.
 */
package com.prinovik.mp3joiner.mediapicker;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SofInputUtil {

    public static void showInputMethod(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

    public static void hideInputMethod(Activity activity) {
        // getCurrentFocus is null when nothing has focus; the overload below then does nothing.
        hideInputMethod(activity.getCurrentFocus());
    }

    public static void hideInputMethod(View view) {
        if (null != view) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Hiding is keyed by window token, so any view attached to the same window works.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
