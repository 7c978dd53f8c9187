/*
 * Covers the login paths. The login screen asks for an OTP and opens the OTP screen, and once the
 * OTP screen's timer runs out a password screen can be reached from it. The forgot-password screen
 * starts verification for a result. Each test starts from a fresh app with a fixed location and
 * the first-time flag cleared, creates accounts through AppDriver and reads codes from the
 * backend's SMS outbox. A successful login shows as a logged-in session, a started ProfileService
 * that the test runs itself, and a home screen that follows. Server status codes are checked
 * through the snackbar text each screen shows.
 */
package com.priratra.activities.launch.mod;

import static com.priratra.activities.launch.mod.VerificationTest.deliverSms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.priratra.AppDriver;
import com.priratra.R;
import com.priratra.activities.main.home.ActivityHome;
import com.priratra.database.CountryDao;
import com.priratra.fcm.LaunchPrefs;
import com.priratra.model.VehicleInfo;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 7, 8 and 9: login with OTP, login with password, forgot password; and the login status codes. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.freshApp();
        AppDriver.setLocation(28.6139, 77.2090);
        // Clearing the flag keeps launches from going to the slider.
        new LaunchPrefs(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
    }

    @Test
    public void loginWithResentOtpFromSmsFetchesProfileAndOpensHome() throws Exception {
        String mob = AppDriver.newMobile();
        AppDriver.signUp(mob, true);
        ActivityLoginOtp screen = askOtp(mob);
        // The OTP screen shows the number after a "+91 - " prefix.
        assertTrue(AppDriver.visibleTexts(screen.getWindow().getDecorView()).contains("+91 - " + mob));
        // The first code is kept so it can be compared with the resent one.
        String first = AppDriver.backend("/outbox/sms?mobile=" + mob).getString("Otp");

        // Advancing the main looper by 31 seconds is enough for the alternate row and the resend
        // button to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.id_linear_alternate).getVisibility());
        screen.findViewById(R.id.id_button_resend).performClick();
        AppDriver.idleUntil(() -> "OTP sent".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // After a resend the resend button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.id_button_resend).getVisibility());
        JSONObject sms = AppDriver.backend("/outbox/sms?mobile=" + mob);
        // The backend issued a new code, so the login below can only succeed with the resent one.
        assertNotEquals(first, sms.getString("Otp"));

        // the SMS fills in the OTP and submits it
        deliverSms(sms.getString("Sender"), sms.getString("Text"));
        // Robolectric records started services without running them, so ProfileService is run here
        // before home can follow.
        AppDriver.idleUntil(() -> MyApplication.getSession().isLoggedIn(), 10000);
        AppDriver.runStartedService(ProfileService.class);
        AppDriver.follow(ActivityHome.class);
        assertTrue(screen.isFinishing());
        // After the profile fetch the stored Mob is the code and number joined by a hyphen. In the
        // password test the basic profile holds the bare number.
        assertEquals("+91-" + mob, MyApplication.getSession().getProfileMap().get("Mob"));
    }

    @Test
    public void loginWithPasswordFetchesProfileAndOpensHome() throws Exception {
        String mob = AppDriver.newMobile();
        AppDriver.signUp(mob, true);
        ActivityLoginPassword screen = loginWithPassword(mob, "secret1");
        AppDriver.runStartedService(ProfileService.class);
        AppDriver.follow(ActivityHome.class);
        assertTrue(screen.isFinishing());
        assertTrue(MyApplication.isLoggedIn());
        // Here the basic profile map is read, and it holds the number without its code.
        assertEquals(mob, MyApplication.getSession().getBasicProfileMap().get("Mob"));
    }

    @Test
    public void forgotPasswordSetsANewPasswordThatLogsIn() throws Exception {
        String mob = AppDriver.newMobile();
        AppDriver.signUp(mob, true);
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        login.findViewById(R.id.id_forgot_password).performClick();
        // Forgot password is reached from the login screen's link.
        ActivityForget forget = AppDriver.follow(ActivityForget.class);
        // Robolectric records each start twice, as started and as started for a result; each wait takes one record, and
        // the other is passed over here, so no wait finds an earlier start before the one it waits for
        shadowOf(forget).getNextStartedActivityForResult();
        ((EditText) forget.findViewById(R.id.id_edit_number)).setText(mob);
        // The submit view is found by its label.
        tap(forget, "Submit");
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        AppDriver.idleUntil(() -> (next[0] = shadowOf(forget).getNextStartedActivityForResult()) != null, 10000);
        // Request code 9999 marks the verification start from forgot password.
        assertEquals(9999, next[0].requestCode);
        // The plain start record of the same launch is taken off so later waits do not see it.
        shadowOf(forget).getNextStartedActivity();
        Intent sent = next[0].intent;
        assertEquals(ActivityVerification.class.getName(), sent.getComponent().getClassName());
        // The verification screen is built from the very intent that was sent.
        ActivityVerification screen = Robolectric.buildActivity(ActivityVerification.class, sent).setup().get();
        // In the forgot-password mode verification shows its password field.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.id_password_layout).getVisibility());

        ((EditText) screen.findViewById(R.id.id_edit_otp)).setText(AppDriver.backend("/outbox/sms?mobile=" + mob).getString("Otp"));
        ((EditText) screen.findViewById(R.id.id_edit_password)).setText("newpass9");
        screen.findViewById(R.id.id_button_submit).performClick();
        AppDriver.idleUntil(screen::isFinishing, 10000);
        assertEquals("Password Changed Successfully", ShadowToast.getTextOfLatestToast());
        // A correct OTP with a new password finishes verification with RESULT_OK and a success
        // toast.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Delivering that result back makes the forget screen finish. Nobody is logged in by this
        // path.
        shadowOf(forget).receiveResult(sent, shadowOf(screen).getResultCode(), null);
        assertTrue(forget.isFinishing());
        assertFalse(MyApplication.isLoggedIn());

        // The new password then works on the normal password path.
        loginWithPassword(mob, "newpass9");
        AppDriver.runStartedService(ProfileService.class);
        AppDriver.follow(ActivityHome.class);
    }

    @Test
    public void loginStatusCodesShowTheirMessages() throws Exception {
        // S=2: the number is not registered
        ActivityLogin login = typeNumber(AppDriver.newMobile());
        // Each check waits for the screen's snackbar to show the expected text.
        AppDriver.idleUntil(() -> shows(login, "This mobile number is not registered"), 10000);
        // S=5: registered, never verified
        String unverified = AppDriver.newMobile();
        AppDriver.signUp(unverified, false);
        ActivityLogin second = typeNumber(unverified);
        AppDriver.idleUntil(() -> shows(second, "Your account is not verified yet"), 10000);
        // S=6 (the backend never blocks anyone): as the server would answer it
        Method handle = ActivityLogin.class.getDeclaredMethod("handleLoginResponse", JSONObject.class);
        handle.setAccessible(true);
        handle.invoke(second, new JSONObject().put("S", 6));
        AppDriver.idleUntil(() -> shows(second, "Your account is blocked. Please contact us."), 5000);
        // S=3 gets the generic failure text.
        handle.invoke(second, new JSONObject().put("S", 3));
        AppDriver.idleUntil(() -> shows(second, "Something went wrong. Please try again."), 5000);

        // S=4: a wrong OTP, then a wrong password
        String mob = AppDriver.newMobile();
        AppDriver.signUp(mob, true);
        ActivityLoginOtp otp = askOtp(mob);
        String right = AppDriver.backend("/outbox/sms?mobile=" + mob).getString("Otp");
        ((EditText) otp.findViewById(R.id.id_edit_otp)).setText(right.equals("11111") ? "22222" : "11111");
        otp.findViewById(R.id.id_button_submit).performClick();
        AppDriver.idleUntil(() -> shows(otp, "Incorrect password or OTP"), 10000);
        ActivityLoginPassword password = loginWithPassword(mob, "wrong1");
        AppDriver.idleUntil(() -> shows(password, "Incorrect password or OTP"), 10000);
        // Neither wrong attempt logs in, and ProfileService was never started in this test.
        assertFalse(MyApplication.isLoggedIn());
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
            assertNotEquals(ProfileService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void forgotPasswordRejectsAnUnknownNumberAndAWrongOtp() throws Exception {
        ActivityForget forget = Robolectric.buildActivity(ActivityForget.class).setup().get();
        ((EditText) forget.findViewById(R.id.id_edit_number)).setText(AppDriver.newMobile());
        tap(forget, "Submit");
        // An unknown number is refused with a snackbar before any screen is started.
        AppDriver.idleUntil(() -> shows(forget, "Mobile number is not registered"), 10000);

        String mob = AppDriver.newMobile();
        AppDriver.signUp(mob, true);
        ((EditText) forget.findViewById(R.id.id_edit_number)).setText(mob);
        tap(forget, "Submit");
        Intent[] sent = new Intent[1];
        // Here the plain start record is taken. It carries the same intent as the for-result
        // record.
        AppDriver.idleUntil(() -> (sent[0] = shadowOf(forget).getNextStartedActivity()) != null, 10000);
        ActivityVerification screen = Robolectric.buildActivity(ActivityVerification.class, sent[0]).setup().get();
        String right = AppDriver.backend("/outbox/sms?mobile=" + mob).getString("Otp");
        ((EditText) screen.findViewById(R.id.id_edit_otp)).setText(right.equals("11111") ? "22222" : "11111");
        ((EditText) screen.findViewById(R.id.id_edit_password)).setText("newpass9");
        screen.findViewById(R.id.id_button_submit).performClick();
        AppDriver.idleUntil(() -> shows(screen, "Incorrect data. Please check and try again."), 10000);
        // A wrong OTP leaves verification open with the incorrect-data message.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void forgotPasswordKeepsTheSessionsOtherCountry() throws Exception {
        // The stored CC of 44 and a single stored country with code 44 are in place before the
        // forget screen is built, and the screen then shows +44.
        RuntimeEnvironment.getApplication().getSharedPreferences("TC_Priratra_APPS", Context.MODE_PRIVATE).edit().putInt("CC", 44).commit();
        new CountryDao(RuntimeEnvironment.getApplication()).saveCountries(new ArrayList<>(List.of(new VehicleInfo("United Kingdom", 44, "GB", "gb.png"))));
        // Putting 7 in front keeps the number unique while it is registered under 44.
        String mob = "7" + AppDriver.newMobile();
        // signUp takes no country code, so the account is registered and confirmed through the
        // backend calls directly with code 44.
        String uid = AppDriver.<JSONObject>call("POST", "/public/register", new JSONObject().put("CC", 44).put("Mob", mob).put("Pas", "secret1"), null, null).getString("Uid");
        AppDriver.call("POST", "/public/confirmotp/" + AppDriver.backend("/outbox/sms?mobile=" + mob).getString("Otp"), new JSONObject(), uid, null);

        ActivityForget forget = Robolectric.buildActivity(ActivityForget.class).setup().get();
        assertEquals("+44", ((TextView) forget.findViewById(R.id.id_country_code)).getText().toString());
        ((EditText) forget.findViewById(R.id.id_edit_number)).setText(mob);
        tap(forget, "Submit");
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        AppDriver.idleUntil(() -> (next[0] = shadowOf(forget).getNextStartedActivityForResult()) != null, 10000);
        // The verification intent carries 44 and the number, so the stored country was used.
        assertEquals(44, next[0].intent.getIntExtra("17", 0));
        assertEquals(mob, next[0].intent.getStringExtra("18"));
    }

    @Test
    public void anOtpSmsAfterLeavingTheOtpScreenLogsNobodyIn() throws Exception {
        String mob = AppDriver.newMobile();
        AppDriver.signUp(mob, true);
        typeNumber(mob);
        ActivityController<ActivityLoginOtp> otp = AppDriver.followController(ActivityLoginOtp.class);
        // The screen is left by back, then taken through pause, stop and destroy before the SMS
        // arrives.
        otp.get().onBackPressed();
        otp.pause().stop().destroy();
        JSONObject sms = AppDriver.backend("/outbox/sms?mobile=" + mob);
        deliverSms(sms.getString("Sender"), sms.getString("Text"));
        AppDriver.settle(1000);
        // After a second of settling the session is still logged out, so the SMS was not acted on
        // once the screen was gone.
        assertFalse(MyApplication.getSession().isLoggedIn());
    }

    // ---------------------------------------------------------------- steps

    private static ActivityLogin typeNumber(String mob) {
        // Each call builds a new login screen, so one test can hold several. The returned instance
        // is the one whose snackbar gets checked.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.id_number)).setText(mob);
        login.findViewById(R.id.id_button_submit).performClick();
        return login;
    }

    /** The login screen asks for an OTP and opens the OTP screen. */
    private static ActivityLoginOtp askOtp(String mob) {
        typeNumber(mob);
        // follow returns the OTP screen the login screen started.
        return AppDriver.follow(ActivityLoginOtp.class);
    }

    /** Login screen, OTP screen, then (once its timer is up) "login with password" and submit. */
    private static ActivityLoginPassword loginWithPassword(String mob, String password) {
        ActivityLoginOtp otp = askOtp(mob);
        // The same 31 seconds as in the resend test make the alternate row appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        otp.findViewById(R.id.id_linear_alternate).performClick();
        ActivityLoginPassword screen = AppDriver.follow(ActivityLoginPassword.class);
        // The password screen shows the number with the +91 prefix, as the OTP screen does.
        assertTrue(AppDriver.visibleTexts(screen.getWindow().getDecorView()).contains("+91 - " + mob));
        ((EditText) screen.findViewById(R.id.id_password)).setText(password);
        screen.findViewById(R.id.id_button_submit).performClick();
        return screen;
    }

    private static boolean shows(Activity activity, String text) {
        // Matches only the whole snackbar text, so waits keep going until that exact message
        // appears.
        return text.equals(AppDriver.snackbarText(activity));
    }

    /** Taps the view that shows the given text. */
    private static void tap(Activity activity, String text) {
        View view = AppDriver.find(activity.getWindow().getDecorView(), text);
        // Fails with the label as message if no view shows the text or if performClick reports
        // that no click handler ran.
        assertTrue(text, view != null && view.performClick());
    }

    @After
    public void endRequests() throws Exception {
        // Runs after every test, whether it passed or failed.
        AppDriver.endRequests();
    }
}
