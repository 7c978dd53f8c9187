/*
 * Checks the home screen's navigation drawer: the session's name, number and avatar in its header,
 * and what each menu item starts. openDrawer taps the burger and keeps drawing the window until
 * the drawer reports open. tapItem then finds an item by its text and clicks the row that holds
 * it. Both helpers are public and static, so other tests can reuse them. Each started activity is
 * read back from the application's or home's record of started intents.
 */
package com.priratra.activities.main.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratra.AppDriver;
import com.priratra.R;
import com.priratra.activities.common.ActivityChangePassword;
import com.priratra.activities.common.ActivityFeedback;
import com.priratra.activities.common.ActivityUtilityWebview;
import com.priratra.activities.main.garage.ActivityMyGarage;
import com.priratra.activities.main.marker.ActivityMoreData;
import com.priratra.activities.main.profile.ActivityProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.freshApp();
        AppDriver.setLocation(28.6139, 77.2090);
    }

    @Test
    public void drawerShowsTheSessionAndOpensEachScreen() throws Exception {
        // logIn returns the user's details; here index 0 is the mobile shown in the header and
        // index 3 is the avatar's file name.
        String[] user = AppDriver.logIn("Asha Rao");
        ActivityHome home = AppDriver.openHome().get();
        View nav = openDrawer(home);
        assertEquals("Asha Rao", ((TextView) nav.findViewById(R.id.id_nav_profile_name)).getText().toString());
        assertEquals("+91-" + user[0], ((TextView) nav.findViewById(R.id.id_nav_profile_detail)).getText().toString());
        ImageView avatar = nav.findViewById(R.id.id_nav_profile_image);
        String avatarUrl = "http://api.parkspot.example/Src/Images/avatar/" + user[3];
        // The avatar must be the very bitmap cached for that URL, compared by identity, which
        // shows the image came through the cache.
        AppDriver.passUntil(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap() == AppDriver.cached(avatarUrl), 15000);

        Application app = RuntimeEnvironment.getApplication();
        // Tapping the header opens the profile screen.
        nav.findViewById(R.id.id_nav_profile).performClick();
        assertEquals(ActivityProfile.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Object[][] screens = {{R.string.string_activity_name_profile, ActivityProfile.class}, {R.string.string_activity_name_garage, ActivityMyGarage.class},
                {R.string.string_activity_name_feedback, ActivityFeedback.class}, {R.string.string_activity_name_change_password, ActivityChangePassword.class}};
        // Each row pairs an item's label resource with the activity it must start.
        for (Object[] screen : screens) {
            tapItem(home, home.getString((Integer) screen[0]));
            assertEquals(((Class<?>) screen[1]).getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        tapItem(home, home.getString(R.string.string_activity_name_parking_booking));
        tapItem(home, home.getString(R.string.string_activity_name_about));
        // About and privacy policy both open the web view screen, each loading its own page.
        WebView about = AppDriver.follow(ActivityUtilityWebview.class).findViewById(R.id.id_webview);
        assertEquals("http://service.example/", shadowOf(about).getLastLoadedUrl());
        tapItem(home, home.getString(R.string.string_activity_name_privacy_policy));
        WebView privacy = AppDriver.follow(ActivityUtilityWebview.class).findViewById(R.id.id_webview);
        assertEquals("http://service.example/privacy-policy.html", shadowOf(privacy).getLastLoadedUrl());
        tapItem(home, home.getString(R.string.string_activity_rate_us));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link must end with the app's own package id; on failure the message shows the
        // whole data string.
        assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=" + app.getPackageName()));
        tapItem(home, home.getString(R.string.string_activity_name_bookmarked));
        ShadowActivity.IntentForResult bookmarks = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ActivityMoreData.class.getName(), bookmarks.intent.getComponent().getClassName());
        assertEquals(0, bookmarks.intent.getIntExtra("14", -1));
        // Bookmarks open for a result with request code 9998 and 0 under "14".
        assertEquals(9998, bookmarks.requestCode);
    }

    /** Taps the burger and lets the drawer slide open, drawing frames as the screen does; returns the drawer's view. */
    public static View openDrawer(ActivityHome home) {
        home.findViewById(R.id.id_image_burger).performClick();
        View decor = home.getWindow().getDecorView();
        // Creates a bitmap the size of the window; the decor must already have a nonzero size,
        // since Bitmap.createBitmap rejects zero.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        DrawerLayout drawer = home.findViewById(R.id.id_drawer);
        AppDriver.passUntil(() -> {
            // Each poll draws the whole window once, letting the slide advance as frames would,
            // until the drawer is open at the start edge.
            decor.draw(canvas);
            return drawer.isDrawerOpen(GravityCompat.START);
        }, 5000);
        return home.findViewById(R.id.activity_home_nav_left);
    }

    /** Taps the drawer's item of that name. */
    public static void tapItem(ActivityHome home, String name) {
        // After finding the text, the loop climbs to the view that is a direct child of the
        // RecyclerView, so the click lands on the row; the text must sit inside such a list.
        View item = AppDriver.find(home.findViewById(R.id.activity_home_nav_left), name);
        while (!(item.getParent() instanceof RecyclerView)) item = (View) item.getParent();
        item.performClick();
    }

    @After
    public void endRequests() throws Exception {
        AppDriver.endRequests();
    }
}
