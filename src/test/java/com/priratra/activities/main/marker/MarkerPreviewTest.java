/*
 * Drives the parking details screen, ActivityMarkerPreview, under Robolectric against a backend
 * reached through AppDriver. Each test seeds data with direct API calls made as another account,
 * then logs in as the acting user. It opens home and taps a card through openPlace, then polls
 * with AppDriver's wait helpers before it asserts on views, started intents and server state.
 * Expected values are read back from the same API, so the tests hold for whatever parkings the
 * backend returns at the fixed device location. setUp resets the app and the location before every
 * test.
 */
package com.priratra.activities.main.marker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratra.AppDriver;
import com.priratra.R;
import com.priratra.activities.common.ActivityViewImage;
import com.priratra.activities.main.home.ActivityHome;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MarkerPreviewTest {

    /**
     * Every test starts from a fresh app at the same coordinates, which the getparking calls
     * repeat in their path; the tests rely on the API list and the home card list being in the
     * same order.
     */
    @Before
    public void setUp() throws Exception {
        AppDriver.freshApp();
        AppDriver.setLocation(28.6139, 77.2090);
    }

    @Test
    public void detailsShowTheParkingImagesRatingReviewsRouteAndBookmark() throws Exception {
        // logIn returns an array whose [1] and [2] are passed as credentials to every call. The
        // review comes from another account, so the acting user still has no review and sees the
        // Review button.
        String[] other = AppDriver.logIn("Ravi Kumar");
        // The first parking of the nearby list is the one opened below with openPlace(home, 0).
        JSONObject parking = AppDriver.<JSONArray>call("POST", "/public/getparking/28.6139/77.209", new JSONObject(), other[1], other[2]).getJSONObject(0);
        String id = parking.getString("ParkingId");
        // The key is spelled Ratting as the API expects. One review rated 4 gives an average shown
        // as 4.0 and a count of 1 Reviews.
        AppDriver.call("POST", "/public/review/add/" + id, new JSONObject().put("Ratting", 4).put("Title", "Easy to find").put("Comment", "Right by the main road."), other[1], other[2]);
        String[] user = AppDriver.logIn("Asha Rao");
        ActivityHome home = AppDriver.openHome().get();
        ActivityMarkerPreview preview = openPlace(home, 0);
        // Both the image strip and the review block must be visible before any assertion reads
        // them; passUntil gives up after 15000 ms.
        AppDriver.passUntil(() -> preview.findViewById(R.id.id_linear_parking_image).getVisibility() == View.VISIBLE
                && preview.findViewById(R.id.id_linear_reviews).getVisibility() == View.VISIBLE, 15000);

        assertEquals(parking.getString("Title"), text(preview, R.id.id_text_title));
        assertEquals(parking.getString("Address"), text(preview, R.id.id_text_address));
        assertEquals("4.0", text(preview, R.id.id_text_rating));
        assertEquals("1 Reviews", text(preview, R.id.id_text_review));
        // With a 4.0 average the fourth small star is filled and the fifth is left empty.
        assertEquals(R.drawable.icon_vd_star, shadowOf(((ImageView) preview.findViewById(R.id.id_star_small_four)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.icon_vd_star_unfill, shadowOf(((ImageView) preview.findViewById(R.id.id_star_small_five)).getDrawable()).getCreatedFromResId());
        String reviews = AppDriver.visibleTexts(preview.findViewById(R.id.id_recycler_view_rating)).toString();
        // Each review row shows its title, its comment and an author line ending in " on " before
        // the date, so all three parts are checked.
        assertTrue(reviews, reviews.contains("Easy to find") && reviews.contains("Right by the main road.") && reviews.contains("Ravi Kumar on "));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.id_button_review).getVisibility());
        // The nearby list must include the API's second parking and leave out the place being
        // shown.
        String nearby = AppDriver.visibleTexts(preview.findViewById(R.id.id_recycler_view_more)).toString();
        assertTrue(nearby, nearby.contains(AppDriver.<JSONArray>call("POST", "/public/getparking/28.6139/77.209", new JSONObject(), user[1], user[2]).getJSONObject(1).getString("Title"))
                && !nearby.contains(parking.getString("Title")));

        // the route from the device to the place, as the directions service gives it
        JSONObject leg = AppDriver.<JSONObject>call("GET", "/maps/api/directions/json?origin=28.6139,77.209&destination="
                + parking.getDouble("Latitude") + "," + parking.getDouble("Longitude"), null, null, null)
                .getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0);
        // The screen's duration and distance labels carry the directions leg texts behind fixed
        // prefixes.
        assertEquals("Duration : " + leg.getJSONObject("duration").getString("text"), text(preview, R.id.id_text_duration));
        assertEquals("Distance : " + leg.getJSONObject("distance").getString("text"), text(preview, R.id.id_text_distance));
        // Tapping the image strip starts the route screen: its extra "15" must contain the
        // expected path parameter and extra "10" the place's title.
        preview.findViewById(R.id.id_linear_parking_image).performClick();
        Intent route = shadowOf(preview).getNextStartedActivity();
        assertTrue(route.getStringExtra("15").contains("&path=weight:10%7Ccolor:0xff0000ff%7Cenc:"));
        assertEquals(parking.getString("Title"), route.getStringExtra("10"));

        // the image pager: the place's images, each opening the image view
        JSONArray images = AppDriver.call("GET", "/public/parking/images/" + id, null, user[1], user[2]);
        ViewPager pager = preview.findViewById(R.id.id_view_pager);
        // The pager holds one page more than the place has images.
        assertEquals(images.length() + 1, pager.getAdapter().getCount());
        // Pages are matched by their "15" argument to find the one for the first image, and its
        // image view is tapped to open ActivityViewImage.
        for (Fragment page : preview.getSupportFragmentManager().getFragments())
            if (images.getString(0).equals(page.getArguments().getString("15"))) page.getView().findViewById(R.id.id_image).performClick();
        ActivityViewImage image = AppDriver.follow(ActivityViewImage.class);
        // ActivityViewImage shows the picture as HTML loaded into its WebView, so the loaded data
        // must embed the image URL in an img tag.
        assertTrue(shadowOf((android.webkit.WebView) image.findViewById(R.id.id_web)).getLastLoadData().data.contains("<img src='" + images.getString(0) + "'"));

        // bookmark the place
        preview.findViewById(R.id.id_image_fav).performClick();
        // The snackbar confirms the bookmark, and the server's bookmark list then holds this place
        // first.
        AppDriver.passUntil(() -> preview.getString(R.string.string_message_bookmarked).equals(AppDriver.snackbarText(preview)), 15000);
        JSONArray bookmarks = AppDriver.call("GET", "/public/bookmark/list", null, user[1], user[2]);
        assertEquals(id, bookmarks.getJSONObject(0).getString("ParkingId"));

        // Explore on a nearby row: home shows that place as its selected card
        ((RecyclerView) preview.findViewById(R.id.id_recycler_view_more)).getChildAt(0).performClick();
        // The nearby row opens a dialog. Its positive button sets the preview's result, with the
        // chosen place as a ServiceCenter under extra "13".
        ShadowDialog.getLatestDialog().findViewById(R.id.id_button_pos).performClick();
        Intent explored = shadowOf(preview).getResultIntent();
        // Robolectric does not pass results between activities here, so the result is handed to
        // home by hand, with the preview's own intent as the request.
        shadowOf(home).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), explored);
        LinearLayoutManager cards = (LinearLayoutManager) ((RecyclerView) home.findViewById(R.id.id_recycler_view_horizontal)).getLayoutManager();
        String title = explored.<com.priratra.model.ServiceCenter>getParcelableExtra("13").getTitle();
        // Home must show the explored place as the first visible card, at position 0, with more
        // cards after it.
        AppDriver.passUntil(() -> cards.findFirstVisibleItemPosition() == 0 && cards.getItemCount() > 1
                && title.equals(((TextView) cards.findViewByPosition(0).findViewById(R.id.id_text_title)).getText().toString()), 15000);
    }

    @Test
    public void writesThenEditsOwnReview() throws Exception {
        // The other account rates the second parking 2. After the user adds a 5, the average
        // becomes (2 + 5) / 2 = 3.5 over 2 Reviews.
        String[] other = AppDriver.logIn("Ravi Kumar");
        String id = AppDriver.<JSONArray>call("POST", "/public/getparking/28.6139/77.209", new JSONObject(), other[1], other[2]).getJSONObject(1).getString("ParkingId");
        AppDriver.call("POST", "/public/review/add/" + id, new JSONObject().put("Ratting", 2).put("Title", "Too small").put("Comment", "Hard to turn around."), other[1], other[2]);
        String[] user = AppDriver.logIn("Asha Rao");
        ActivityHome home = AppDriver.openHome().get();
        ActivityMarkerPreview preview = openPlace(home, 1);
        // Waiting for the button keeps the click from landing before the screen has loaded.
        AppDriver.idleUntil(() -> preview.findViewById(R.id.id_button_review).getVisibility() == View.VISIBLE, 15000);
        preview.findViewById(R.id.id_button_review).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Tapping the fifth large star sets a rating of 5.
        dialog.findViewById(R.id.id_star_large_five).performClick();
        ((EditText) dialog.findViewById(R.id.id_edit_title)).setText("Clean and safe");
        ((EditText) dialog.findViewById(R.id.id_edit_desc)).setText("Plenty of space, helpful staff.");
        dialog.findViewById(R.id.id_button_submit).performClick();
        // The dialog closes, and the count goes from 1 to 2 once the new review is stored and the
        // summary reloads.
        AppDriver.idleUntil(() -> !dialog.isShowing() && "2 Reviews".equals(text(preview, R.id.id_text_review)), 15000);
        assertEquals("3.5", text(preview, R.id.id_text_rating));
        // Once the user has a review of their own, the Review button is hidden.
        assertEquals(View.GONE, preview.findViewById(R.id.id_button_review).getVisibility());
        String shown = AppDriver.visibleTexts(preview.findViewById(R.id.id_recycler_view_rating)).toString();
        // The user's own review is listed before the others, as the startsWith check requires.
        assertTrue(shown, shown.startsWith("[Clean and safe, Plenty of space, helpful staff., Asha Rao on ") && shown.contains("Too small"));

        // opened again, the place shows the own review first, editable, and the dialog edits it
        preview.finish();
        // Finishing and reopening loads the screen anew; now the user's own row carries an edit
        // icon.
        ActivityMarkerPreview again = openPlace(home, 1);
        RecyclerView list = again.findViewById(R.id.id_recycler_view_rating);
        AppDriver.idleUntil(() -> list.getChildCount() > 0, 15000);
        // The edit icon on the first row opens the review dialog, filled with the stored title and
        // comment.
        list.getChildAt(0).findViewById(R.id.id_image_edit).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Clean and safe", ((EditText) edit.findViewById(R.id.id_edit_title)).getText().toString());
        assertEquals("Plenty of space, helpful staff.", ((EditText) edit.findViewById(R.id.id_edit_desc)).getText().toString());
        edit.findViewById(R.id.id_star_large_three).performClick();
        ((EditText) edit.findViewById(R.id.id_edit_desc)).setText("Gets crowded in the evening.");
        edit.findViewById(R.id.id_button_submit).performClick();
        // Changing 5 to 3 gives (2 + 3) / 2 = 2.5 while the count stays 2, because the review is
        // replaced rather than added.
        AppDriver.idleUntil(() -> !edit.isShowing() && "2.5".equals(text(again, R.id.id_text_rating)), 15000);
        assertEquals("2 Reviews", text(again, R.id.id_text_review));
        shown = AppDriver.visibleTexts(list).toString();
        assertTrue(shown, shown.contains("Gets crowded in the evening.") && !shown.contains("Plenty of space"));
        assertEquals(2, list.getAdapter().getItemCount());
        // The place id comes from the "13" extra the preview was opened with. The server's first
        // review is the user's own, now rated 3 with the new comment.
        JSONObject mine = AppDriver.<JSONArray>call("GET", "/public/review/get/" + again.getIntent().<com.priratra.model.ServiceCenter>getParcelableExtra("13").getPlaceId() + "?from=0&count=6", null, user[1], user[2]).getJSONObject(0);
        assertEquals(3, mine.getInt("Ratting"));
        assertEquals("Gets crowded in the evening.", mine.getString("Comment"));
    }

    @Test
    public void backWhileTheRatingReloadsOrTheStarTurnsCloses() throws Exception {
        // No review is seeded for this place, so the Review button shows for this user.
        AppDriver.logIn("Asha Rao");
        ActivityMarkerPreview preview = openPlace(AppDriver.openHome().get(), 4);
        AppDriver.idleUntil(() -> preview.findViewById(R.id.id_button_review).getVisibility() == View.VISIBLE, 15000);
        preview.findViewById(R.id.id_button_review).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.id_star_large_four).performClick();
        ((EditText) dialog.findViewById(R.id.id_edit_title)).setText("Quick stop");
        ((EditText) dialog.findViewById(R.id.id_edit_desc)).setText("Found a space at once.");
        dialog.findViewById(R.id.id_button_submit).performClick();
        // the review is stored and the rating reloads; back is pressed at once, before it answers
        org.robolectric.shadows.ShadowLooper main = shadowOf(android.os.Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 15000; dialog.isShowing() && System.currentTimeMillis() < end; )
            if (main.isIdle()) Thread.sleep(5); else main.runOneTask();
        assertFalse(dialog.isShowing());
        // the star is tapped too, and back comes before its turn ends and sends the bookmark change
        preview.findViewById(R.id.id_image_fav).performClick();
        // Back comes right after the star tap, before the bookmark change is sent.
        preview.onBackPressed();
        // One simulated second on the looper, then a settle, lets the pending work run after the
        // back press. The test passes only if the screen is finishing and nothing threw.
        main.idleFor(java.time.Duration.ofSeconds(1));
        AppDriver.settle(1500);
        assertTrue(preview.isFinishing());
    }

    /** Taps the home list's card of the place at that position, which opens its details. */
    static ActivityMarkerPreview openPlace(ActivityHome home, int position) {
        // Shared with ReviewsTest.
        RecyclerView cards = home.findViewById(R.id.id_recycler_view_horizontal);
        // Waits until the adapter has more items than position, so position is a valid index.
        AppDriver.idleUntil(() -> cards.getAdapter().getItemCount() > position, 15000);
        // Scrolling first and settling for 100 ms lets the row be laid out;
        // findViewHolderForAdapterPosition returns null for a position that has not been laid out.
        cards.scrollToPosition(position);
        AppDriver.settle(100);
        cards.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.id_linear_parent).performClick();
        // follow is handed the expected screen class, and its result is the details screen the tap
        // opened.
        return AppDriver.follow(ActivityMarkerPreview.class);
    }

    /**
     * Reads a TextView's current text as a String; ReviewsTest uses it too.
     */
    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @After
    public void endRequests() throws Exception {
        AppDriver.endRequests();
    }
}
