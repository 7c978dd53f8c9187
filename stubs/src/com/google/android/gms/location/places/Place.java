// Stand-in for Play services' com.google.android.gms.location.places.Place (play-services-places).
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * The real interface also has getId, getName and getAddress.
 */
public interface Place {
    LatLng getLatLng();
}
