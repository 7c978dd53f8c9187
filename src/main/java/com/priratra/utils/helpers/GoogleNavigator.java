package com.priratra.utils.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.priratra.utils.system.ToastUtils;

/**
 * The no-argument constructor leaves activity null, so navigateTo needs an instance built with an
 * Activity.
 */
public class GoogleNavigator {
    private Activity activity;

    public GoogleNavigator() {
    }

    public GoogleNavigator(Activity activity) {
        this.activity = activity;
    }

    /**
     * This method will initialize navigation from current location to given destination
     *
     * @param lat destination latitude
     * @param lng destination longitude
     */
    public void navigateTo(double lat, double lng) {
        // Create a Uri from an intent string. Use the result to create an Intent.
        try {
            // avoid=tf asks Maps to avoid tolls and ferries, and m=d selects driving. Coordinates
            // are formatted with Double.toString, for example 12.5,77.25.
            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lng + "&avoid=tf&m=d");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Setting package Google Maps
            mapIntent.setPackage("com.google.android.apps.maps");

            // Verify that the intent will resolve to an activity
            if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(mapIntent);
            } else
                ToastUtils.showToastWithType(activity, "App not Found");
        } catch (ActivityNotFoundException e) {
            // Catches the case where the activity becomes unavailable between the resolve check
            // and the start.
            ToastUtils.showToastWithType(activity, "App not Found");
        }
    }
}
