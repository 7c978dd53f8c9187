// Stand-in for Play services' com.google.android.gms.location.LocationSettingsResponse (play-services-location).
package com.google.android.gms.location;

/**
 * The answer of a passed settings check.
 */
public class LocationSettingsResponse {
}
