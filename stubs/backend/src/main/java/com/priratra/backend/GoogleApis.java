/*
 * Stand-in for the app's backend (and for the SMS network, the mail server and Google's
 * directions/static-map web APIs): a small local HTTP server for development and tests, not the
 * real service. This file stands in for Google's Directions web API (a route computed from origin
 * and destination, in the reply shape of that API) and Static Maps web API (a placeholder image).
 */
package com.priratra.backend;

import com.priratra.backend.BackendServer.Call;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

final class GoogleApis {

    /** Assumed average driving speed in town. */
    private static final double SPEED_KMH = 25;

    private GoogleApis() {
    }

    /**
     * /maps/api/directions/json?origin=lat,lng&destination=lat,lng: one route of one leg with two
     * steps, first along the origin's latitude to the destination's longitude, then to the
     * destination, as a street grid would lead. Distances by haversine, durations from the speed.
     * The reply carries only what the app reads of that API's reply.
     */
    static JSONObject directions(Call c) {
        double[] from = point(c.query.get("origin")), to = point(c.query.get("destination"));
        // An unreadable origin or destination yields only geocoded_waypoints with no routes key,
        // where Google's Directions API answers with an empty routes array.
        if (from == null || to == null) {
            return new JSONObject().put("geocoded_waypoints", new JSONArray().put(new JSONObject().put("geocoder_status", "NOT_FOUND")));
        }
        double[] corner = {from[0], to[1]};
        JSONArray steps = new JSONArray().put(step(from, corner)).put(step(corner, to));
        double km = Store.km(from[0], from[1], corner[0], corner[1]) + Store.km(corner[0], corner[1], to[0], to[1]);
        JSONObject leg = measured(km).put("steps", steps)
                .put("start_location", new JSONObject().put("lat", from[0]).put("lng", from[1]));
        JSONObject route = new JSONObject().put("legs", new JSONArray().put(leg))
                .put("overview_polyline", new JSONObject().put("points", encode(from, corner, to)));
        // Unlike Google's Directions API, the reply has no top-level status field, and each leg's
        // distance and duration hold only text, without the numeric value in metres or seconds.
        return new JSONObject().put("geocoded_waypoints", new JSONArray().put(new JSONObject().put("geocoder_status", "OK")))
                .put("routes", new JSONArray().put(route));
    }

    /** /maps/api/staticmap?size=WxH...: a placeholder image of the asked size (640 at most a side). */
    static byte[] staticMap(Call c) {
        // A missing size falls back to 340x340, whereas Google's Static Maps API rejects a request
        // without one.
        String[] size = c.query.getOrDefault("size", "340x340").split("x");
        int w = 340, h = 340;
        if (size.length == 2 && size[0].matches("\\d+") && size[1].matches("\\d+")) {
            w = Math.max(1, Math.min(640, Integer.parseInt(size[0])));
            h = Math.max(1, Math.min(640, Integer.parseInt(size[1])));
        }
        return BackendServer.png(c.query.getOrDefault("center", "") + c.query.getOrDefault("path", ""), w, h);
    }

    private static JSONObject step(double[] a, double[] b) {
        return new JSONObject().put("polyline", new JSONObject().put("points", encode(a, b)));
    }

    /** A leg with its "distance" and "duration" as the API writes them, e.g. "5.2 km" / "850 m", "12 mins". */
    private static JSONObject measured(double km) {
        int metres = (int) Math.round(km * 1000), seconds = (int) Math.round(km / SPEED_KMH * 3600);
        String distance = metres < 1000 ? metres + " m" : km < 100 ? String.format(Locale.ROOT, "%.1f km", km) : Math.round(km) + " km";
        int minutes = Math.max(1, Math.round(seconds / 60f)), hours = minutes / 60;
        String duration = hours == 0 ? minutes + (minutes == 1 ? " min" : " mins")
                : hours + (hours == 1 ? " hour" : " hours") + (minutes % 60 == 0 ? "" : " " + minutes % 60 + (minutes % 60 == 1 ? " min" : " mins"));
        return new JSONObject().put("distance", new JSONObject().put("text", distance))
                .put("duration", new JSONObject().put("text", duration));
    }

    /** "lat,lng" as the app writes it with Double.toString, else null. */
    private static double[] point(String s) {
        String[] parts = s == null ? new String[0] : s.split(",");
        try {
            double[] p = {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
            return Math.abs(p[0]) <= 90 && Math.abs(p[1]) <= 180 ? p : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The encoded polyline algorithm: deltas of 1e5-scaled values, zig-zag signed, in 5-bit chunks. */
    static String encode(double[]... points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
