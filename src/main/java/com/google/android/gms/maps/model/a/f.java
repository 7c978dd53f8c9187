package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.common.zzb;

public abstract class f extends zzb implements
    e {
  public f() {
    super("com.google.android.gms.maps.model.internal.IMarkerDelegate");
  }

  /**
   * A null binder gives null. A local object under the IMarkerDelegate descriptor is returned
   * directly; any other binder is wrapped in proxy g.
   */
  public static e a(IBinder binder) {
    e ret;
    if(binder==null)ret=null;
    else {
     IInterface iface=binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IMarkerDelegate");
     if(iface instanceof e)ret=(e)iface;
     else ret=new g(binder);
    }
    return ret;
  }
  
  @Override public boolean onTransact(int code,Parcel data,Parcel reply,int flags) {
   throw new NoSuchMethodError();
  }
  }
