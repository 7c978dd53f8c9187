// Stand-in for Play services' com.google.android.gms.common.data.DataBufferUtils (play-services-base).
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class DataBufferUtils {

    private DataBufferUtils() {
    }

    /**
     * Copies each item out of the buffer, then releases the buffer.
     */
    public static <T, E extends Freezable<T>> ArrayList<T> freezeAndClose(DataBuffer<E> buffer) {
        ArrayList<T> frozen = new ArrayList<>(buffer.getCount());
        try {
            for (E item : buffer) {
                frozen.add(item.freeze());
            }
        } finally {
            buffer.release();
        }
        return frozen;
    }
}
