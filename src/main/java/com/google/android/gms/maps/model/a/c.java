package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.common.zzb;

public abstract class c extends zzb implements
    b 
{
  public c() {
    super("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
  }

  /**
   * A null binder gives null. A local object under the bitmap-descriptor factory descriptor is
   * returned directly; anything else is wrapped in proxy d.
   */
  public static b a(IBinder binder) {
    b ret;
    if(binder==null)ret=null;
    else {
     IInterface iface=binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
     if(iface instanceof b)ret=(b)iface;
     else ret=new d(binder);
    }
    return ret;
  }
  
  @Override public boolean onTransact(int code,Parcel data,Parcel reply,int flags) {
   throw new NoSuchMethodError();
  }
  }
