package com.google.android.gms.maps.model.a;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * Binder interface whose one call maps an int to an IObjectWrapper.
 */
public interface b extends IInterface {
  IObjectWrapper a(int i)
      throws RemoteException;
  }
