/*
 * Receiving side of IBitmapDescriptorFactoryDelegate, plus the factory that turns a raw IBinder
 * into that interface. asInterface prefers an in-process implementation registered under the
 * descriptor and otherwise falls back to BitmapDescriptorFactoryDelegateProxy, so callers get the
 * same interface type either way.
 */
package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.common.zzb;

public abstract class BitmapDescriptorFactoryDelegateStub extends zzb implements
    IBitmapDescriptorFactoryDelegate 
{
  public BitmapDescriptorFactoryDelegateStub() {
    // Same descriptor string that asInterface queries and the proxy passes on; the three copies
    // must stay identical.
    super("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
  }

  /**
   * A null binder gives null. A local object under the bitmap-descriptor factory descriptor is
   * returned directly; anything else is wrapped in BitmapDescriptorFactoryDelegateProxy.
   */
  public static IBitmapDescriptorFactoryDelegate asInterface(IBinder binder) {
    IBitmapDescriptorFactoryDelegate ret;
    if(binder==null)ret=null;
    else {
     IInterface iface=binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
     // The instanceof check means a local object of some other type found under this descriptor
     // still gets wrapped in the proxy.
     if(iface instanceof IBitmapDescriptorFactoryDelegate)ret=(IBitmapDescriptorFactoryDelegate)iface;
     else ret=new BitmapDescriptorFactoryDelegateProxy(binder);
    }
    return ret;
  }
  
  @Override public boolean onTransact(int code,Parcel data,Parcel reply,int flags) {
   throw new NoSuchMethodError();
  }
  }
