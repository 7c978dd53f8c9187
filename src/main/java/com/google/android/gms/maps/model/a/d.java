package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.b.ii;

public final class d extends ii implements b {
  d(IBinder binder) {
    super(binder,"com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
  }
  
  @Override
  public final com.google.android.gms.a.a_2 a(int i)
      {
    Parcel obtain=j_();
    obtain.writeInt(i);
    // Transaction code 1 carries the int. A null binder in the reply yields null.
    Parcel parcel=a(1,obtain);
    com.google.android.gms.a.a_2 rc=com.google.android.gms.a.a_2.a_3.a(parcel.readStrongBinder());
    // The reply is recycled only after its binder has been read.
    parcel.recycle();
    return rc;
  }
  
}
