/*
 * Exercises the registration screen and its country code picker. Each test starts from a fresh app
 * with a fixed location and the first-time flag cleared, so the launcher routes straight to
 * registration. openRegistration goes through the launcher, fill writes only the number and
 * password fields, and register fills them, submits and follows the verification screen. Checks
 * read toasts, snackbar text, view visibility and the backend's SMS outbox. The country list
 * stored through CountryDao by the first picker is what a later picker in the same test reads.
 */
package com.priratra.activities.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratra.AppDriver;
import com.priratra.R;
import com.priratra.activities.common.ActivityFeedback;
import com.priratra.activities.common.ActivityUtilityWebview;
import com.priratra.activities.launch.mod.ActivityRegistration;
import com.priratra.activities.launch.mod.ActivityVerification;
import com.priratra.activities.launch.slider.MainLauncherActivity;
import com.priratra.database.CountryDao;
import com.priratra.fcm.LaunchPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Jobs 4 and 5: registration with its form checks and links, and the country code picker. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Application from freshApp, used for strings, shadows and the country store.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppDriver.freshApp();
        AppDriver.setLocation(28.6139, 77.2090);
        // Without this the launcher would route to the slider, and openRegistration would find no
        // registration start.
        new LaunchPrefs(app).setFirstTimeLaunch(false);
    }

    @Test
    public void registeringOpensVerificationInModeTwoAndLinksOpenTheirScreens() throws Exception {
        ActivityRegistration registration = openRegistration();
        String mobile = AppDriver.newMobile();
        ActivityVerification verification = register(registration, mobile, "secret1");
        // The registration path sets extra "14" to 2, with code 91 in "17" and the number in "18".
        // Here the password field is hidden, unlike on the shared-user link path.
        assertEquals(2, verification.getIntent().getIntExtra("14", -1));
        assertEquals(91, verification.getIntent().getIntExtra("17", -1));
        assertEquals(mobile, verification.getIntent().getStringExtra("18"));
        assertEquals(View.GONE, verification.findViewById(R.id.id_password_layout).getVisibility());
        assertTrue(AppDriver.backend("/outbox/sms?mobile=" + mobile).has("Otp"));

        // The registration screen is still usable after verification starts, so its links are
        // tapped on the same instance.
        registration.findViewById(R.id.id_privacy_policy).performClick();
        ActivityUtilityWebview page = AppDriver.follow(ActivityUtilityWebview.class);
        // The web view's last loaded URL shows which page the privacy link opened.
        assertEquals("http://service.example/privacy-policy.html", shadowOf((WebView) page.findViewById(R.id.id_webview)).getLastLoadedUrl());

        registration.findViewById(R.id.id_button_contact).performClick();
        ActivityFeedback contact = AppDriver.follow(ActivityFeedback.class);
        assertEquals(app.getString(R.string.string_activity_name_contact_us), contact.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void formChecksStopBadInputAndServerRefusalIsShown() throws Exception {
        ActivityRegistration registration = openRegistration();
        // Each row holds a number, a password, where the message appears, and the expected text.
        // Rows one to four fail on the number and rows five and six on the password. For example,
        // 6123456789 has ten digits and no leading zero yet still gets the number-should-be
        // message.
        String[][] cases = {
                {"", "secret1", "snackbar", app.getString(R.string.string_messages_cant_empty)},
                {"0987654321", "secret1", "toast", app.getString(R.string.string_error_mesage_without_zero)},
                {"98765", "secret1", "toast", app.getString(R.string.string_message_error_number_length)},
                {"6123456789", "secret1", "toast", app.getString(R.string.string_message_number_should_be)},
                {"9876543210", "", "snackbar", app.getString(R.string.string_messages_cant_empty)},
                {"9876543210", "abcd", "toast", app.getString(R.string.string_utility_password_length)}};
        for (String[] c : cases) {
            // Resetting means the toast read below can only come from this click.
            ShadowToast.reset();
            fill(registration, c[0], c[1]);
            registration.findViewById(R.id.id_button_submit).performClick();
            AppDriver.settle(100);
            // The number and password are joined as the failure message so a failing row names
            // itself.
            assertEquals(c[0] + "/" + c[1], c[3], c[2].equals("toast") ? ShadowToast.getTextOfLatestToast() : AppDriver.snackbarText(registration));
            // the contact row is marked while the number is what fails
            assertEquals(c[1].equals("secret1"), registration.findViewById(R.id.id_linear_contact).isSelected());
            // No case starts another screen.
            assertNull(shadowOf(app).getNextStartedActivity());
        }

        // a number already registered and verified is refused with the server's message
        String mobile = AppDriver.newMobile();
        // signUp with true makes the number a verified account, so this submit passes the form
        // checks and reaches the server.
        AppDriver.signUp(mobile, true);
        fill(registration, mobile, "secret1");
        registration.findViewById(R.id.id_button_submit).performClick();
        // Here the message comes from the server's answer, so the wait allows up to ten seconds.
        AppDriver.idleUntil(() -> "User already exists".equals(AppDriver.snackbarText(registration)), 10000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void countryPickerListsCountriesWithFlagsCachesThemAndSetsCodeAndLength() throws Exception {
        ActivityRegistration registration = openRegistration();
        registration.findViewById(R.id.id_linear_country_code).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView list = dialog.findViewById(R.id.id_dialog_recycler);
        AppDriver.idleUntil(() -> list.getChildCount() > 0, 10000);
        // The list has loaded once rows exist, and by then the progress bar is gone.
        assertEquals(View.GONE, dialog.findViewById(R.id.id_progress_bar).getVisibility());
        assertEquals(6, list.getAdapter().getItemCount());
        // The same six entries are stored through CountryDao, which the second screen below relies
        // on.
        assertEquals(6, new CountryDao(app).loadCountries(new ArrayList<>()).size());
        View india = list.getChildAt(0);
        // Each row shows the name with its letters in brackets, and the dialing code with a plus
        // sign.
        assertEquals("India (IN)", ((TextView) india.findViewById(R.id.id_dialog_recycler_name)).getText().toString());
        assertEquals("+91", ((TextView) india.findViewById(R.id.id_dialog_recycler_code)).getText().toString());
        ImageView flag = india.findViewById(R.id.id_dialog_recycler_icon);
        // Each flag shows this placeholder until its image arrives. Comparing pixels with sameAs
        // detects the swap.
        Bitmap placeholder = ((BitmapDrawable) app.getDrawable(R.drawable.placeholder_image_light)).getBitmap();
        // the image loader hands its answers over in batches after a short delay
        AppDriver.passUntil(() -> !((BitmapDrawable) flag.getDrawable()).getBitmap().sameAs(placeholder), 10000);

        ((EditText) dialog.findViewById(R.id.id_edit_country)).setText("United K");
        AppDriver.settle(50);
        // Typing filters the list, and "United K" leaves one entry.
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        assertFalse(dialog.isShowing());
        // Picking that row closes the dialog and puts +44 on the registration screen.
        assertEquals("+44", ((TextView) registration.findViewById(R.id.id_country_code)).getText().toString());
        EditText number = registration.findViewById(R.id.id_number);
        number.setText("7911123456789012345678");
        // The field keeps 20 of the 22 digits typed, so choosing the country also set the field's
        // length limit.
        assertEquals(20, number.length());

        // a second screen's picker reads the stored list at once
        ActivityRegistration again = Robolectric.buildActivity(ActivityRegistration.class).setup().get();
        again.findViewById(R.id.id_linear_country_code).performClick();
        Dialog cached = ShadowDialog.getLatestDialog();
        // The list layout is already visible with six entries, with no wait for loading.
        assertEquals(View.VISIBLE, cached.findViewById(R.id.id_linear).getVisibility());
        assertEquals(6, ((RecyclerView) cached.findViewById(R.id.id_dialog_recycler)).getAdapter().getItemCount());

        // the chosen code is the one registered
        String mobile = "7" + AppDriver.newMobile().substring(1);
        ActivityVerification verification = register(registration, mobile, "secret1");
        assertEquals(44, verification.getIntent().getIntExtra("17", -1));
        // Both the verification intent and the backend's SMS record carry 44 instead of the
        // default 91.
        assertEquals(44, AppDriver.backend("/outbox/sms?mobile=" + mobile).getInt("CC"));
    }

    private ActivityRegistration openRegistration() {
        // The launcher's manifest launch intent is used, so registration is reached the same way a
        // user reaches it.
        Robolectric.buildActivity(MainLauncherActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        return AppDriver.follow(ActivityRegistration.class);
    }

    private ActivityVerification register(ActivityRegistration registration, String mobile, String password) {
        fill(registration, mobile, password);
        registration.findViewById(R.id.id_button_submit).performClick();
        // Submitting valid input starts verification, and follow returns that started screen.
        return AppDriver.follow(ActivityVerification.class);
    }

    private static void fill(Activity screen, String mobile, String password) {
        ((EditText) screen.findViewById(R.id.id_number)).setText(mobile);
        ((EditText) screen.findViewById(R.id.id_password)).setText(password);
    }

    @After
    public void endRequests() throws Exception {
        // Runs after every test, whether it passed or failed.
        AppDriver.endRequests();
    }
}
