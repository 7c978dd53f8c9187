/*
 * Builds share text from the session user's name, the given count and a Play Store link made from
 * the activity's package name.
 */
package com.priratra.utils.helpers;

import android.app.Activity;

import com.priratra.utils.MyApplication;

public class ShareMessageBuilder {

    private Activity activity;

    public ShareMessageBuilder(Activity activity) {
        this.activity = activity;
    }

    public String buildAppLink() {
        return "\n" + "For more features and Parking places *Download ParkSpot App* \n\n"
                + "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
    }

    /**
     * count is inserted as given, so "3" yields "<name> found 3 Parking Place Location..."
     * followed by the link text.
     */
    public String buildShareMessage(String count) {
        return MyApplication.getSession().getUserName() + " found " + count +
                " Parking Place Location with ParkSpot and Shared them with you." + buildAppLink();
    }
}
