// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (play-services-maps).
package com.google.android.gms.maps.model;

import android.os.RemoteException;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.a.e;

/**
 * Every call goes to the map's marker delegate.
 */
public final class Marker {

    private final e delegate;

    public Marker(e delegate) {
        this.delegate = delegate;
    }

    public LatLng getPosition() {
        try {
            return delegate.a();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public void setTitle(String title) {
        try {
            delegate.a(title);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public void showInfoWindow() {
        try {
            delegate.b();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public void setTag(Object tag) {
        try {
            delegate.a(ObjectWrapper.wrap(tag));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public Object getTag() {
        try {
            return ObjectWrapper.unwrap(delegate.d());
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Marker)) {
            return false;
        }
        try {
            return delegate.a(((Marker) other).delegate);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public int hashCode() {
        try {
            return delegate.c();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
}
