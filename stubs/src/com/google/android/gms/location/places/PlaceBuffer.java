// Stand-in for Play services' com.google.android.gms.location.places.PlaceBuffer (play-services-places).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

/**
 * The real buffer also offers getAttributions, absent here.
 */
public class PlaceBuffer extends AbstractDataBuffer<Place> implements Result {

    private final Status status;

    PlaceBuffer(Status status, List<Place> places) {
        super(places);
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
