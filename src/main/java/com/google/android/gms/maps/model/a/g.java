package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.b.ii;
import com.google.android.gms.b.ik;
import com.google.android.gms.maps.model.LatLng;

/**
 * Each transaction code must match the remote IMarkerDelegate numbering, because a changed code
 * reaches a different remote method.
 */
public final class g extends ii implements e {

  g(IBinder binder) {
    super(binder,"com.google.android.gms.maps.model.internal.IMarkerDelegate");
  }

  @Override
  public final LatLng a() {
    // Code 4 replies with a LatLng read through LatLng.CREATOR.
    Parcel parcel=a(4,j_());
    LatLng ret=ik.a(parcel,LatLng.CREATOR);
    parcel.recycle();
    return ret;
  }

  @Override
  public final void a(com.google.android.gms.a.a_2 obj)
       throws RemoteException {
    Parcel parcel=j_();
    ik.a(parcel,obj);
    // Code 29. Unlike the value-returning calls, no reply parcel is read here.
    b(29,parcel);
  }

  @Override
  public final void a(String s)
       throws RemoteException {
    Parcel parcel=j_();
    parcel.writeString(s);
    b(7,parcel);
  }

  @Override
  public final boolean a(e obj) {
    Parcel parcel=j_();
    ik.a(parcel,obj);
    // Code 16 sends the other marker and reads a boolean from the reply.
    Parcel parcel2=a(16,parcel);
    boolean result=ik.a(parcel2);
    parcel2.recycle();
    return result;
  }

  @Override
  public final void b()
       throws RemoteException {
    b(11,j_());
  }

  @Override
  public final int c() {
    // Code 17 replies with a single int.
    Parcel parcel=a(17,j_());
    int i=parcel.readInt();
    parcel.recycle();
    return i;
  }

  @Override
  public final com.google.android.gms.a.a_2 d() {
    // Code 30. A null binder in the reply gives null.
    Parcel parcel=a(30,j_());
    com.google.android.gms.a.a_2 rc=com.google.android.gms.a.a_2.a_3.a(parcel.readStrongBinder());
    parcel.recycle();
    return rc;
  }
  }
