package me.devilsen.czxing.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Stand-in for the code-scanner library (not served): unit conversion.
 */
public class BarCodeUtil {
    public static int dp2px(Context context, float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                context.getResources().getDisplayMetrics());
    }
}
