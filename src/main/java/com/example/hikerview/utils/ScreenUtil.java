/*
 * Gives the display's shorter side in pixels, such as 1080 for a 1080×2400 screen in either
 * orientation.
 */
package com.example.hikerview.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtil {

    public static int getScreenMin(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
