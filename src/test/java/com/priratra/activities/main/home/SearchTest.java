/*
 * Drives the home screen's search under Robolectric, with each test starting from a fresh app at
 * one fixed device location and ending whatever requests it left running. The main test opens the
 * search screen from home, types a query, waits for the first row of a result list, taps it, and
 * then hands the search screen's result code and intent back to home with receiveResult. It then
 * checks home's first card and the map camera. A second test presses back while the search
 * screen's handler still holds a pending message.
 */
package com.priratra.activities.main.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.priratra.AppDriver;
import com.priratra.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Search from home: a place from Places autocomplete, or a parking from the parking search, shown on home. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.freshApp();
        // Set before any screen opens, so every result list, card order and camera position
        // asserted below comes from the same known position.
        AppDriver.setLocation(28.6139, 77.2090); // New Delhi
    }

    @Test
    public void searchPlaceOrParkingAndShowItOnHome() throws Exception {
        AppDriver.logIn(null);
        ActivityHome home = HomeTest.openHome();

        // a place: home then shows the parkings around it, nearest first
        pick(home, "India", R.id.id_recycler_view_places, "India Gate", "Rajpath, India Gate, New Delhi, Delhi 110001");
        // Home's cards load asynchronously, so the first card's title is polled for up to ten
        // seconds instead of being read once.
        AppDriver.passUntil(() -> "India Gate Lawns Parking".equals(HomeTest.text(
                HomeTest.card(home, R.id.id_recycler_view, 0), R.id.id_text_title)), 10000);
        // The nearest parking's coordinates are expected here, not the picked place's, because
        // home's camera ends on that card.
        assertCamera(home, 28.6129, 77.2295);

        // a parking: home moves to it and lists it first
        pick(home, "khan market", R.id.id_recycler_view_parking, "Khan Market Parking", "Khan Market, Rabindra Nagar, New Delhi 110003");
        AppDriver.passUntil(() -> "Khan Market Parking".equals(HomeTest.text(
                HomeTest.card(home, R.id.id_recycler_view, 0), R.id.id_text_title)), 10000);
        assertCamera(home, 28.6001, 77.2270);
    }

    @Test
    public void backWhileThePlacesFoundWaitToBeShown() throws Exception {
        // Built on its own, without home, so no result goes anywhere; only how the screen leaves
        // is checked.
        ActivitySearch search = org.robolectric.Robolectric.buildActivity(ActivitySearch.class).setup().get();
        ((EditText) search.findViewById(R.id.id_edit_search)).setText("India");
        // The main looper is run one task at a time until the handler queues a message with what
        // 0. When the looper is idle, the loop sleeps 20 ms so background work can post. After ten
        // seconds the loop gives up, and the test goes on anyway.
        org.robolectric.shadows.ShadowLooper main = shadowOf(android.os.Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (!search.handler.hasMessages(0) && System.currentTimeMillis() < end)
            if (main.isIdle()) Thread.sleep(20); else main.runOneTask();
        // Back is pressed while that message is still queued. idle() then runs it, so the
        // assertion shows the late message does not stop the screen from finishing.
        search.onBackPressed();
        main.idle();
        assertEquals(true, search.isFinishing());
    }

    private static void assertCamera(ActivityHome home, double latitude, double longitude) {
        LatLng target = HomeTest.map(home).getCameraPosition().target;
        // A tolerance of 1e-9 degrees means the camera must sit on the coordinates almost exactly,
        // not just nearby.
        assertEquals(latitude, target.latitude, 1e-9);
        assertEquals(longitude, target.longitude, 1e-9);
    }

    /** Opens search from home's title, types, picks the first result of a list and hands the result back to home. */
    private void pick(ActivityHome home, String typed, int list, String title, String subtitle) {
        home.findViewById(R.id.id_place_picker).performClick();
        // Peeked before follow, so the original request intent is still at hand when the result is
        // passed back at the end.
        ShadowActivity.IntentForResult request = shadowOf(home).peekNextStartedActivityForResult();
        ActivitySearch search = AppDriver.follow(ActivitySearch.class);
        ((EditText) search.findViewById(R.id.id_edit_search)).setText(typed);
        RecyclerView results = search.findViewById(list);
        // Waits until at least one row is laid out, because getChildAt(0) is null before that.
        AppDriver.passUntil(() -> results.getChildCount() > 0, 10000);
        assertEquals(title, HomeTest.text(results.getChildAt(0), R.id.id_text_title));
        assertEquals(subtitle, HomeTest.text(results.getChildAt(0), R.id.id_text_sub_title));
        results.getChildAt(0).performClick();
        assertEquals(true, search.isFinishing());
        // Gives home the search screen's result under the original request, as the system would on
        // finish.
        shadowOf(home).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    @After
    public void endRequests() throws Exception {
        // Ends pending requests so none of them reaches the next test's fresh app.
        AppDriver.endRequests();
    }
}
