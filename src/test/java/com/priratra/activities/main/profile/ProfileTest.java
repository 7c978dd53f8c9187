/*
 * Drives the profile screen and its editors under Robolectric against the backend through
 * AppDriver. openProfile builds ActivityProfile and runs the ProfileService it started; resume
 * pauses and resumes the screen and runs the service again, so each check of the profile follows a
 * sync with the server. The editors, ActivityName and ActivityEmail, are reached through follow or
 * built with extras "15" and "17". Their effect is confirmed by toasts, dialogs, the backend
 * outbox and direct API calls. The service's handling of a failed reply and logout's revoking of
 * the token are also checked.
 */
package com.priratra.activities.main.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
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

import com.priratra.AppDriver;
import com.priratra.R;
import com.priratra.activities.launch.mod.ActivityLogin;
import com.priratra.activities.main.home.ActivityHome;
import com.priratra.activities.main.home.DrawerTest;
import com.priratra.services.get.ProfileService;
import com.priratra.utils.MyApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** The profile screen, its avatar picker, the name and email editors, email verification and logout. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The application returned by freshApp, used to build intents and read strings.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppDriver.freshApp();
        AppDriver.setLocation(28.6139, 77.2090);
    }

    /** Opens the profile as the drawer's Profile item does and lets its ProfileService run. */
    private ActivityController<ActivityProfile> openProfile() {
        ActivityController<ActivityProfile> profile = Robolectric.buildActivity(ActivityProfile.class, new Intent(app, ActivityProfile.class)).setup();
        // Runs the ProfileService that the screen started, which is what fills the profile fields
        // from the server.
        AppDriver.runStartedService(ProfileService.class);
        return profile;
    }

    /** Back on the profile from an editor: it resumes and syncs again. */
    private static void resume(ActivityController<ActivityProfile> profile) {
        // Pausing and then resuming stands for a return from an editor; the service is run again
        // after it.
        profile.pause().resume();
        AppDriver.runStartedService(ProfileService.class);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean emailTitleRed(Activity profile) {
        // The email title takes the error color while there is no verified email, as the tests
        // show for an empty and an unverified address but not for a verified one.
        return ((TextView) profile.findViewById(R.id.id_text_email_title)).getCurrentTextColor() == profile.getResources().getColor(R.color.colorErrorMessage);
    }

    private static Bitmap shown(ImageView view) {
        // Returns null when the drawable is not a BitmapDrawable.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @Test
    public void profileShowsTheAccountAndThePickedAvatarShowsThereAndInTheDrawer() throws Exception {
        // user[0] is the number the profile shows after "+91-".
        String[] user = AppDriver.logIn(null);
        ActivityController<ActivityHome> home = AppDriver.openHome();
        DrawerTest.tapItem(home.get(), app.getString(R.string.string_activity_name_profile));
        // The drawer item must start ActivityProfile; the test then builds its own instance with
        // openProfile.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityProfile.class.getName(), opened.getComponent().getClassName());
        ActivityProfile profile = openProfile().get();
        assertEquals("+91-" + user[0], text(profile, R.id.id_text_contact));
        // A new account has no email, so the field is empty and its title is in the error color.
        assertEquals("", text(profile, R.id.id_text_email));
        assertTrue(emailTitleRed(profile));

        ImageView avatar = profile.findViewById(R.id.id_image);
        String before = "http://api.parkspot.example/Src/Images/avatar/" + MyApplication.getSession().getProfilePic();
        // The == check asks for the very Bitmap the image cache holds for that URL.
        AppDriver.passUntil(() -> shown(avatar) != null && shown(avatar) == AppDriver.cached(before), 15000); // loaded before the user picks another

        profile.findViewById(R.id.id_edit_image).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView grid = picker.findViewById(R.id.id_recycler_view);
        // The test waits for more than one avatar in the grid, then picks the second; the picker
        // must close at once.
        AppDriver.idleUntil(() -> grid.getChildCount() > 1, 15000);
        grid.getChildAt(1).performClick();
        assertFalse(picker.isShowing());
        AppDriver.idleUntil(() -> "Profile Pic Updated".equals(ShadowToast.getTextOfLatestToast()), 15000);
        String picked = MyApplication.getSession().getProfilePic();
        // The session's new picture name must equal the server's Dp field.
        assertEquals(picked, AppDriver.<JSONObject>call("GET", "/public/profile", null, user[1], user[2]).getString("Dp"));
        // the pick and the screen's own reload fetch the same avatar from two hosts of the backend; either may land last
        AppDriver.passUntil(() -> shown(avatar) != null && (shown(avatar) == AppDriver.cached("https://api.app.example/Src/Images/avatar/" + picked)
                || shown(avatar) == AppDriver.cached("http://api.parkspot.example/Src/Images/avatar/" + picked)), 15000);

        profile.finish();
        // Resuming home refreshes the drawer header, which must then load the picked avatar.
        home.pause().resume();
        ImageView header = home.get().findViewById(R.id.id_nav_profile_image);
        AppDriver.passUntil(() -> shown(header) != null && shown(header) == AppDriver.cached("http://api.parkspot.example/Src/Images/avatar/" + picked), 15000);
    }

    @Test
    public void nameAndEmailAreEditedAndTheEmailIsVerifiedByTheResentMail() throws Exception {
        String[] user = AppDriver.logIn(null);
        ActivityController<ActivityProfile> profile = openProfile();

        profile.get().findViewById(R.id.id_image_edit_name).performClick();
        ActivityName name = AppDriver.follow(ActivityName.class);
        ((EditText) name.findViewById(R.id.id_edit_name)).setText("Asha Rao");
        // Save in the menu sends the name, and the editor finishes once the server answers.
        shadowOf(name).clickMenuItem(R.id.id_menu_save);
        AppDriver.idleUntil(name::isFinishing, 15000);
        assertEquals("Successfully Updated", ShadowToast.getTextOfLatestToast());
        resume(profile);
        assertEquals("Asha Rao", text(profile.get(), R.id.id_text_name));

        String email = "asha" + user[0] + "@example.com";
        profile.get().findViewById(R.id.id_image_edit_email).performClick();
        ActivityEmail editor = AppDriver.follow(ActivityEmail.class);
        // Resend is hidden while the account has no email.
        assertEquals(View.GONE, editor.findViewById(R.id.id_button_resend).getVisibility());
        ((EditText) editor.findViewById(R.id.id_edit_email)).setText(email);
        shadowOf(editor).clickMenuItem(R.id.id_menu_save);
        AppDriver.idleUntil(editor::isFinishing, 15000);
        assertEquals("Email Successfully Updated", ShadowToast.getTextOfLatestToast());
        resume(profile);
        assertEquals(email, text(profile.get(), R.id.id_text_email));
        // A newly set email is unverified, so its title stays in the error color.
        assertTrue(emailTitleRed(profile.get()));

        // The backend outbox holds the last verification mail for the address. Its link is kept to
        // show that a resend issues a new one.
        String firstLink = AppDriver.backend("/outbox/mail?email=" + email).getString("Link");
        profile.get().findViewById(R.id.id_image_edit_email).performClick();
        editor = AppDriver.follow(ActivityEmail.class);
        editor.findViewById(R.id.id_button_resend).performClick();
        // Resend first asks for confirmation. Its submit sends the request and opens the status
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.id_button_submit).performClick();
        Dialog sent = ShadowDialog.getLatestDialog();
        AppDriver.idleUntil(() -> "Successfully Sent".equals(((TextView) sent.findViewById(R.id.id_dialog_status)).getText().toString()), 15000);
        String link = AppDriver.backend("/outbox/mail?email=" + email).getString("Link");
        assertFalse(link.equals(firstLink));
        // The link is followed by stripping the backend base, taken from the priratra.backend
        // property, and requesting the rest as a path; this verifies the email.
        AppDriver.backend(link.substring(System.getProperty("priratra.backend").length()));
        // Submit on a successful status closes the dialog.
        sent.findViewById(R.id.id_button_submit).performClick();
        assertFalse(sent.isShowing());
        editor.finish();
        resume(profile);
        // After the resume the title is no longer in the error color, and the server reports
        // IsVerEmail as 1.
        assertFalse(emailTitleRed(profile.get()));
        assertEquals(1, AppDriver.<JSONObject>call("GET", "/public/profile", null, user[1], user[2]).getInt("IsVerEmail"));
    }

    @Test
    public void editorsRefuseAnEmptyNameAndABadEmailAndAFailedResendOffersARetry() throws Exception {
        String[] user = AppDriver.logIn(null);
        // Extra "15" carries the current value into each editor; in ActivityEmail, "17" is the
        // verified flag.
        ActivityName name = Robolectric.buildActivity(ActivityName.class, new Intent(app, ActivityName.class).putExtra("15", "Asha")).setup().get();
        ((EditText) name.findViewById(R.id.id_edit_name)).setText("");
        shadowOf(name).clickMenuItem(R.id.id_menu_save);
        // An empty name gets a snackbar, and the editor stays open.
        AppDriver.idleUntil(() -> app.getString(R.string.string_messages_cant_empty).equals(AppDriver.snackbarText(name)), 5000);
        assertFalse(name.isFinishing());

        // a verified email offers no resend
        Intent verified = new Intent(app, ActivityEmail.class).putExtra("15", "a@example.com").putExtra("17", true);
        // With "17" set to true, the resend button is hidden.
        assertEquals(View.GONE, Robolectric.buildActivity(ActivityEmail.class, verified).setup().get().findViewById(R.id.id_button_resend).getVisibility());

        String email = "asha" + user[0] + "@example.com";
        // The email is set directly through the API, so a verification mail waits in the outbox.
        AppDriver.call("POST", "/public/email/add", new JSONObject().put("Email", email), user[1], user[2]);
        ActivityEmail editor = Robolectric.buildActivity(ActivityEmail.class, new Intent(app, ActivityEmail.class)
                .putExtra("15", email).putExtra("17", false)).setup().get();
        ((EditText) editor.findViewById(R.id.id_edit_email)).setText("asha@example");
        shadowOf(editor).clickMenuItem(R.id.id_menu_save);
        // The toast is read right after the click, without waiting, and the editor stays open.
        assertEquals(app.getString(R.string.string_messages_email_incorrect), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        // verified meanwhile through the mail's link: the server refuses the resend
        AppDriver.backend(AppDriver.backend("/outbox/mail?email=" + email).getString("Link").substring(System.getProperty("priratra.backend").length()));
        editor.findViewById(R.id.id_button_resend).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.id_button_submit).performClick();
        Dialog status = ShadowDialog.getLatestDialog();
        TextView submit = status.findViewById(R.id.id_button_submit);
        // On failure the status reads Failed, submit turns into Try Again and dismiss appears.
        // Tapping Try Again leaves the dialog showing.
        AppDriver.idleUntil(() -> "Failed".equals(((TextView) status.findViewById(R.id.id_dialog_status)).getText().toString()), 15000);
        assertEquals("Try Again", submit.getText().toString());
        assertEquals(View.VISIBLE, status.findViewById(R.id.id_button_dismiss).getVisibility());
        submit.performClick();
        assertTrue(status.isShowing());
    }

    @Test
    public void aProfileReplyWithoutTheNumberIsReportedAsAFailure() {
        // An array, so the anonymous receiver can write the code the test reads.
        int[] code = {0};
        // A ResultReceiver built with a null Handler runs onReceiveResult on the sending thread,
        // so code[0] is set before onHandleIntent returns.
        Intent intent = new Intent().putExtra("RECEIVER", new android.os.ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, android.os.Bundle data) {
                code[0] = resultCode;
            }
        });
        // requestProfile is overridden to return a reply with S 0 and no number, so no network is
        // used.
        ProfileService service = new ProfileService() {
            @Override
            public JSONObject requestProfile() {
                return new JSONObject(java.util.Map.of("S", 0, "Msg", "No profile"));
            }
        };
        // onHandleIntent is called by reflection with the receiver under "RECEIVER". The reply
        // must be reported with result code 2.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        assertEquals(2, code[0]);
    }

    @Test
    public void logoutEndsTheSessionAndOpensLogin() throws Exception {
        String[] user = AppDriver.logIn(null);
        ActivityProfile profile = openProfile().get();
        // The logout entry is found among the screen's touchable views by its label text.
        for (View button : profile.findViewById(R.id.id_linear_parent).getTouchables()) {
            if (button instanceof TextView && ((TextView) button).getText().toString().equals(profile.getString(R.string.label_main_logout)))
                button.performClick();
        }
        AppDriver.follow(ActivityLogin.class);
        assertTrue(profile.isFinishing());
        assertFalse(MyApplication.isLoggedIn());
        // Entry 0 of the session's uid-and-token pair is cleared.
        assertNull(MyApplication.getSession().getUidAndToken()[0]);
        // The old credentials now get HTTP 401, so logout also ended the session on the backend.
        IOException refused = assertThrows(IOException.class, () -> AppDriver.call("GET", "/public/profile", null, user[1], user[2]));
        assertTrue(refused.getMessage(), refused.getMessage().contains("response code: 401 "));
    }

    @After
    public void endRequests() throws Exception {
        AppDriver.endRequests();
    }
}
