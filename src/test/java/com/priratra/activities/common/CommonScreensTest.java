/*
 * Exercises the change-password, feedback and contact, web-page and store-link screens end to end
 * against the backend replacement. Each test starts from freshApp and a GPS fix and ends with
 * endRequests. Most tests log in through AppDriver and reach a screen from the home drawer or by
 * building it directly. They then type into its fields and check the snackbar or toast text, the
 * backend's login replies and whether the screen finishes. Form-check tests loop over rows of
 * inputs and the expected message, resetting toasts between rows.
 */
package com.priratra.activities.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.priratra.AppDriver;
import com.priratra.R;
import com.priratra.activities.launch.mod.ActivityRegistration;
import com.priratra.activities.launch.slider.MainLauncherActivity;
import com.priratra.activities.main.home.ActivityHome;
import com.priratra.activities.main.home.DrawerTest;
import com.priratra.dialog.AccountDialogController;
import com.priratra.fcm.LaunchPrefs;
import com.priratra.network.VolleyManager;
import com.priratra.utils.MyApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Jobs 20, 21, 22 and 27: change password, feedback / contact us, the web pages, and the store page (rate us, update). */
@RunWith(RobolectricTestRunner.class)
public class CommonScreensTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppDriver.freshApp();
        AppDriver.setLocation(28.6139, 77.2090);
    }

    /**
     * Set by fromDrawer so drawer-based tests can check against the logged-in number; the
     * change-password test keeps its own local copy instead.
     */
    private String[] user;

    /** Logs in, opens home and taps the drawer item of that name; returns home. */
    private ActivityHome fromDrawer(int item) throws Exception {
        // Logs in without a name, so the saved session comes from the OTP confirmation.
        user = AppDriver.logIn(null);
        ActivityHome home = AppDriver.openHome().get();
        DrawerTest.tapItem(home, app.getString(item));
        return home;
    }

    /**
     * setText replaces the field's whole content without key events, and fields that are not
     * retyped keep their earlier text.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Logs in straight against the backend, bypassing the app, and returns the reply's S field so
     * tests can compare the accepted and refused values.
     */
    private static int login(String mob, String password) throws Exception {
        return AppDriver.<JSONObject>call("POST", "/public/login", new JSONObject().put("User", mob).put("Pas", password), null, null).getInt("S");
    }

    @Test
    public void changedPasswordWorksAtTheNextLoginAndAWrongOldOneIsRefusedWithoutLoggingOut() throws Exception {
        String[] user = AppDriver.logIn(null);
        DrawerTest.tapItem(AppDriver.openHome().get(), app.getString(R.string.string_activity_name_change_password));
        // follow fails unless the drawer item started ActivityChangePassword.
        ActivityChangePassword screen = AppDriver.follow(ActivityChangePassword.class);
        type(screen, R.id.id_edit_old_password, "wrong1");
        type(screen, R.id.id_edit_password, "newpass7");
        type(screen, R.id.id_edit_confirm_password, "newpass7");
        screen.findViewById(R.id.id_button_submit).performClick();
        // The wait is on the snackbar text rather than a fixed delay, because the refusal arrives
        // through Volley.
        AppDriver.idleUntil(() -> app.getString(R.string.connection_incorrect_data).equals(AppDriver.snackbarText(screen)), 15000);
        assertFalse(screen.isFinishing());
        assertTrue(MyApplication.isLoggedIn());
        // S is 4 here, the same value the old password gets once the change succeeds, so the
        // backend did not take the new password after the refused attempt.
        assertEquals(4, login(user[0], "newpass7"));

        // Only the old password is retyped; the new and confirm fields still hold newpass7.
        type(screen, R.id.id_edit_old_password, "secret1");
        screen.findViewById(R.id.id_button_submit).performClick();
        AppDriver.idleUntil(screen::isFinishing, 15000);
        assertEquals("Password Changed Successfully", ShadowToast.getTextOfLatestToast());
        // 1 for the new password and 4 for the old one show that the change reached the backend.
        assertEquals(1, login(user[0], "newpass7"));
        assertEquals(4, login(user[0], "secret1"));
    }

    @Test
    public void changePasswordIsSentOverHttps() throws Exception {
        AppDriver.logIn(null);
        ActivityChangePassword screen = Robolectric.buildActivity(ActivityChangePassword.class, new Intent(app, ActivityChangePassword.class)).setup().get();
        List<String> sent = new ArrayList<>();
        // The listener is added after the screen is set up, so only requests finishing from here
        // on are recorded, the password change among them.
        VolleyManager.getInstance().getRequestQueue().addRequestFinishedListener(request -> sent.add(request.getUrl()));
        type(screen, R.id.id_edit_old_password, "secret1");
        type(screen, R.id.id_edit_password, "newpass7");
        type(screen, R.id.id_edit_confirm_password, "newpass7");
        screen.findViewById(R.id.id_button_submit).performClick();
        AppDriver.idleUntil(screen::isFinishing, 15000);
        // The list is the failure message, so a failure shows every URL that was sent.
        assertTrue(sent.toString(), sent.contains("https://api.service.example/public/password/change"));
    }

    @Test
    public void changePasswordFormChecks() throws Exception {
        AppDriver.logIn(null);
        ActivityChangePassword screen = Robolectric.buildActivity(ActivityChangePassword.class, new Intent(app, ActivityChangePassword.class)).setup().get();
        // Each row holds the old, new and confirm passwords plus the expected message: an empty
        // old password, a three-character new one, and a mismatched confirmation.
        String[][] cases = {
                {"", "newpass7", "newpass7", app.getString(R.string.string_messages_cant_empty)},
                {"secret1", "new", "new", app.getString(R.string.string_utility_password_length)},
                {"secret1", "newpass7", "newpass8", app.getString(R.string.string_utility_erorr_doesnot_match)}};
        for (String[] c : cases) {
            // Resetting toasts stops the previous row's toast from satisfying this row.
            ShadowToast.reset();
            type(screen, R.id.id_edit_old_password, c[0]);
            type(screen, R.id.id_edit_password, c[1]);
            type(screen, R.id.id_edit_confirm_password, c[2]);
            screen.findViewById(R.id.id_button_submit).performClick();
            // Settling 300 ms gives validation time to show its message; no network answer is
            // awaited.
            AppDriver.settle(300);
            // The message may appear as either a snackbar or a toast.
            assertTrue(c[3], c[3].equals(AppDriver.snackbarText(screen)) || c[3].equals(ShadowToast.getTextOfLatestToast()));
            // No dialog may be showing after an invalid submit.
            assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        }
        assertFalse(screen.isFinishing());
    }

    @Test
    public void feedbackIsPostedLoggedInFromTheDrawerAndLoggedOutFromRegistration() throws Exception {
        fromDrawer(R.string.string_activity_name_feedback);
        ActivityFeedback report = AppDriver.follow(ActivityFeedback.class);
        assertEquals("Report/Help", report.getSupportActionBar().getTitle());
        // The logged-in user's number is already in the mobile field, so only name, email and
        // message are typed.
        assertEquals(user[0], ((EditText) report.findViewById(R.id.id_mobile)).getText().toString());
        type(report, R.id.id_name, "Asha Rao");
        type(report, R.id.id_email, "asha@example.com");
        type(report, R.id.id_msg, "The gate at Janpath closes early.");
        report.findViewById(R.id.id_button_submit).performClick();
        AppDriver.idleUntil(report::isFinishing, 15000);
        assertEquals("Successfully Posted! We will Contact You soon.", ShadowToast.getTextOfLatestToast());

        // Clearing the session and refreshing the cached flag logs the app out without a new
        // process.
        MyApplication.getSession().clearAll();
        MyApplication.updateLoginState();
        new LaunchPrefs(app).setFirstTimeLaunch(false);
        // Logged out and past first launch, the launcher must route to ActivityRegistration, whose
        // contact button opens the same feedback screen under the contact-us title.
        Robolectric.buildActivity(MainLauncherActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        AppDriver.follow(ActivityRegistration.class).findViewById(R.id.id_button_contact).performClick();
        ActivityFeedback contact = AppDriver.follow(ActivityFeedback.class);
        assertEquals(app.getString(R.string.string_activity_name_contact_us), contact.getSupportActionBar().getTitle());
        type(contact, R.id.id_name, "Ravi");
        // Logged out, the mobile field is empty, so it is typed too.
        type(contact, R.id.id_mobile, "9812345678");
        type(contact, R.id.id_email, "ravi@example.com");
        type(contact, R.id.id_msg, "How do I register?");
        contact.findViewById(R.id.id_button_submit).performClick();
        AppDriver.idleUntil(contact::isFinishing, 15000);
        assertEquals("Successfully Posted! We will Contact You soon.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackFormChecks() {
        ActivityFeedback screen = Robolectric.buildActivity(ActivityFeedback.class, new Intent(app, ActivityFeedback.class)).setup().get();
        // Columns are name, mobile, email, message and expected message. The mobile rows try a
        // leading 0, nine digits and a leading 6. The null row is a malformed email, which is
        // flagged by selecting the email field instead of showing a message.
        String[][] cases = {
                {"", "9812345678", "ravi@example.com", "Hello", app.getString(R.string.string_messages_cant_empty)},
                {"Ravi", "0812345678", "ravi@example.com", "Hello", app.getString(R.string.string_error_mesage_without_zero)},
                {"Ravi", "981234567", "ravi@example.com", "Hello", app.getString(R.string.string_message_error_number_length)},
                {"Ravi", "6812345678", "ravi@example.com", "Hello", app.getString(R.string.string_message_number_should_be)},
                {"Ravi", "9812345678", "ravi@example", "Hello", null},
                {"Ravi", "9812345678", "ravi@example.com", "", app.getString(R.string.string_messages_cant_empty)}};
        for (String[] c : cases) {
            ShadowToast.reset();
            type(screen, R.id.id_name, c[0]);
            type(screen, R.id.id_mobile, c[1]);
            type(screen, R.id.id_email, c[2]);
            type(screen, R.id.id_msg, c[3]);
            screen.findViewById(R.id.id_button_submit).performClick();
            AppDriver.settle(300);
            if (c[4] != null)
                assertTrue(c[4], c[4].equals(AppDriver.snackbarText(screen)) || c[4].equals(ShadowToast.getTextOfLatestToast()));
            else
                assertTrue(screen.findViewById(R.id.id_email).isSelected());
            assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        }
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aboutAndPrivacyPolicyLoadTheirOwnPages() throws Exception {
        ActivityHome home = fromDrawer(R.string.string_activity_name_about);
        ActivityUtilityWebview about = AppDriver.follow(ActivityUtilityWebview.class);
        WebView page = about.findViewById(R.id.id_webview);
        // Robolectric's shadow records the last URL the WebView was asked to load; no network is
        // involved.
        assertEquals("http://service.example/", shadowOf(page).getLastLoadedUrl());
        // Calling the chrome client with progress 100 is what makes the screen take its title, as
        // the next assertion checks.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(app.getString(R.string.app_name), about.getTitle());

        // Home is still the activity built earlier, so its drawer is tapped again for the second
        // page.
        DrawerTest.tapItem(home, app.getString(R.string.string_activity_name_privacy_policy));
        ActivityUtilityWebview privacy = AppDriver.follow(ActivityUtilityWebview.class);
        page = privacy.findViewById(R.id.id_webview);
        assertEquals("http://service.example/privacy-policy.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(app.getString(R.string.string_activity_name_privacy_policy), privacy.getTitle());

        // the site's own links stay in the page, others open outside
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://service.example/terms.html"));
        // True means the WebView does not load the link itself; the screen starts an ACTION_VIEW
        // intent for it instead, which is read next.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://maps.example/place"));
        Intent external = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://maps.example/place", external.getDataString());
    }

    @Test
    public void rateUsAndTheUpdateDialogOpenTheStorePage() throws Exception {
        ActivityHome home = fromDrawer(R.string.string_activity_rate_us);
        // With no resolve info, the market intent has no handler, so the web store URL is
        // expected, matching the choice in AppRatingHelper.openAppStore.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.priratra", store.getDataString());

        // with a store app on the device, the page opens in it
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new android.content.pm.ActivityInfo();
        storeApp.activityInfo.packageName = "com.android.vending";
        storeApp.activityInfo.name = "Store";
        // Registering a handler for exactly the market intent makes resolveActivity find one, so
        // later store links keep the market URL.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.priratra")), storeApp);
        // Level 1 shows a dismiss button; submit opens the store and leaves the dialog up.
        new AccountDialogController(home).showUpdateDialog(1);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, update.findViewById(R.id.id_button_dismiss).getVisibility());
        update.findViewById(R.id.id_button_submit).performClick();
        assertEquals("market://details?id=com.priratra", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(update.isShowing());

        // the mandatory update can be neither dismissed nor cancelled
        new AccountDialogController(home).showUpdateDialog(2);
        // getLatestDialog now returns this second dialog; the first one is not checked again.
        update = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, update.findViewById(R.id.id_button_dismiss).getVisibility());
        update.onBackPressed();
        assertTrue(update.isShowing());
    }

    @After
    public void endRequests() throws Exception {
        // Runs after every test, pass or fail, so a reply still under way cannot reach the next
        // test's app.
        AppDriver.endRequests();
    }
}
