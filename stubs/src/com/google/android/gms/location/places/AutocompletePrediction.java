// Stand-in for Play services' com.google.android.gms.location.places.AutocompletePrediction (play-services-places).
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

import com.google.android.gms.common.data.Freezable;

/**
 * The real interface also declares getFullText and getPlaceTypes.
 */
public interface AutocompletePrediction extends Freezable<AutocompletePrediction> {
    String getPlaceId();

    /**
     * The place's name, with the matched text in the given style.
     */
    CharSequence getPrimaryText(CharacterStyle matchStyle);

    /**
     * The place's address, with the matched text in the given style.
     */
    CharSequence getSecondaryText(CharacterStyle matchStyle);
}
