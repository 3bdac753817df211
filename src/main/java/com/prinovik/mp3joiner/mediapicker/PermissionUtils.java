/*
 * Loops over the support library's permission calls. hasSelfPermissions needs every permission
 * granted, while the rationale check needs only one that wants a rationale. The two
 * requestPermissions overloads send the request through an activity or a framework fragment, so
 * the result comes back to whichever one asked.
 */
package com.prinovik.mp3joiner.mediapicker;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission helpers shared by the picker, the music player and the folder dialog.
 */
public class PermissionUtils {

    /**
     * With no permissions passed, the loop doesn't run and the answer is true.
     */
    public static boolean hasSelfPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        // Uses the fragment's own request, so the result reaches that fragment's
        // onRequestPermissionsResult instead of the activity's.
        fragment.requestPermissions(permissions, requestCode);
    }

    /**
     * True when there is at least one result and every one is a grant.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // An empty result array holds no grant, so it counts as a denial.
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
