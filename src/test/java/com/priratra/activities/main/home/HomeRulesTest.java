/*
 * Device-free checks of two helpers the home screen uses. RoutePolylineParser turns a directions
 * reply into a list of points and keeps the overview polyline of its first route. TimeFormatter
 * rewrites 24-hour times as 12-hour ones. step wraps an encoded polyline in a step object, and
 * assertPoints compares the points to within 1e-9.
 */
package com.priratra.activities.main.home;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;
import com.priratra.utils.helpers.RoutePolylineParser;
import com.priratra.utils.helpers.TimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** Rules the home screen rests on: reading a directions reply's route, and parking hours in 12-hour time. */
public class HomeRulesTest {

    /** Google's documented example of the encoded polyline format, and its three points. */
    private static final String EXAMPLE = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";
    /**
     * The expected points of EXAMPLE, in order.
     */
    private static final double[][] EXAMPLE_POINTS = {{38.5, -120.2}, {40.7, -120.95}, {43.252, -126.453}};

    /**
     * The first route's only real step is EXAMPLE; its other steps have a null polyline or none,
     * and its second leg has no steps.
     */
    @Test
    public void routePolylinesAreDecodedStepByStep() throws Exception {
        // steps of the first route's legs in order; steps without a polyline, legs without steps are skipped
        JSONObject first = new JSONObject().put("legs", new JSONArray()
                        .put(new JSONObject().put("steps", new JSONArray()
                                .put(step(EXAMPLE)).put(new JSONObject().put("polyline", JSONObject.NULL)).put(new JSONObject())))
                        .put(new JSONObject()))
                .put("overview_polyline", new JSONObject().put("points", "overview1"));
        // An alternative route whose only step holds the leading part of EXAMPLE, which the later
        // assertion shows decodes to its first point alone.
        JSONObject second = new JSONObject().put("legs", new JSONArray().put(new JSONObject().put("steps",
                        new JSONArray().put(step("_p~iF~ps|U")))))
                .put("overview_polyline", new JSONObject().put("points", "overview2"));
        RoutePolylineParser parser = new RoutePolylineParser();
        List<LatLng> points = parser.parseRoutes(new JSONObject().put("routes", new JSONArray().put(first).put(second)));
        // Only the first route is read, and its empty steps and leg add nothing, so the three
        // points come from the single real step.
        assertPoints(points, EXAMPLE_POINTS[0], EXAMPLE_POINTS[1], EXAMPLE_POINTS[2]); // the second route is an alternative
        assertEquals("overview1", parser.getOverviewPolyline());
        // the same parser on a later reply reads that reply alone
        assertPoints(parser.parseRoutes(new JSONObject().put("routes", new JSONArray().put(second))), EXAMPLE_POINTS[0]);
        assertEquals("overview2", parser.getOverviewPolyline());

        // a cut-off polyline ends the parse with the points read so far
        JSONObject cut = new JSONObject().put("steps", new JSONArray().put(step("_p~iF~ps|U_ulL")).put(step(EXAMPLE)));
        // The first step's polyline stops partway into its second point, and the second step,
        // although whole, is never reached.
        points = new RoutePolylineParser().parseRoutes(new JSONObject().put("routes", new JSONArray().put(
                new JSONObject().put("legs", new JSONArray().put(cut)))));
        assertPoints(points, EXAMPLE_POINTS[0]);

        // no routes at all: no points
        assertEquals(0, new RoutePolylineParser().parseRoutes(new JSONObject().put("status", "ZERO_RESULTS")).size());
    }

    @Test
    public void parkingHoursReadInTwelveHourTime() {
        TimeFormatter formatter = new TimeFormatter();
        // Seconds are dropped, noon reads as PM, 18:05 becomes 06:05 PM, and a time without
        // seconds is read as well.
        assertEquals("07:00 AM", formatter.formatTime12Hour("07:00:00"));
        assertEquals("10:30 AM", formatter.formatTime12Hour("10:30:00"));
        assertEquals("12:15 PM", formatter.formatTime12Hour("12:15:00"));
        assertEquals("06:05 PM", formatter.formatTime12Hour("18:05:00"));
        assertEquals("11:59 PM", formatter.formatTime12Hour("23:59:59"));
        assertEquals("09:00 PM", formatter.formatTime12Hour("21:00"));
    }

    private static JSONObject step(String points) throws Exception {
        return new JSONObject().put("polyline", new JSONObject().put("points", points));
    }

    private static void assertPoints(List<LatLng> points, double[]... expected) {
        // The sizes must match before any coordinates are compared.
        assertEquals(expected.length, points.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], points.get(i).latitude, 1e-9);
            assertEquals(expected[i][1], points.get(i).longitude, 1e-9);
        }
    }
}
