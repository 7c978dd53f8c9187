/*
 * Drives the app's launcher screen and checks where each launch leads or which error panel it
 * shows. Every test starts from a fresh app with a fixed location, and endRequests runs after each
 * one. launch() and openLink() first assert that the package manager resolves their intent to
 * MainLauncherActivity, then build it. assertRoutesTo and assertError read the outcome from the
 * shadow application's started-activity queue and from the launcher's views. Started intents are
 * taken off that queue one at a time, so the order of the checks within a test matters.
 */
package com.priratra.activities.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.priratra.AppDriver;
import com.priratra.R;
import com.priratra.activities.launch.mod.ActivityRegistration;
import com.priratra.activities.launch.mod.ActivityVerification;
import com.priratra.activities.launch.slider.MainLauncherActivity;
import com.priratra.activities.launch.slider.OpeningSlider;
import com.priratra.activities.main.home.ActivityHome;
import com.priratra.fcm.LaunchPrefs;
import com.priratra.utils.MyApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 1 and 2: the launcher's checks and routing, and the shared-user link. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Application from freshApp, used for shadows, preferences, strings and the package manager
     * throughout a test.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppDriver.freshApp();
        // Setting a location before every test lets launches pass the location step. Tests that
        // turn GPS off or deny the permission do so after this.
        AppDriver.setLocation(28.6139, 77.2090);
    }

    @Test
    public void firstLaunchOpensSliderThenRegistrationThenHomeOnceLoggedIn() throws Exception {
        // With no preferences stored, the first launch goes to the slider. The steps below change
        // one stored value at a time and launch again.
        assertRoutesTo(launch(), OpeningSlider.class);

        // The flag must be stored before launch() builds the next launcher, since routing reads it
        // then.
        new LaunchPrefs(app).setFirstTimeLaunch(false);
        assertRoutesTo(launch(), ActivityRegistration.class);

        String mobile = AppDriver.newMobile();
        String[] account = AppDriver.signUp(mobile, true);
        // Elements 1 and 2 of the signed-up account, code 91 and the number are saved as a login.
        // Only after this does a launch route to home.
        MyApplication.getSession().saveLogin(account[1], account[2], 91, mobile);
        assertRoutesTo(launch(), ActivityHome.class);
    }

    @Test
    public void offlineDeniedPermissionAndLocationOffShowTheirMessagesAndRetry() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be put back after the offline part.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is how this test models having no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainLauncherActivity launcher = launch();
        // Settling gives the launcher time to run its check before the error panel is read.
        AppDriver.settle(300);
        assertError(launcher, R.string.string_launcher_no_internet);
        launcher.findViewById(R.id.id_try_again_button).performClick();
        // A retry while still offline shows the retry message instead of the first no-internet
        // message, and the launcher stays open.
        assertError(launcher, R.string.string_messages_retry_again);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        launcher.findViewById(R.id.id_try_again_button).performClick();
        // The same launcher instance goes on to the slider once the network is back, since the
        // first-time flag is still unset.
        assertRoutesTo(launcher, OpeningSlider.class);

        // With the permission denied the launcher requests it under code 121. The answer is then
        // fed back by calling onRequestPermissionsResult directly with that code.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launcher = launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(launcher).getLastRequestedPermission();
        assertEquals(121, asked.requestCode);
        launcher.onRequestPermissionsResult(121, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertError(launcher, R.string.string_message_denied_permission);
        launcher.findViewById(R.id.id_try_again_button).performClick();
        // Retrying while still denied keeps the same denied message.
        assertError(launcher, R.string.string_message_denied_permission);
        // The grant is made on the shadow application first, so that later permission checks also
        // pass, then the granted result is delivered.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launcher.onRequestPermissionsResult(121, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertRoutesTo(launcher, OpeningSlider.class);

        // location off: the settings screen is offered, and its result lets the launch go on
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        launcher = launch();
        Intent[] settings = new Intent[1];
        // The one-element array lets the lambda keep the intent it found, because a lambda can
        // only capture effectively final locals.
        AppDriver.idleUntil(() -> (settings[0] = shadowOf(app).getNextStartedActivity()) != null, 5000);
        // The same start is also recorded as a for-result start. Its intent is needed to hand a
        // result back to the launcher.
        ShadowActivity.IntentForResult resolution = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings[0].getAction());
        // RESULT_OK stands for location having been turned on in settings, so the launch carries
        // on.
        shadowOf(launcher).receiveResult(resolution.intent, Activity.RESULT_OK, null);
        assertRoutesTo(launcher, OpeningSlider.class);
    }

    @Test
    public void declinedLocationSettingsStopTheLaunchUntilRetried() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainLauncherActivity launcher = launch();
        AppDriver.idleUntil(() -> shadowOf(app).getNextStartedActivity() != null, 5000);
        // RESULT_CANCELED stands for the user leaving settings without turning location on.
        shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        AppDriver.settle(300);
        assertError(launcher, R.string.string_message_denied_permission);
        // After the decline the launcher shows the denied message and starts nothing more.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // A location set again lets the retry on the same launcher succeed.
        AppDriver.setLocation(28.6139, 77.2090);
        launcher.findViewById(R.id.id_try_again_button).performClick();
        assertRoutesTo(launcher, OpeningSlider.class);
    }

    @Test
    public void sharedUserLinkOpensVerificationInModeOneOrRoutesOn() throws Exception {
        String owner = AppDriver.newMobile(), mobile = AppDriver.newMobile();
        String[] account = AppDriver.signUp(owner, true);
        // The owner's account creates the share through the backend with code 91 and the second
        // number. The returned Id becomes the last path part of the opened link.
        JSONObject share = AppDriver.call("POST", "/public/shareduser/add", new JSONObject().put("CC", 91).put("Mob", mobile), account[1], account[2]);
        String link = "https://api.service.example/public/shareduser/" + share.getString("Id");

        openLink(link);
        ActivityVerification verification = AppDriver.follow(ActivityVerification.class);
        Intent opened = verification.getIntent();
        // The link opens verification with extra "14" set to 1, the share's Uid in "1", code 91 in
        // "17" and the number in "18". Registration sets "14" to 2 instead.
        assertEquals(1, opened.getIntExtra("14", -1));
        assertEquals(share.getString("Uid"), opened.getStringExtra("1"));
        assertEquals(91, opened.getIntExtra("17", -1));
        assertEquals(mobile, opened.getStringExtra("18"));
        // The share Id is also kept in the preference file under "Bid".
        assertEquals(share.getString("Id"), app.getSharedPreferences("TC_Priratra_APPS", Context.MODE_PRIVATE).getString("Bid", null));
        // In this mode verification shows its password field.
        assertEquals(View.VISIBLE, verification.findViewById(R.id.id_password_layout).getVisibility());
        // An "Otp" in the backend's SMS outbox for the number shows that a code was sent.
        assertTrue(AppDriver.backend("/outbox/sms?mobile=" + mobile).has("Otp"));

        // an unknown link goes the normal way
        MainLauncherActivity launcher = openLink("https://api.service.example/public/shareduser/nosuch");
        // An Id the backend does not know leads to the usual first-launch route.
        assertRoutesTo(launcher, OpeningSlider.class);
    }

    @Test
    public void sliderShowsFourSlidesWithDotsAndLeavesForRegistrationOnce() {
        OpeningSlider slider = launchSlider();
        ViewPager pager = slider.findViewById(R.id.view_pager);
        Button next = slider.findViewById(R.id.btn_next);
        // Pages 0 to 3 are checked in order. Page 0 shows without a click, and each later page is
        // reached by one Next click.
        for (int page = 0; page < 4; page++) {
            if (page > 0) next.performClick();
            AppDriver.settle(50);
            assertEquals(page, pager.getCurrentItem());
            // The expected title is picked from the array by page index, for example slide3_title
            // on page 2.
            assertTrue(AppDriver.visibleTexts(pager).contains(app.getString(new int[]{R.string.string_label_slide1_title,
                    R.string.string_label_slide2_title, R.string.string_label_slide3_title, R.string.string_label_slide4_title}[page])));
            ViewGroup dots = slider.findViewById(R.id.layoutDots);
            assertEquals(4, dots.getChildCount());
            // Only the dot at the current index has the dark colour. The other three are light.
            for (int i = 0; i < 4; i++)
                assertEquals(app.getColor(i == page ? R.color.dot_dark_screen : R.color.dot_light_screen), ((TextView) dots.getChildAt(i)).getCurrentTextColor());
        }
        // On the last page Next reads as start and Skip is gone.
        assertEquals(app.getString(R.string.start), next.getText().toString());
        assertEquals(View.GONE, slider.findViewById(R.id.btn_skip).getVisibility());
        next.performClick();
        assertLeavesForRegistration(slider);
        // Leaving the slider cleared the first-time flag, so a fresh launch goes straight to
        // registration.
        assertRoutesTo(launch(), ActivityRegistration.class);

        // The flag is set back so the slider opens again, this time to be left through Skip, with
        // the same outcome.
        new LaunchPrefs(app).setFirstTimeLaunch(true);
        slider = launchSlider();
        slider.findViewById(R.id.btn_skip).performClick();
        assertLeavesForRegistration(slider);
    }

    private OpeningSlider launchSlider() {
        // The slider is only reached through the launcher's routing, so the launcher is built
        // first.
        launch();
        return AppDriver.follow(OpeningSlider.class);
    }

    private void assertLeavesForRegistration(OpeningSlider slider) {
        // The slider must start registration, finish itself, and leave the first-time flag
        // cleared.
        assertEquals(ActivityRegistration.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(slider.isFinishing());
        assertFalse(new LaunchPrefs(app).isFirstTimeLaunch());
    }

    private MainLauncherActivity openLink(String link) {
        // The intent is browsable and limited to this package, as a link tap would be. Resolving
        // it therefore checks the launcher's link filter in the manifest.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName());
        assertEquals(MainLauncherActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return Robolectric.buildActivity(MainLauncherActivity.class, view).setup().get();
    }

    private MainLauncherActivity launch() {
        // The manifest's launch intent is used instead of building one, so each launch also checks
        // that the launcher is the entry activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainLauncherActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainLauncherActivity.class, intent).setup().get();
    }

    private void assertRoutesTo(MainLauncherActivity launcher, Class<?> screen) {
        Intent[] next = new Intent[1];
        // the permission and settings screens the launcher asked for on the way are passed over
        AppDriver.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && next[0].getComponent() != null, 10000);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        // Routing must also finish the launcher so it does not stay behind the new screen.
        assertTrue(launcher.isFinishing());
    }

    private void assertError(MainLauncherActivity launcher, int message) {
        // The error panel replaces the main layout, shows the given string and leaves the launcher
        // open for a retry.
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.id_error).getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.id_relative_screen).getVisibility());
        assertEquals(app.getString(message), ((TextView) launcher.findViewById(R.id.id_text_content)).getText().toString());
        assertFalse(launcher.isFinishing());
    }

    @After
    public void endRequests() throws Exception {
        // Runs after every test, whether it passed or failed.
        AppDriver.endRequests();
    }
}
