/*
 * Client-side forwarding of IPolylineDelegate. remove sends code 1 with nothing written and reads
 * no reply. equalsRemote and hashCodeRemote send codes 15 and 16 and read back a boolean and an
 * int.
 */
package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.common.zza;
import com.google.android.gms.internal.common.zzc;

/**
 * Proxy for IPolylineDelegate. Codes 1, 15 and 16 must match the remote numbering, and each reply
 * is recycled only after it has been read.
 */
public final class PolylineDelegateProxy extends zza implements
    IPolylineDelegate {
  /**
   * Package-private; IPolylineDelegate.Stub.asInterface creates it for binders without a local
   * polyline implementation.
   */
  PolylineDelegateProxy(IBinder binder) {
    super(binder,"com.google.android.gms.maps.model.internal.IPolylineDelegate");
  }

  @Override
  public final void remove()
       throws RemoteException {
    zzb(1,zza());
  }

  @Override
  public final boolean equalsRemote(IPolylineDelegate other) throws RemoteException {
    Parcel parcel=zza();
    zzc.zza(parcel,other);
    Parcel parcel2=zza(15,parcel);
    boolean result=zzc.zza(parcel2);
    parcel2.recycle();
    return result;
  }

  @Override
  public final int hashCodeRemote() throws RemoteException {
    Parcel parcel=zza(16,zza());
    int i=parcel.readInt();
    parcel.recycle();
    return i;
  }
  }
