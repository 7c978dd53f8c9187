// Stand-in for Google Maps' com.google.android.gms.maps.model.Cap (play-services-maps).
package com.google.android.gms.maps.model;

public class Cap {
}
