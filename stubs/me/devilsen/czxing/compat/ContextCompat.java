package me.devilsen.czxing.compat;

import android.content.Context;

/**
 * Stand-in for the code-scanner library (not served): checks a permission through the support
 * library.
 */
public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return android.support.v4.content.ContextCompat.checkSelfPermission(context, permission);
    }
}
