// Stand-in for Play services' com.google.android.gms.location.LocationCallback (play-services-location).
package com.google.android.gms.location;

/**
 * Lacks onLocationAvailability, which the real class has.
 */
public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
