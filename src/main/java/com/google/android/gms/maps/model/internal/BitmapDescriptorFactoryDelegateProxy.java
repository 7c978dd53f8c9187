/*
 * Proxy that BitmapDescriptorFactoryDelegateStub.asInterface returns when a binder has no local
 * implementation. Its one method packs the resource id into a request, reads a strong binder from
 * the reply and wraps it as an IObjectWrapper.
 */
package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.common.zza;

public final class BitmapDescriptorFactoryDelegateProxy extends zza implements IBitmapDescriptorFactoryDelegate {
  /**
   * Package-private, so only code in this package, such as the stub's asInterface, can construct
   * it.
   */
  BitmapDescriptorFactoryDelegateProxy(IBinder binder) {
    super(binder,"com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
  }
  
  @Override
  public final IObjectWrapper fromResource(int resourceId)
      throws RemoteException {
    Parcel obtain=zza();
    obtain.writeInt(resourceId);
    // Transaction code 1 carries the int. A null binder in the reply yields null.
    Parcel parcel=zza(1,obtain);
    IObjectWrapper rc=IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
    // The reply is recycled only after its binder has been read.
    parcel.recycle();
    return rc;
  }
  
}
