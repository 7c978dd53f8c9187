/*
 * Reads a directions JSON reply into map points. parseRoutes walks the first route's legs and
 * steps, decodes each step's encoded polyline into one shared list, and keeps that route's
 * overview string in a buffer that getOverviewPolyline returns. The buffer is reset at the start
 * of each parse, so it reflects only the latest call.
 */
package com.priratra.utils.helpers;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoutePolylineParser {

    /**
     * The overview string of the first route of the latest parsed reply.
     */
    private StringBuilder polylineBuffer = new StringBuilder();

    /**
     * Decodes one encoded polyline and appends its points. lat and lng start at zero on every
     * call, so each string is decoded independently of earlier steps.
     */
    private void decodePolyline(String encoded, ArrayList<LatLng> points) {

        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Each character minus 63 gives a 5-bit chunk, least significant first; bit 0x20
                // marks that more chunks follow.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit holds the sign: 'A' (65) gives 2, hence +1, while '@' (64) gives 1,
            // hence ~0 = -1.
            int dLat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dLat;
            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dLng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dLng;
            // Accumulated values are in units of 1E-5 degrees, so a running total of 1 becomes
            // 0.00001.
            points.add(new LatLng(((double) lat / 1E5), ((double) lng / 1E5)));
        }
    }

    /**
     * False for a null object, a missing key, or a key mapped to JSON null.
     */
    private boolean hasValue(JSONObject object, String key) {
        return (object != null) && (object.has(key)) && (!object.isNull(key));
    }

    public String getOverviewPolyline() {
        return polylineBuffer.toString();
    }

    /**
     * Step polylines of the first route's legs go into one list in document order, and entries
     * with missing or null keys are skipped; further routes are alternatives and are not read. Any
     * exception, including a truncated polyline string, stops parsing and returns the points
     * decoded so far.
     */
    public ArrayList<LatLng> parseRoutes(JSONObject objRoutes) {
        ArrayList<LatLng> points = new ArrayList<>();
        polylineBuffer.setLength(0);
        try {
            JSONArray routes = objRoutes.getJSONArray("routes");
            for (int i = 0; i < Math.min(routes.length(), 1); i++) {
                JSONObject route = routes.getJSONObject(i);
                if (hasValue(route, "legs")) {
                    JSONArray legs = route.getJSONArray("legs");
                    for (int j = 0; j < legs.length(); j++) {
                        if (hasValue(legs.getJSONObject(j), "steps")) {
                            JSONArray steps = ((JSONObject) legs.get(j)).getJSONArray("steps");
                            for (int k = 0; k < steps.length(); k++) {
                                JSONObject step = steps.getJSONObject(k);
                                if (hasValue(step, "polyline")) {
                                    JSONObject polyline = step.getJSONObject("polyline");
                                    if (hasValue(polyline, "points")) {
                                        decodePolyline((String) polyline.get("points"), points);
                                    }
                                }
                            }
                        }
                    }
                }

                // Read after the steps, so an exception while decoding steps leaves the buffer
                // empty.
                if (hasValue(route, "overview_polyline")) {
                    JSONObject polyline = route.getJSONObject("overview_polyline");
                    if (hasValue(polyline, "points")) {
                        polylineBuffer.append(polyline.getString("points"));
                    }
                }
            }
        } catch (Exception e) {
        }
        return points;
    }
}
