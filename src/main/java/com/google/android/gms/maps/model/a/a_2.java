package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.common.zzb;

public interface a_2 extends IInterface {
  void a() throws RemoteException;
  boolean a(a_2 obj) throws RemoteException;
  int b() throws RemoteException;
  abstract class a_3 extends zzb implements a_2{
    public a_3() {
      super("com.google.android.gms.maps.model.internal.IPolylineDelegate");
    }

    /**
     * A null binder gives null. A local object found under the IPolylineDelegate descriptor is
     * returned as is; any other binder is wrapped in proxy h.
     */
    public static a_2 a(IBinder binder) {
      a_2 ret;
      if(binder==null)ret=null;
      else {
       IInterface iface=binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IPolylineDelegate");
       if(iface instanceof a_2)ret=(a_2)iface;
       else ret=new h(binder);
      }
      return ret;
    }
    
    @Override public boolean onTransact(int code,Parcel data,Parcel reply,int flags) {
     throw new NoSuchMethodError();
    }
    }
    }
