// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps).
package com.google.android.gms.maps.model;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * Holds the map-side object that BitmapDescriptorFactory's delegate made.
 */
public final class BitmapDescriptor {

    private final IObjectWrapper remoteObject;

    public BitmapDescriptor(IObjectWrapper remoteObject) {
        this.remoteObject = remoteObject;
    }

    public final IObjectWrapper zza() {
        return remoteObject;
    }
}
