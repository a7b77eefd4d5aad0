package me.devilsen.czxing;

import android.app.Activity;

/**
 * Stand-in for the code-scanner library (not served): the entry that gives an activity its
 * scanner settings.
 */
public class Scanner {
    public static ScannerManager with(Activity activity) {
        return new ScannerManager(activity);
    }
}
