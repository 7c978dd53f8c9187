/*
 * Static helper that colours an activity's status bar with a colour resource, behind an API-level
 * check.
 */
package com.priratra.utils;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarHelper {

    /**
     * Colours the status bar with the given colour resource. Before API 21 the bar keeps its
     * colour.
     */
    public static void setStatusBarColor(Activity activity, int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // Without this flag the window does not draw the bar background itself, and the colour
            // set next would not show.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, colorRes));
        }
    }
}
