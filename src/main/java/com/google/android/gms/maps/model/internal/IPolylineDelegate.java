/*
 * Polyline binder interface with a nested Stub that converts an IBinder into it. asInterface
 * returns an in-process implementation when one is registered under the IPolylineDelegate
 * descriptor. Otherwise it returns a PolylineDelegateProxy, which forwards each call as a numbered
 * transaction.
 */
package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.common.zzb;

public interface IPolylineDelegate extends IInterface {
  void remove() throws RemoteException;
  /**
   * equalsRemote and hashCodeRemote leave Object's equals and hashCode untouched; the proxy sends
   * them as codes 15 and 16.
   */
  boolean equalsRemote(IPolylineDelegate other) throws RemoteException;
  int hashCodeRemote() throws RemoteException;
  abstract class Stub extends zzb implements IPolylineDelegate{
    public Stub() {
      super("com.google.android.gms.maps.model.internal.IPolylineDelegate");
    }

    /**
     * A null binder gives null. A local object found under the IPolylineDelegate descriptor is
     * returned as is; any other binder is wrapped in PolylineDelegateProxy.
     */
    public static IPolylineDelegate asInterface(IBinder binder) {
      IPolylineDelegate ret;
      if(binder==null)ret=null;
      else {
       // This string must match the one passed to the Stub constructor and used by
       // PolylineDelegateProxy, or the local lookup and the remote side disagree.
       IInterface iface=binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IPolylineDelegate");
       if(iface instanceof IPolylineDelegate)ret=(IPolylineDelegate)iface;
       else ret=new PolylineDelegateProxy(binder);
      }
      return ret;
    }
    
    @Override public boolean onTransact(int code,Parcel data,Parcel reply,int flags) {
     throw new NoSuchMethodError();
    }
    }
    }
