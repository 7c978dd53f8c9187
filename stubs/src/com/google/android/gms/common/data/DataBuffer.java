// Stand-in for Play services' com.google.android.gms.common.data.DataBuffer (play-services-base).
package com.google.android.gms.common.data;

import com.google.android.gms.common.api.Releasable;

/**
 * Declares fewer methods than the real interface, such as close.
 */
public interface DataBuffer<T> extends Iterable<T>, Releasable {
    T get(int position);

    int getCount();
}
