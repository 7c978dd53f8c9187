package com.priratra.activities.main.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.priratra.AppDriver;
import com.priratra.R;
import com.priratra.activities.launch.mod.ActivityLogin;
import com.priratra.activities.launch.slider.MainLauncherActivity;
import com.priratra.activities.main.home.ActivityHome;
import com.priratra.fcm.LaunchPrefs;
import com.priratra.network.VolleyManager;
import com.priratra.services.get.ProfileService;
import com.priratra.utils.MyApplication;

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
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.Scanner;

/** Job 19: the profile screen, its avatar picker, the name and email editors, email verification and logout. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppDriver.freshApp();
        AppDriver.setLocation(28.6139, 77.2090);
    }

    /**
     * Registers a fresh number through the backend's API (register, OTP from the SMS outbox, confirm) and saves the
     * session as the app does after a login; returns {mobile, Uid, T}.
     */
    public static String[] logIn(String password) throws Exception {
        String mob = "9" + String.format("%09d", new Random().nextInt(1_000_000_000));
        String uid = call("POST", "/public/register", new JSONObject().put("CC", 91).put("Mob", mob).put("Pas", password), null).getString("Uid");
        String otp = AppDriver.backend("/outbox/sms?mobile=" + mob).getString("Otp");
        String token = call("POST", "/public/confirmotp/" + otp, new JSONObject(), new String[]{null, uid}).getString("T");
        MyApplication.getSession().saveSession(uid, token, null, 1, 1, null, null, null, 91, mob);
        MyApplication.updateLoginState();
        return new String[]{mob, uid, token};
    }

    /** A call on the backend with a JSON body (or none) and a user's {_, Uid, T} headers (or none); the reply, its status under "status". */
    public static JSONObject call(String method, String path, JSONObject body, String[] user) throws Exception {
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
        int status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(scanner.hasNext() ? scanner.next() : "{}").put("status", status);
        }
    }

    /** Starts the app from its launcher as a user does; logged in, it routes to home. */
    public static ActivityController<ActivityHome> openHome() {
        Application app = RuntimeEnvironment.getApplication();
        new LaunchPrefs(app).setFirstTimeLaunch(false);
        Robolectric.buildActivity(MainLauncherActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Intent[] next = new Intent[1];
        AppDriver.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 15000);
        assertEquals(ActivityHome.class.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(ActivityHome.class, next[0]).setup();
    }

    /** Taps the drawer's item (or header) that shows the given text. */
    public static void tapDrawerItem(Activity home, String name) {
        View item = find(home.findViewById(R.id.activity_home_nav_left), name);
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Opens the profile as the drawer's Profile item does and lets its ProfileService run. */
    private ActivityController<ActivityProfile> openProfile() {
        ActivityController<ActivityProfile> profile = Robolectric.buildActivity(ActivityProfile.class, new Intent(app, ActivityProfile.class)).setup();
        AppDriver.runStartedService(ProfileService.class);
        return profile;
    }

    /** Back on the profile from an editor: it resumes and syncs again. */
    private static void resume(ActivityController<ActivityProfile> profile) {
        profile.pause().resume();
        AppDriver.runStartedService(ProfileService.class);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean emailTitleRed(Activity profile) {
        return ((TextView) profile.findViewById(R.id.id_text_email_title)).getCurrentTextColor() == profile.getResources().getColor(R.color.colorErrorMessage);
    }

    /** The bitmap that Volley's image cache holds for a URL, or null. */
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

    private static Bitmap shown(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @Test
    public void profileShowsTheAccountAndThePickedAvatarShowsThereAndInTheDrawer() throws Exception {
        String[] user = logIn("secret1");
        ActivityController<ActivityHome> home = openHome();
        tapDrawerItem(home.get(), app.getString(R.string.string_activity_name_profile));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityProfile.class.getName(), opened.getComponent().getClassName());
        ActivityProfile profile = openProfile().get();
        assertEquals("+91-" + user[0], text(profile, R.id.id_text_contact));
        assertEquals("", text(profile, R.id.id_text_email));
        assertTrue(emailTitleRed(profile));

        ImageView avatar = profile.findViewById(R.id.id_image);
        String before = "http://api.parkspot.example/Src/Images/avatar/" + MyApplication.getSession().getProfilePic();
        AppDriver.passUntil(() -> shown(avatar) != null && shown(avatar) == cached(before), 15000); // loaded before the user picks another

        profile.findViewById(R.id.id_edit_image).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView grid = picker.findViewById(R.id.id_recycler_view);
        AppDriver.idleUntil(() -> grid.getChildCount() > 1, 15000);
        grid.getChildAt(1).performClick();
        assertFalse(picker.isShowing());
        AppDriver.idleUntil(() -> "Profile Pic Updated".equals(ShadowToast.getTextOfLatestToast()), 15000);
        String picked = MyApplication.getSession().getProfilePic();
        assertEquals(picked, call("GET", "/public/profile", null, user).getString("Dp"));
        // the pick and the screen's own reload fetch the same avatar from two hosts of the backend; either may land last
        AppDriver.passUntil(() -> shown(avatar) != null && (shown(avatar) == cached("https://api.app.example/Src/Images/avatar/" + picked)
                || shown(avatar) == cached("http://api.parkspot.example/Src/Images/avatar/" + picked)), 15000);

        profile.finish();
        home.pause().resume();
        ImageView header = home.get().findViewById(R.id.id_nav_profile_image);
        AppDriver.passUntil(() -> shown(header) != null && shown(header) == cached("http://api.parkspot.example/Src/Images/avatar/" + picked), 15000);
    }

    @Test
    public void nameAndEmailAreEditedAndTheEmailIsVerifiedByTheResentMail() throws Exception {
        String[] user = logIn("secret1");
        ActivityController<ActivityProfile> profile = openProfile();

        profile.get().findViewById(R.id.id_image_edit_name).performClick();
        ActivityName name = AppDriver.follow(ActivityName.class);
        ((EditText) name.findViewById(R.id.id_edit_name)).setText("Asha Rao");
        shadowOf(name).clickMenuItem(R.id.id_menu_save);
        AppDriver.idleUntil(name::isFinishing, 15000);
        assertEquals("Successfully Updated", ShadowToast.getTextOfLatestToast());
        resume(profile);
        assertEquals("Asha Rao", text(profile.get(), R.id.id_text_name));

        String email = "asha" + user[0] + "@example.com";
        profile.get().findViewById(R.id.id_image_edit_email).performClick();
        ActivityEmail editor = AppDriver.follow(ActivityEmail.class);
        assertEquals(View.GONE, editor.findViewById(R.id.id_button_resend).getVisibility());
        ((EditText) editor.findViewById(R.id.id_edit_email)).setText(email);
        shadowOf(editor).clickMenuItem(R.id.id_menu_save);
        AppDriver.idleUntil(editor::isFinishing, 15000);
        assertEquals("Email Successfully Updated", ShadowToast.getTextOfLatestToast());
        resume(profile);
        assertEquals(email, text(profile.get(), R.id.id_text_email));
        assertTrue(emailTitleRed(profile.get()));

        String firstLink = AppDriver.backend("/outbox/mail?email=" + email).getString("Link");
        profile.get().findViewById(R.id.id_image_edit_email).performClick();
        editor = AppDriver.follow(ActivityEmail.class);
        editor.findViewById(R.id.id_button_resend).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.id_button_submit).performClick();
        Dialog sent = ShadowDialog.getLatestDialog();
        AppDriver.idleUntil(() -> "Successfully Sent".equals(((TextView) sent.findViewById(R.id.id_dialog_status)).getText().toString()), 15000);
        String link = AppDriver.backend("/outbox/mail?email=" + email).getString("Link");
        assertFalse(link.equals(firstLink));
        AppDriver.backend(link.substring(System.getProperty("priratra.backend").length()));
        sent.findViewById(R.id.id_button_submit).performClick();
        assertFalse(sent.isShowing());
        editor.finish();
        resume(profile);
        assertFalse(emailTitleRed(profile.get()));
        assertEquals(1, call("GET", "/public/profile", null, user).getInt("IsVerEmail"));
    }

    @Test
    public void editorsRefuseAnEmptyNameAndABadEmailAndAFailedResendOffersARetry() throws Exception {
        String[] user = logIn("secret1");
        ActivityName name = Robolectric.buildActivity(ActivityName.class, new Intent(app, ActivityName.class).putExtra("15", "Asha")).setup().get();
        ((EditText) name.findViewById(R.id.id_edit_name)).setText("");
        shadowOf(name).clickMenuItem(R.id.id_menu_save);
        AppDriver.idleUntil(() -> app.getString(R.string.string_messages_cant_empty).equals(AppDriver.snackbarText(name)), 5000);
        assertFalse(name.isFinishing());

        // a verified email offers no resend
        Intent verified = new Intent(app, ActivityEmail.class).putExtra("15", "a@example.com").putExtra("17", true);
        assertEquals(View.GONE, Robolectric.buildActivity(ActivityEmail.class, verified).setup().get().findViewById(R.id.id_button_resend).getVisibility());

        String email = "asha" + user[0] + "@example.com";
        call("POST", "/public/email/add", new JSONObject().put("Email", email), user);
        ActivityEmail editor = Robolectric.buildActivity(ActivityEmail.class, new Intent(app, ActivityEmail.class)
                .putExtra("15", email).putExtra("17", false)).setup().get();
        ((EditText) editor.findViewById(R.id.id_edit_email)).setText("asha@example");
        shadowOf(editor).clickMenuItem(R.id.id_menu_save);
        assertEquals(app.getString(R.string.string_messages_email_incorrect), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        // verified meanwhile through the mail's link: the server refuses the resend
        AppDriver.backend(AppDriver.backend("/outbox/mail?email=" + email).getString("Link").substring(System.getProperty("priratra.backend").length()));
        editor.findViewById(R.id.id_button_resend).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.id_button_submit).performClick();
        Dialog status = ShadowDialog.getLatestDialog();
        TextView submit = status.findViewById(R.id.id_button_submit);
        AppDriver.idleUntil(() -> "Failed".equals(((TextView) status.findViewById(R.id.id_dialog_status)).getText().toString()), 15000);
        assertEquals("Try Again", submit.getText().toString());
        assertEquals(View.VISIBLE, status.findViewById(R.id.id_button_dismiss).getVisibility());
        submit.performClick();
        assertTrue(status.isShowing());
    }

    @Test
    public void logoutEndsTheSessionAndOpensLogin() throws Exception {
        String[] user = logIn("secret1");
        ActivityProfile profile = openProfile().get();
        for (View button : profile.findViewById(R.id.id_linear_parent).getTouchables()) {
            if (button instanceof TextView && ((TextView) button).getText().toString().equals(profile.getString(R.string.label_main_logout)))
                button.performClick();
        }
        AppDriver.follow(ActivityLogin.class);
        assertTrue(profile.isFinishing());
        assertFalse(MyApplication.isLoggedIn());
        assertNull(MyApplication.getSession().getUidAndToken()[0]);
        assertEquals(401, call("GET", "/public/profile", null, user).getInt("status"));
    }

    @After
    public void endRequests() throws Exception {
        AppDriver.endRequests();
    }
}
