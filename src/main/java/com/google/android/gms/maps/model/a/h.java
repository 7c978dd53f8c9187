package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.b.ii;
import com.google.android.gms.b.ik;

/**
 * Proxy for IPolylineDelegate. Codes 1, 15 and 16 must match the remote numbering, and each reply
 * is recycled only after it has been read.
 */
public final class h extends ii implements
    a_2 {
  h(IBinder binder) {
    super(binder,"com.google.android.gms.maps.model.internal.IPolylineDelegate");
  }

  @Override
  public final void a()
       throws RemoteException {
    b(1,j_());
  }

  @Override
  public final boolean a(a_2 obj) {
    Parcel parcel=j_();
    ik.a(parcel,obj);
    Parcel parcel2=a(15,parcel);
    boolean result=ik.a(parcel2);
    parcel2.recycle();
    return result;
  }

  @Override
  public final int b() {
    Parcel parcel=a(16,j_());
    int i=parcel.readInt();
    parcel.recycle();
    return i;
  }
  }
