// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptorFactory (play-services-maps).
package com.google.android.gms.maps.model;

import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.a.b;
import com.google.android.gms.maps.model.a.c;

/**
 * Calls go to the map's bitmap descriptor factory delegate, made on first use.
 */
public final class BitmapDescriptorFactory {

    private static b delegate;

    private BitmapDescriptorFactory() {
    }

    private static b delegate() {
        if (delegate == null) {
            // The map's side: a descriptor of a drawable resource is its resource id.
            delegate = c.a(new c() {
                @Override
                public IObjectWrapper a(int resourceId) {
                    return ObjectWrapper.wrap(resourceId);
                }
            }.asBinder());
        }
        return delegate;
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        try {
            return new BitmapDescriptor(delegate().a(resourceId));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
}
