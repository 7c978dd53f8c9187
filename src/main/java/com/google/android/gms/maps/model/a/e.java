package com.google.android.gms.maps.model.a;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

/**
 * Marker delegate interface. Only some calls declare RemoteException.
 */
public interface e extends IInterface {
  LatLng a();
  void a(com.google.android.gms.a.a_2 obj)
      throws RemoteException;
  void a(String s)
      throws RemoteException;
  boolean a(e obj);
  void b()
      throws RemoteException;
  int c();
  com.google.android.gms.a.a_2 d();
}
