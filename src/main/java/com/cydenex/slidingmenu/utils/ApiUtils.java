/*
 * Reports whether the device runs API level 21 (Lollipop) or newer.
 */
package com.cydenex.slidingmenu.utils;

import android.os.Build;

public class ApiUtils {

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
