// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptorFactory (play-services-maps).
package com.google.android.gms.maps.model;

import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate;
import com.google.android.gms.maps.model.internal.BitmapDescriptorFactoryDelegateStub;

/**
 * Calls go to the map's bitmap descriptor factory delegate, made on first use.
 */
public final class BitmapDescriptorFactory {

    private static IBitmapDescriptorFactoryDelegate delegate;

    private BitmapDescriptorFactory() {
    }

    private static IBitmapDescriptorFactoryDelegate delegate() {
        // The library throws if map initialization has not set the delegate; this stub builds a
        // local one on first use instead.
        if (delegate == null) {
            // The map's side: a descriptor of a drawable resource is its resource id.
            delegate = BitmapDescriptorFactoryDelegateStub.asInterface(new BitmapDescriptorFactoryDelegateStub() {
                @Override
                public IObjectWrapper fromResource(int resourceId) {
                    return ObjectWrapper.wrap(resourceId);
                }
            }.asBinder());
        }
        return delegate;
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        try {
            return new BitmapDescriptor(delegate().fromResource(resourceId));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
}
