package me.devilsen.czxing.compat;

import android.app.Activity;

/**
 * Stand-in for the code-scanner library (not served): asks for permissions through the support
 * library.
 */
public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
