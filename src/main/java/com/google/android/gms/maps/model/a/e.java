package com.google.android.gms.maps.model.a;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.LatLng;

/**
 * Marker delegate interface.
 */
public interface e extends IInterface {
  LatLng a() throws RemoteException;
  void a(IObjectWrapper obj)
      throws RemoteException;
  void a(String s)
      throws RemoteException;
  boolean a(e obj) throws RemoteException;
  void b()
      throws RemoteException;
  int c() throws RemoteException;
  IObjectWrapper d() throws RemoteException;
}
