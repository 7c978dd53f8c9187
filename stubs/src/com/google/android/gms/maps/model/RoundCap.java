// Stand-in for Google Maps' com.google.android.gms.maps.model.RoundCap (play-services-maps).
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
}
