// Stand-in for Google Maps' com.google.android.gms.maps.model.Polyline (play-services-maps).
package com.google.android.gms.maps.model;

import android.os.RemoteException;

import com.google.android.gms.maps.model.a.a_2;

/**
 * Every call goes to the map's polyline delegate.
 */
public final class Polyline {

    private final a_2 delegate;

    public Polyline(a_2 delegate) {
        this.delegate = delegate;
    }

    public void remove() {
        try {
            delegate.a();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Polyline)) {
            return false;
        }
        try {
            return delegate.a(((Polyline) other).delegate);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public int hashCode() {
        try {
            return delegate.b();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
}
