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
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.priratra.AppDriver;
import com.priratra.R;
import com.priratra.activities.common.ActivityChangePassword;
import com.priratra.activities.common.ActivityFeedback;
import com.priratra.activities.common.ActivityUtilityWebview;
import com.priratra.activities.launch.slider.MainLauncherActivity;
import com.priratra.activities.main.garage.ActivityMyGarage;
import com.priratra.activities.main.marker.ActivityMoreData;
import com.priratra.activities.main.profile.ActivityProfile;
import com.priratra.fcm.LaunchPrefs;
import com.priratra.network.VolleyManager;
import com.priratra.utils.MyApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.freshApp();
        AppDriver.setLocation(28.6139, 77.2090);
    }

    @Test
    public void drawerShowsTheSessionAndOpensEachScreen() throws Exception {
        String[] user = logIn("Asha Rao");
        ActivityHome home = openHome();
        View nav = openDrawer(home);
        assertEquals("Asha Rao", ((TextView) nav.findViewById(R.id.id_nav_profile_name)).getText().toString());
        assertEquals("+91-" + user[0], ((TextView) nav.findViewById(R.id.id_nav_profile_detail)).getText().toString());
        ImageView avatar = nav.findViewById(R.id.id_nav_profile_image);
        String avatarUrl = "http://api.parkspot.example/Src/Images/avatar/" + user[3];
        AppDriver.passUntil(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap() == cached(avatarUrl), 15000);

        Application app = RuntimeEnvironment.getApplication();
        nav.findViewById(R.id.id_nav_profile).performClick();
        assertEquals(ActivityProfile.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Object[][] screens = {{R.string.string_activity_name_profile, ActivityProfile.class}, {R.string.string_activity_name_garage, ActivityMyGarage.class},
                {R.string.string_activity_name_feedback, ActivityFeedback.class}, {R.string.string_activity_name_change_password, ActivityChangePassword.class}};
        for (Object[] screen : screens) {
            tapItem(home, home.getString((Integer) screen[0]));
            assertEquals(((Class<?>) screen[1]).getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        tapItem(home, home.getString(R.string.string_activity_name_parking_booking));
        tapItem(home, home.getString(R.string.string_activity_name_about));
        WebView about = AppDriver.follow(ActivityUtilityWebview.class).findViewById(R.id.id_webview);
        assertEquals("http://service.example/", shadowOf(about).getLastLoadedUrl());
        tapItem(home, home.getString(R.string.string_activity_name_privacy_policy));
        WebView privacy = AppDriver.follow(ActivityUtilityWebview.class).findViewById(R.id.id_webview);
        assertEquals("http://service.example/privacy-policy.html", shadowOf(privacy).getLastLoadedUrl());
        tapItem(home, home.getString(R.string.string_activity_rate_us));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=" + app.getPackageName()));
        tapItem(home, home.getString(R.string.string_activity_name_bookmarked));
        ShadowActivity.IntentForResult bookmarks = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ActivityMoreData.class.getName(), bookmarks.intent.getComponent().getClassName());
        assertEquals(0, bookmarks.intent.getIntExtra("14", -1));
        assertEquals(9998, bookmarks.requestCode);
    }

    /** Taps the burger and lets the drawer slide open, drawing frames as the screen does; returns the drawer's view. */
    public static View openDrawer(ActivityHome home) {
        home.findViewById(R.id.id_image_burger).performClick();
        View decor = home.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        DrawerLayout drawer = home.findViewById(R.id.id_drawer);
        AppDriver.passUntil(() -> {
            decor.draw(canvas);
            return drawer.isDrawerOpen(GravityCompat.START);
        }, 5000);
        return home.findViewById(R.id.activity_home_nav_left);
    }

    /** Taps the drawer's item of that name. */
    public static void tapItem(ActivityHome home, String name) {
        View item = find(home.findViewById(R.id.activity_home_nav_left), name);
        while (!(item.getParent() instanceof RecyclerView)) item = (View) item.getParent();
        item.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The bitmap that Volley's image cache holds for a URL. */
    private static Bitmap cached(String url) {
        Bitmap[] bitmap = new Bitmap[1];
        VolleyManager.getInstance().getImageLoader().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (isImmediate) bitmap[0] = response.getBitmap();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        return bitmap[0];
    }

    /** A new user registered and confirmed through the backend, then logged in with the password; the session saved as the login screen saves it. Returns {mobile, Uid, T, avatar}. */
    public static String[] logIn(String name) throws Exception {
        String mob = "9" + String.format("%09d", new Random().nextInt(1_000_000_000));
        String uid = ((JSONObject) call("POST", "/public/register", new JSONObject().put("CC", 91).put("Mob", mob).put("Pas", "secret1"), null)).getString("Uid");
        String otp = AppDriver.backend("/outbox/sms?mobile=" + mob).getString("Otp");
        String token = ((JSONObject) call("POST", "/public/confirmotp/" + otp, new JSONObject(), new String[]{null, uid})).getString("T");
        String[] session = {null, uid, token};
        if (name != null) call("POST", "/public/profile/updatename", new JSONObject().put("Name", name), session);
        String avatar = ((JSONArray) call("GET", "/public/avatar/get", null, session)).getString(0);
        call("POST", "/public/avatar/set", new JSONObject().put("Name", avatar), session);
        JSONObject d = ((JSONObject) call("POST", "/public/login", new JSONObject().put("User", mob).put("Pas", "secret1"), null)).getJSONObject("D");
        MyApplication.getSession().saveSession(d.getString("Uid"), d.getString("T"), null, 1, 1, d.optString("Name", null),
                d.optString("Email", null), d.optString("Dp", null), 91, mob);
        return new String[]{mob, d.getString("Uid"), d.getString("T"), avatar};
    }

    /** Starts the app from its launcher as a user does; logged in, it routes to home. */
    public static ActivityHome openHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new LaunchPrefs(app).setFirstTimeLaunch(false);
        Robolectric.buildActivity(MainLauncherActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        return AppDriver.follow(ActivityHome.class);
    }

    /** A call on the backend with a JSON body (or none) and a user's session headers (or none); the JSON reply. */
    public static Object call(String method, String path, JSONObject body, String[] user) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("priratra.backend") + path).openConnection();
        c.setRequestMethod(method);
        if (user != null) c.setRequestProperty("Uid", user[1]);
        if (user != null && user.length > 2) c.setRequestProperty("T", user[2]);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONTokener(s.hasNext() ? s.next() : "{}").nextValue();
        }
    }

    @After
    public void endRequests() throws Exception {
        AppDriver.endRequests();
    }
}
