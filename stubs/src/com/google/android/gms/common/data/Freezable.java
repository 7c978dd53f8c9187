// Stand-in for Play services' com.google.android.gms.common.data.Freezable (play-services-base).
package com.google.android.gms.common.data;

/**
 * Lacks isDataValid, which the real interface declares.
 */
public interface Freezable<T> {
    T freeze();
}
