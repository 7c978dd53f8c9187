/*
 * Tests the bookmarks list screen, ActivityMoreData, using requests sent through AppDriver.call
 * with user[1] and user[2] from logIn. Most tests fetch the parkings near the fixed location with
 * a POST, then bookmark the first few by index with GET requests before opening the screen. row
 * scrolls to a position and waits briefly so its view holder exists, and title reads a row's title
 * through it. The tests cover listing, removing a bookmark with its star, opening a bookmark on
 * home's map and routing to it, a long list across recreation, a list passed in the intent, and
 * two quick removals.
 */
package com.priratra.activities.main.marker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.priratra.AppDriver;
import com.priratra.R;
import com.priratra.activities.main.home.ActivityHome;
import com.priratra.activities.main.home.DrawerTest;
import com.priratra.model.ServiceCenter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.freshApp();
        AppDriver.setLocation(28.6139, 77.2090);
    }

    @Test
    public void bookmarksAreListedRemovedAndOpenedOnTheMap() throws Exception {
        String[] user = AppDriver.logIn("Asha Rao");
        JSONArray near = AppDriver.call("POST", "/public/getparking/28.6139/77.209", new JSONObject(), user[1], user[2]);
        // Bookmarks are added in the order of the nearby list, which is the order the checks below
        // expect on screen.
        for (int i = 0; i < 3; i++) AppDriver.call("GET", "/public/bookmark/add/" + near.getJSONObject(i).getString("ParkingId"), null, user[1], user[2]);
        ActivityHome home = AppDriver.openHome().get();
        DrawerTest.openDrawer(home);
        DrawerTest.tapItem(home, home.getString(R.string.string_activity_name_bookmarked));
        ActivityMoreData bookmarks = AppDriver.follow(ActivityMoreData.class);
        assertEquals(home.getString(R.string.string_activity_name_bookmarked), bookmarks.getSupportActionBar().getTitle().toString());
        RecyclerView list = bookmarks.findViewById(R.id.id_recycler_view);
        // The list loads asynchronously, so the adapter count is polled for up to 15 seconds.
        AppDriver.passUntil(() -> list.getAdapter().getItemCount() == 3, 15000);
        // Titles are compared by index, so the screen must keep the order in which the bookmarks
        // were added.
        for (int i = 0; i < 3; i++) assertEquals(near.getJSONObject(i).getString("Title"), title(list, i));

        // the star of the second removes it
        row(list, 1).findViewById(R.id.id_image_fav).performClick();
        // After the second bookmark is removed, the former third row must move up to index 1.
        AppDriver.passUntil(() -> list.getAdapter().getItemCount() == 2, 15000);
        assertEquals(near.getJSONObject(2).getString("Title"), title(list, 1));
        // The server's list is read back as well, so the removal is proven beyond the screen. Its
        // second remaining entry must be the third one added.
        JSONArray left = AppDriver.call("GET", "/public/bookmark/list", null, user[1], user[2]);
        assertEquals(2, left.length());
        assertEquals(near.getJSONObject(2).getString("ParkingId"), left.getJSONObject(1).getString("ParkingId"));

        // a row asks to explore the place on the map, and home shows it
        row(list, 1).performClick();
        // The latest dialog is the confirmation that the row click opened.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.onBackPressed(); // the question stays until answered
        assertTrue(confirm.isShowing());
        // Confirming finishes the bookmarks screen with RESULT_OK and the chosen place in its
        // result intent.
        confirm.findViewById(R.id.id_button_pos).performClick();
        assertTrue(bookmarks.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(bookmarks).getResultCode());
        Intent result = shadowOf(bookmarks).getResultIntent();
        // Home receives the result under the bookmarks screen's own starting intent.
        shadowOf(home).receiveResult(bookmarks.getIntent(), Activity.RESULT_OK, result);
        // The expected camera target is read from the result itself, so the check below compares
        // against what was actually sent.
        ServiceCenter place = result.getParcelableExtra("13");
        // A one-element array lets the callback store the map once getMapAsync delivers it.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        RecyclerView cards = home.findViewById(R.id.id_recycler_view_horizontal);
        // The poll below needs the camera target to equal the place's coordinates exactly, more
        // than one card to be loaded, and position 0 to be visible and titled as the third nearby
        // parking.
        LinearLayoutManager shown = (LinearLayoutManager) cards.getLayoutManager();
        // the camera flies to the place, the parkings around it load, and its card is the one shown
        AppDriver.passUntil(() -> map[0] != null && map[0].getCameraPosition().target.latitude == place.getLatitude()
                && map[0].getCameraPosition().target.longitude == place.getLongitude() && cards.getAdapter().getItemCount() > 1
                && shown.findFirstVisibleItemPosition() == 0 && near.optJSONObject(2).optString("Title")
                .equals(((TextView) shown.findViewByPosition(0).findViewById(R.id.id_text_title)).getText().toString()), 15000);
        // the route goes to it: once the route is drawn and cleared, its card shows the duration and distance
        home.findViewById(R.id.id_float_nav).performClick();
        // The clear button is polled for because it shows only once the route has been drawn.
        AppDriver.passUntil(() -> home.findViewById(R.id.id_float_clear).isShown(), 15000);
        home.findViewById(R.id.id_float_clear).performClick();
        // After the route is cleared, the first card must show its values row. Only the duration's
        // prefix is checked, since the value depends on the route.
        AppDriver.passUntil(() -> shown.findViewByPosition(0) != null && shown.findViewByPosition(0).findViewById(R.id.id_linear_values).isShown(), 15000);
        assertTrue(((TextView) shown.findViewByPosition(0).findViewById(R.id.id_text_duration)).getText().toString().startsWith("Duration : "));
    }

    @Test
    public void aLongListShowsEachBookmarkOnceAndKeepsItOnRecreate() throws Exception {
        String[] user = AppDriver.logIn("Asha Rao");
        JSONArray near = AppDriver.call("POST", "/public/getparking/28.6139/77.209", new JSONObject(), user[1], user[2]);
        // Twelve bookmarks are added, so the list must hold rows that begin off screen.
        for (int i = 0; i < 12; i++) AppDriver.call("GET", "/public/bookmark/add/" + near.getJSONObject(i).getString("ParkingId"), null, user[1], user[2]);
        ActivityController<ActivityMoreData> screen = Robolectric.buildActivity(ActivityMoreData.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityMoreData.class).putExtra("14", 0)).setup();
        RecyclerView list = screen.get().findViewById(R.id.id_recycler_view);
        AppDriver.passUntil(() -> list.getAdapter().getItemCount() == 12, 15000);
        // scrolled to the end, the whole list is already there
        title(list, 11);
        // Reaching the end could trigger another load, so a full second is allowed for it. The
        // count must still be 12, meaning no rows were appended twice.
        AppDriver.settle(1000);
        assertEquals(12, list.getAdapter().getItemCount());
        assertEquals(near.getJSONObject(11).getString("Title"), title(list, 11));
        // turned, the screen keeps its list
        RecyclerView again = screen.recreate().get().findViewById(R.id.id_recycler_view);
        // Read at once, without polling, so the recreated screen must already hold its list and
        // not wait for a fresh load.
        assertEquals(12, again.getAdapter().getItemCount());
        assertEquals(near.getJSONObject(11).getString("Title"), title(again, 11));
    }

    @Test
    public void aPassedListShowsNoLoaderAndItsRefreshEnds() {
        // The list is built locally, so no login or request is involved.
        ArrayList<ServiceCenter> list = new ArrayList<>();
        ServiceCenter place = new ServiceCenter("1", "Connaught Place", 28.6315, 77.2167, "Block A", 4.0);
        place.setImageUrl("https://api.parking.example/Src/Images/parking/none.jpg");
        list.add(place);
        ActivityMoreData more = Robolectric.buildActivity(ActivityMoreData.class, new Intent(RuntimeEnvironment.getApplication(),
                ActivityMoreData.class).putExtra("14", 1).putParcelableArrayListExtra("15", list)).setup().get();
        // With the list passed in, the progress bar must already be gone right after setup.
        assertEquals(View.GONE, more.findViewById(R.id.id_progress_bar).getVisibility());
        SwipeRefreshLayout refresh = more.findViewById(R.id.id_swipe_refresh);
        refresh.setRefreshing(true);
        // Refreshing is switched on by hand and onRefresh is called directly. The screen must
        // switch it off again, since a passed list has nothing to fetch.
        more.onRefresh();
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void quickRemovalsEachTakeTheirOwnRow() throws Exception {
        String[] user = AppDriver.logIn("Asha Rao");
        JSONArray near = AppDriver.call("POST", "/public/getparking/28.6139/77.209", new JSONObject(), user[1], user[2]);
        for (int i = 0; i < 3; i++) AppDriver.call("GET", "/public/bookmark/add/" + near.getJSONObject(i).getString("ParkingId"), null, user[1], user[2]);
        // Opened with no intent extras.
        RecyclerView list = Robolectric.buildActivity(ActivityMoreData.class).setup().get().findViewById(R.id.id_recycler_view);
        AppDriver.passUntil(() -> list.getAdapter().getItemCount() == 3, 15000);
        // Both rows are captured before any click, so the second click acts on the view that held
        // index 1 before the first removal. The list must then end with only the third bookmark.
        android.view.View first = row(list, 0), second = row(list, 1);
        first.findViewById(R.id.id_image_fav).performClick();
        second.findViewById(R.id.id_image_fav).performClick();
        AppDriver.passUntil(() -> list.getAdapter().getItemCount() == 1, 15000);
        assertEquals(near.getJSONObject(2).getString("Title"), title(list, 0));
    }

    /** The row at that position, scrolled to as a user scrolls. */
    private static android.view.View row(RecyclerView list, int position) {
        // scrollToPosition lays the row out only on a later pass, so the short settle comes first.
        // Without it, findViewHolderForAdapterPosition can return null.
        list.scrollToPosition(position);
        AppDriver.settle(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.id_text_title)).getText().toString();
    }

    @After
    public void endRequests() throws Exception {
        // Ends requests still running so they cannot reach the next test.
        AppDriver.endRequests();
    }
}
