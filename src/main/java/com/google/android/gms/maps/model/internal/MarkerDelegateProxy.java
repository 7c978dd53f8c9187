/*
 * Forwards every IMarkerDelegate call over a binder. Each method first fills a request parcel.
 * getPosition, equalsRemote, hashCodeRemote and getTag then read exactly one value from the reply
 * and recycle it. setTag, setTitle and showInfoWindow send their request and return without
 * reading any reply.
 */
package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.common.zza;
import com.google.android.gms.internal.common.zzc;
import com.google.android.gms.maps.model.LatLng;

/**
 * Each transaction code must match the remote IMarkerDelegate numbering, because a changed code
 * reaches a different remote method.
 */
public final class MarkerDelegateProxy extends zza implements IMarkerDelegate {

  /**
   * Package-private; MarkerDelegateStub.asInterface creates it when the binder has no local
   * IMarkerDelegate.
   */
  MarkerDelegateProxy(IBinder binder) {
    super(binder,"com.google.android.gms.maps.model.internal.IMarkerDelegate");
  }

  @Override
  public final LatLng getPosition() throws RemoteException {
    // Code 4 replies with a LatLng read through LatLng.CREATOR.
    Parcel parcel=zza(4,zza());
    LatLng ret=zzc.zza(parcel,LatLng.CREATOR);
    parcel.recycle();
    return ret;
  }

  @Override
  public final void setTag(IObjectWrapper tag)
       throws RemoteException {
    Parcel parcel=zza();
    zzc.zza(parcel,tag);
    // Code 29. Unlike the value-returning calls, no reply parcel is read here.
    zzb(29,parcel);
  }

  @Override
  public final void setTitle(String title)
       throws RemoteException {
    Parcel parcel=zza();
    parcel.writeString(title);
    // Code 7, with no reply read; a null title is written as a null string.
    zzb(7,parcel);
  }

  @Override
  public final boolean equalsRemote(IMarkerDelegate other) throws RemoteException {
    Parcel parcel=zza();
    zzc.zza(parcel,other);
    // Code 16 sends the other marker and reads a boolean from the reply.
    Parcel parcel2=zza(16,parcel);
    // The boolean is read before recycle, because a recycled parcel must not be read again.
    boolean result=zzc.zza(parcel2);
    parcel2.recycle();
    return result;
  }

  @Override
  public final void showInfoWindow()
       throws RemoteException {
    // Code 11; nothing is written into the request and no reply is read.
    zzb(11,zza());
  }

  @Override
  public final int hashCodeRemote() throws RemoteException {
    // Code 17 replies with a single int.
    Parcel parcel=zza(17,zza());
    int i=parcel.readInt();
    parcel.recycle();
    return i;
  }

  @Override
  public final IObjectWrapper getTag() throws RemoteException {
    // Code 30. A null binder in the reply gives null.
    Parcel parcel=zza(30,zza());
    IObjectWrapper rc=IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
    parcel.recycle();
    return rc;
  }
  }
