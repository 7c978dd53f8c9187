// Stand-in for Google Maps' com.google.android.gms.maps.model.PolylineOptions (play-services-maps).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<>();
    private float width = 10f;
    private int color = 0xff000000;
    private float zIndex;
    private boolean geodesic;
    /**
     * The library defaults both caps to a butt cap; this stub uses a bare Cap.
     */
    private Cap startCap = new Cap();
    private Cap endCap = new Cap();

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }

    public PolylineOptions startCap(Cap startCap) {
        this.startCap = startCap;
        return this;
    }

    public PolylineOptions endCap(Cap endCap) {
        this.endCap = endCap;
        return this;
    }
}
