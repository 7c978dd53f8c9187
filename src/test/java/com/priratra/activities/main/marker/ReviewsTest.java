/*
 * Covers the all-reviews screen, ActivityRatingReviews, and the parts it shares with the details
 * screen. These are: paging through a long list, editing the user's own review in the inline form,
 * loading from a passed partial list or from nothing, StarRatingBinder's star drawing, UiHelper's
 * date text and ReviewsAdapter's rebinding of the edit icon. The server-backed tests seed reviews
 * through many accounts with AppDriver and reach places through MarkerPreviewTest.openPlace and
 * its text helper. The view-only tests inflate layouts in a bare Activity and read which drawable
 * each star was created from.
 */
package com.priratra.activities.main.marker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.priratra.AppDriver;
import com.priratra.R;
import com.priratra.adapter.ReviewsAdapter;
import com.priratra.model.Review;
import com.priratra.utils.helpers.StarRatingBinder;
import com.priratra.utils.system.UiHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReviewsTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.freshApp();
        AppDriver.setLocation(28.6139, 77.2090);
    }

    @Test
    public void allReviewsPageThroughEveryReviewAndEditTheOwn() throws Exception {
        String[] user = AppDriver.logIn("Asha Rao");
        String id = AppDriver.<JSONArray>call("POST", "/public/getparking/28.6139/77.209", new JSONObject(), user[1], user[2]).getJSONObject(2).getString("ParkingId");
        // 23 accounts each add one review. Ratings cycle as n % 5 + 1, so n = 1 gives 2 and n = 4
        // gives 5. Each title is unique, so it can be counted.
        for (int n = 1; n <= 23; n++) {
            String[] reviewer = AppDriver.logIn("Reviewer " + n);
            AppDriver.call("POST", "/public/review/add/" + id, new JSONObject().put("Ratting", n % 5 + 1).put("Title", "Review " + n).put("Comment", "Comment number " + n), reviewer[1], reviewer[2]);
        }
        user = AppDriver.logIn("Asha Rao");
        // The user's own review brings the total to 24.
        AppDriver.call("POST", "/public/review/add/" + id, new JSONObject().put("Ratting", 4).put("Title", "My visit").put("Comment", "Quick entry and exit."), user[1], user[2]);
        ActivityMarkerPreview preview = MarkerPreviewTest.openPlace(AppDriver.openHome().get(), 2);
        AppDriver.passUntil(() -> preview.findViewById(R.id.id_linear_reviews_all).getVisibility() == View.VISIBLE, 15000);
        preview.findViewById(R.id.id_linear_reviews_all).performClick();
        ActivityRatingReviews all = AppDriver.follow(ActivityRatingReviews.class);

        JSONObject summary = AppDriver.call("GET", "/public/parking/avgrate/" + id, null, user[1], user[2]);
        // The screen's average must match String.valueOf of the server's double, so a 3.0 average
        // must show as 3.0.
        assertEquals(String.valueOf(summary.getDouble("Ratting")), MarkerPreviewTest.text(all, R.id.id_text_rating));
        assertEquals("24 Reviews", MarkerPreviewTest.text(all, R.id.id_text_review));

        // the list pages on while a page comes back full (6 passed, then 10, then 8): every review once
        RecyclerView list = all.findViewById(R.id.id_recycler_view);
        // The test waits until Review 1 is among the row texts. Then each of the 23 titles must
        // appear exactly once, which catches a page loaded twice or skipped.
        AppDriver.passUntil(() -> AppDriver.visibleTexts(list).contains("Review 1"), 15000);
        List<String> shown = AppDriver.visibleTexts(list);
        for (int n = 1; n <= 23; n++) assertEquals("Review " + n, 1, Collections.frequency(shown, "Review " + n));
        assertEquals(24, list.getAdapter().getItemCount());
        // The progress bar is hidden once paging has stopped.
        assertEquals(View.GONE, all.findViewById(R.id.id_progress_bar).getVisibility());

        // the own review is in the form, to edit
        assertEquals(View.VISIBLE, all.findViewById(R.id.id_linear_rating).getVisibility());
        assertEquals("My visit", ((EditText) all.findViewById(R.id.id_edit_title)).getText().toString());
        // The form shows the stored 4: the fourth large star is filled and the fifth is empty.
        assertEquals(R.drawable.icon_vd_star, shadowOf(((ImageView) all.findViewById(R.id.id_star_large_four)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.icon_vd_star_unfill, shadowOf(((ImageView) all.findViewById(R.id.id_star_large_five)).getDrawable()).getCreatedFromResId());
        // The second star sets the rating to 2. Submitting replaces the review, so the list still
        // holds 24.
        all.findViewById(R.id.id_star_large_two).performClick();
        ((EditText) all.findViewById(R.id.id_edit_desc)).setText("Barrier was slow today.");
        all.findViewById(R.id.id_button_submit).performClick();
        AppDriver.passUntil(() -> AppDriver.visibleTexts(list).contains("Barrier was slow today."), 15000);
        assertFalse(AppDriver.visibleTexts(list).contains("Quick entry and exit."));
        assertEquals(24, list.getAdapter().getItemCount());
        // With count=1 the server returns the user's own review first, now rated 2 with the new
        // comment.
        JSONObject mine = AppDriver.<JSONArray>call("GET", "/public/review/get/" + id + "?from=0&count=1", null, user[1], user[2]).getJSONObject(0);
        assertEquals(2, mine.getInt("Ratting"));
        assertEquals("Barrier was slow today.", mine.getString("Comment"));
    }

    @Test
    public void aShortListOrNonePassedLoadsEachReviewOnce() throws Exception {
        String[] user = AppDriver.logIn("Asha Rao");
        // The fourth parking gets 16 reviews, all rated 3.
        String id = AppDriver.<JSONArray>call("POST", "/public/getparking/28.6139/77.209", new JSONObject(), user[1], user[2]).getJSONObject(3).getString("ParkingId");
        for (int n = 1; n <= 16; n++) {
            String[] reviewer = AppDriver.logIn("Reviewer " + n);
            AppDriver.call("POST", "/public/review/add/" + id, new JSONObject().put("Ratting", 3).put("Title", "Review " + n).put("Comment", "Comment number " + n), reviewer[1], reviewer[2]);
        }
        user = AppDriver.logIn("Asha Rao");
        // The first three reviews from the server become Review objects, as the details screen
        // would pass them under extra "15".
        JSONArray first = AppDriver.call("GET", "/public/review/get/" + id + "?from=0&count=3", null, user[1], user[2]);
        ArrayList<Review> passed = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            JSONObject r = first.getJSONObject(i);
            passed.add(new Review(r.getString("Name"), r.getString("Title"), r.getString("Comment"), r.getInt("Ratting"), r.getString("Date")));
        }
        // with 3 passed the rest follow them, and with none passed all are asked for: each review once
        for (Intent opened : new Intent[]{new Intent().putExtra("1", id).putParcelableArrayListExtra("15", passed), new Intent().putExtra("1", id)}) {
            // Each Intent carries the place id under "1"; only the first also carries the three
            // reviews.
            RecyclerView list = Robolectric.buildActivity(ActivityRatingReviews.class, opened).setup().get().findViewById(R.id.id_recycler_view);
            AppDriver.passUntil(() -> list.getAdapter().getItemCount() >= 16, 15000);
            // After the count reaches 16, one more second lets any duplicate page arrive before
            // the titles are counted.
            AppDriver.settle(1000);
            List<String> shown = AppDriver.visibleTexts(list);
            for (int n = 1; n <= 16; n++) assertEquals("Review " + n, 1, Collections.frequency(shown, "Review " + n));
            assertEquals(16, list.getAdapter().getItemCount());
        }
    }

    @Test
    public void starRatingFillsWholeStarsAndAHalfForAFraction() {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(activity, R.style.AppTheme));
        View row = inflater.inflate(R.layout.main_activity_marker_rating_reviews_layout, null);
        int[] small = {R.id.id_star_small_one, R.id.id_star_small_two, R.id.id_star_small_three, R.id.id_star_small_four, R.id.id_star_small_five};
        // Each case maps a rating to the expected strip in the notation of stars: 3.5 gives three
        // filled stars, one half and one empty, and 0.5 gives a single half.
        Object[][] cases = {{0.0, "-----"}, {0.5, "h----"}, {3.0, "***--"}, {3.5, "***h-"}, {4.5, "****h"}, {5.0, "*****"}};
        for (Object[] c : cases) {
            // The last argument picks the star set: 1 fills the small stars of the review layout
            // and 0 the white stars of the bookmark row, as the ids read back show.
            StarRatingBinder.setStarRating(activity, row, (Double) c[0], 1);
            assertEquals("rating " + c[0], c[1], stars(row, small));
        }
        View bookmark = inflater.inflate(R.layout.main_activity_marker_bookmarked_recycler, null);
        // 2.5 fills two stars and half of the third.
        StarRatingBinder.setStarRating(activity, bookmark, 2.5, 0);
        assertEquals("**h--", stars(bookmark, new int[]{R.id.id_star_white_one, R.id.id_star_white_two, R.id.id_star_white_three, R.id.id_star_white_four, R.id.id_star_white_five}));
    }

    @Test
    public void aReviewFromAnEarlierDayShowsDayMonthAndYear() {
        UiHelper helper = new UiHelper(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        // On an earlier day, 14:05 is shown as day, short month, a comma, the year and a 12-hour
        // time with PM.
        assertEquals("17 Dec, 2018 02:05 PM", helper.formatDateTime("2018-12-17 14:05:00"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRowBoundAgainShowsTheEditIconOfItsNewReviewOnly() {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        Review own = new Review("Asha", "Mine", "Good", 4, "today");
        own.setOwnReview(true);
        // Only the first review is marked as the user's own.
        RecyclerView.Adapter adapter = new ReviewsAdapter(activity, new ArrayList<>(List.of(own, new Review("Ravi", "Theirs", "Fine", 3, "today"))));
        // The parent is a bare FrameLayout themed with AppTheme, and the view type is 0.
        RecyclerView.ViewHolder row = adapter.createViewHolder(new android.widget.FrameLayout(new ContextThemeWrapper(activity, R.style.AppTheme)), 0);
        // One holder is bound first to the user's own review and then to another's. The edit icon
        // must be set on every bind, because RecyclerView reuses holders for new rows.
        adapter.bindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.id_image_edit).getVisibility());
        adapter.bindViewHolder(row, 1);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.id_image_edit).getVisibility());
    }

    /** The stars as shown: * filled, h half, - empty. */
    private static String stars(View row, int[] ids) {
        StringBuilder shown = new StringBuilder();
        for (int id : ids) {
            // The drawable is identified by the resource it was created from. '?' marks any other
            // image and fails the comparison.
            int drawable = shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
            shown.append(drawable == R.drawable.icon_vd_star ? '*' : drawable == R.drawable.icon_vd_star_half ? 'h' : drawable == R.drawable.icon_vd_star_unfill ? '-' : '?');
        }
        return shown.toString();
    }

    @After
    public void endRequests() throws Exception {
        AppDriver.endRequests();
    }
}
