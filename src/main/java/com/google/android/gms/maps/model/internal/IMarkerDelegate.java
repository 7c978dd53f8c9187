/*
 * Marker calls that work across a binder; MarkerDelegateProxy sends each one as a numbered
 * transaction, and MarkerDelegateStub.asInterface returns either a local implementation or that
 * proxy.
 */
package com.google.android.gms.maps.model.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.LatLng;

/**
 * Marker delegate interface.
 */
public interface IMarkerDelegate extends IInterface {
  LatLng getPosition() throws RemoteException;
  void setTag(IObjectWrapper tag)
      throws RemoteException;
  void setTitle(String title)
      throws RemoteException;
  /**
   * Named equalsRemote so it does not override Object.equals; in the proxy the answer comes from
   * the reply to code 16.
   */
  boolean equalsRemote(IMarkerDelegate other) throws RemoteException;
  void showInfoWindow()
      throws RemoteException;
  int hashCodeRemote() throws RemoteException;
  IObjectWrapper getTag() throws RemoteException;
}
