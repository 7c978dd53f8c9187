// Stand-in for Play services' com.google.android.gms.location.places.GeoDataApi (play-services-places).
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Answers from a small list of named places in New Delhi, India.
 */
public class GeoDataApi {

    private static final String COUNTRY = "IN";
    /**
     * At most this many predictions are given, as the real service does.
     */
    private static final int MAX_PREDICTIONS = 5;

    private static final KnownPlace[] PLACES = {
            new KnownPlace("delhi-india-gate", "India Gate", "Rajpath, India Gate, New Delhi, Delhi 110001", 28.6129, 77.2295),
            new KnownPlace("delhi-red-fort", "Red Fort", "Netaji Subhash Marg, Chandni Chowk, New Delhi, Delhi 110006", 28.6562, 77.2410),
            new KnownPlace("delhi-qutub-minar", "Qutub Minar", "Mehrauli, New Delhi, Delhi 110030", 28.5245, 77.1855),
            new KnownPlace("delhi-lotus-temple", "Lotus Temple", "Lotus Temple Road, Kalkaji, New Delhi, Delhi 110019", 28.5535, 77.2588),
            new KnownPlace("delhi-humayuns-tomb", "Humayun's Tomb", "Mathura Road, Nizamuddin, New Delhi, Delhi 110013", 28.5933, 77.2507),
            new KnownPlace("delhi-connaught-place", "Connaught Place", "Connaught Place, New Delhi, Delhi 110001", 28.6315, 77.2167),
            new KnownPlace("delhi-akshardham", "Akshardham Temple", "Noida Mor, Pandav Nagar, New Delhi, Delhi 110092", 28.6127, 77.2773),
            new KnownPlace("delhi-jama-masjid", "Jama Masjid", "Meena Bazaar, Chandni Chowk, New Delhi, Delhi 110006", 28.6507, 77.2334),
            new KnownPlace("delhi-rashtrapati-bhavan", "Rashtrapati Bhavan", "President's Estate, New Delhi, Delhi 110004", 28.6143, 77.1994),
            new KnownPlace("delhi-igi-airport", "Indira Gandhi International Airport", "Palam, New Delhi, Delhi 110037", 28.5562, 77.1000),
            new KnownPlace("delhi-railway-station", "New Delhi Railway Station", "Ajmeri Gate, Paharganj, New Delhi, Delhi 110055", 28.6430, 77.2193),
            new KnownPlace("delhi-select-citywalk", "Select Citywalk", "Press Enclave Road, Saket, New Delhi, Delhi 110017", 28.5286, 77.2190),
    };

    GeoDataApi() {
    }

    /**
     * Places whose name or address holds the query, ignoring case. The bounds only bias the real
     * service's order, so they are not used here.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                                                                               LatLngBounds bounds, AutocompleteFilter filter) {
        // Neither the client nor the filter's type is read here, while the real service narrows
        // predictions by the type filter.
        List<AutocompletePrediction> predictions = new ArrayList<>();
        String needle = query.trim().toLowerCase(Locale.ROOT);
        // A filter naming any other country gives no predictions, where the real service searches
        // that country.
        if (!needle.isEmpty() && (filter == null || filter.country == null || COUNTRY.equalsIgnoreCase(filter.country))) {
            for (KnownPlace place : PLACES) {
                if (predictions.size() < MAX_PREDICTIONS
                        && (place.name.toLowerCase(Locale.ROOT).contains(needle)
                        || place.address.toLowerCase(Locale.ROOT).contains(needle))) {
                    predictions.add(new Prediction(place, needle));
                }
            }
        }
        // Always a success here; the real call can end with an error status.
        return new PendingResult<>(new AutocompletePredictionBuffer(Status.RESULT_SUCCESS, predictions));
    }

    /**
     * An unknown id fails with CommonStatusCodes.ERROR and an empty buffer.
     */
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> found = new ArrayList<>();
        for (String id : placeIds) {
            for (KnownPlace place : PLACES) {
                if (place.id.equals(id)) {
                    found.add(place);
                }
            }
        }
        Status status = found.size() == placeIds.length ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.ERROR);
        return new PendingResult<>(new PlaceBuffer(status, status.isSuccess() ? found : new ArrayList<Place>()));
    }

    private static final class KnownPlace implements Place {
        final String id;
        final String name;
        final String address;
        final LatLng latLng;

        KnownPlace(String id, String name, String address, double latitude, double longitude) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.latLng = new LatLng(latitude, longitude);
        }

        @Override
        public LatLng getLatLng() {
            return latLng;
        }
    }

    private static final class Prediction implements AutocompletePrediction {
        final KnownPlace place;
        final String needle;

        Prediction(KnownPlace place, String needle) {
            this.place = place;
            this.needle = needle;
        }

        @Override
        public String getPlaceId() {
            return place.id;
        }

        @Override
        public CharSequence getPrimaryText(CharacterStyle matchStyle) {
            return styled(place.name, matchStyle);
        }

        @Override
        public CharSequence getSecondaryText(CharacterStyle matchStyle) {
            return styled(place.address, matchStyle);
        }

        @Override
        public AutocompletePrediction freeze() {
            // The same object comes back, where the real freeze copies the data so it outlives the
            // buffer; here release only empties the buffer's list, so the prediction stays usable.
            return this;
        }

        private CharSequence styled(String text, CharacterStyle matchStyle) {
            SpannableString spannable = new SpannableString(text);
            int start = text.toLowerCase(Locale.ROOT).indexOf(needle);
            if (matchStyle != null && start >= 0) {
                // Only the first match of the whole query is styled, where the real text styles
                // each range the service matched.
                spannable.setSpan(CharacterStyle.wrap(matchStyle), start, start + needle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return spannable;
        }
    }
}
