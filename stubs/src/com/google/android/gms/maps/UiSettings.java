// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings (play-services-maps).
package com.google.android.gms.maps;

/**
 * This map draws no built-in controls, so the settings are only kept.
 */
public final class UiSettings {

    private boolean myLocationButtonEnabled = true;
    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        this.myLocationButtonEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        this.mapToolbarEnabled = enabled;
    }
}
