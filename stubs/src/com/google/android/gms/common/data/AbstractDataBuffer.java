// Stand-in for Play services' com.google.android.gms.common.data.AbstractDataBuffer (play-services-base).
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds its items in a list; once released it is empty.
 */
public abstract class AbstractDataBuffer<T> implements DataBuffer<T> {

    private final List<T> items;

    /**
     * Takes a list, where the real constructor takes a DataHolder.
     */
    protected AbstractDataBuffer(List<T> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public T get(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    @Override
    public void release() {
        items.clear();
    }
}
