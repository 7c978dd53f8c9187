package com.google.android.gms.maps.model.a;

import android.os.IInterface;

/**
 * Binder interface whose one call maps an int to a com.google.android.gms.a.a_2.
 */
public interface b extends IInterface {
  com.google.android.gms.a.a_2 a(int i)
      ;
  }
