/*
 * Opens this app's store listing; rateApp is only a second route into openAppStore.
 */
package com.priratra.utils.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class AppRatingHelper {

    /**
     * Opens this app's store page in the store app, or in the browser when no store app is there.
     */
    public static void openAppStore(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        // A null resolution means nothing on the device handles the market scheme. Only the data
        // changes, so the ACTION_VIEW action carries over to the web page.
        if (intent.resolveActivity(activity.getPackageManager()) == null)
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    public static void rateApp(Activity activity) {
        openAppStore(activity);
    }
}
