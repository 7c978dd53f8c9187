/*
 * Declares the single binder call that BitmapDescriptorFactoryDelegateProxy sends as transaction 1
 * and that the stub's asInterface hands out.
 */
package com.google.android.gms.maps.model.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * Binder interface whose one call maps an int to an IObjectWrapper.
 */
public interface IBitmapDescriptorFactoryDelegate extends IInterface {
  IObjectWrapper fromResource(int resourceId)
      throws RemoteException;
  }
