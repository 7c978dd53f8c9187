/*
 * Base for in-process IMarkerDelegate implementations and the entry point that turns an IBinder
 * into an IMarkerDelegate, choosing either a local object or a MarkerDelegateProxy.
 */
package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.common.zzb;

public abstract class MarkerDelegateStub extends zzb implements
    IMarkerDelegate {
  public MarkerDelegateStub() {
    super("com.google.android.gms.maps.model.internal.IMarkerDelegate");
  }

  /**
   * A null binder gives null. A local object under the IMarkerDelegate descriptor is returned
   * directly; any other binder is wrapped in MarkerDelegateProxy.
   */
  public static IMarkerDelegate asInterface(IBinder binder) {
    IMarkerDelegate ret;
    if(binder==null)ret=null;
    else {
     // The descriptor queried here is the same string used by the constructor and by
     // MarkerDelegateProxy; all three must stay identical.
     IInterface iface=binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IMarkerDelegate");
     if(iface instanceof IMarkerDelegate)ret=(IMarkerDelegate)iface;
     else ret=new MarkerDelegateProxy(binder);
    }
    return ret;
  }
  
  @Override public boolean onTransact(int code,Parcel data,Parcel reply,int flags) {
   throw new NoSuchMethodError();
  }
  }
