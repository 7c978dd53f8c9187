package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.b.ij;

public interface a_2 extends IInterface {
  void a() throws RemoteException;
  boolean a(a_2 obj);
  int b();
  abstract class a_3 extends ij implements a_2{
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
