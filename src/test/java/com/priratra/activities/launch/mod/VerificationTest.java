/*
 * Drives the OTP verification screen end to end against the backend that AppDriver reaches, each
 * test starting from a fresh app with a fixed device location. The screen is reached from the
 * registration form, from a shared-user link, or directly with intent extras. The OTP is read from
 * the backend's SMS outbox and delivered to the device as a raw PDU broadcast, so SmsReceiver
 * fills the code in as it would on a phone. deliverSms builds that PDU with septets packing its
 * text, and endRequests hands over to AppDriver after every test.
 */
package com.priratra.activities.launch.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.priratra.AppDriver;
import com.priratra.R;
import com.priratra.activities.launch.slider.MainLauncherActivity;
import com.priratra.activities.main.garage.ActivityAddCar;
import com.priratra.fcm.LaunchPrefs;
import com.priratra.recivers.SmsReceiver;
import com.priratra.utils.MyApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** OTP verification after registration (mode 2) and for a shared user (mode 1); mode 0 is in LoginTest. */
@RunWith(RobolectricTestRunner.class)
public class VerificationTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.freshApp();
        AppDriver.setLocation(28.6139, 77.2090);
        // Marks the first launch as done before any activity starts, so every test begins past it.
        new LaunchPrefs(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
    }

    @Test
    public void registrationIsVerifiedWithResentOtpFromSmsThenAddCarOpens() throws Exception {
        String mob = AppDriver.newMobile();
        ActivityRegistration form = Robolectric.buildActivity(ActivityRegistration.class).setup().get();
        ((EditText) form.findViewById(R.id.id_number)).setText(mob);
        ((EditText) form.findViewById(R.id.id_password)).setText("secret1");
        // Submitting the form moves on to verification, and follow picks up the activity that was
        // started.
        form.findViewById(R.id.id_button_submit).performClick();
        ActivityVerification screen = AppDriver.follow(ActivityVerification.class);

        // The number is shown with the country code in the form "+91 - " followed by the mobile.
        assertTrue(AppDriver.visibleTexts(screen.getWindow().getDecorView()).contains("+91 - " + mob));
        assertEquals(View.GONE, screen.findViewById(R.id.id_password_layout).getVisibility());
        // The first SMS's code is kept so the test can show that the resend produces a different
        // one.
        String first = AppDriver.backend("/outbox/sms?mobile=" + mob).getString("Otp");

        // resend is offered only when the minute is up; it sends a new OTP and restarts the timer
        assertEquals(View.GONE, screen.findViewById(R.id.id_button_resend).getVisibility());
        // Advances the main looper's clock by 61 seconds, just past the one-minute countdown, so
        // the watch reads "00:00" and the resend button can show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("00:00", ((TextView) screen.findViewById(R.id.id_watch)).getText().toString());
        screen.findViewById(R.id.id_button_resend).performClick();
        // Waits up to 10 seconds for the toast that confirms the resend.
        AppDriver.idleUntil(() -> "OTP sent".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(View.GONE, screen.findViewById(R.id.id_button_resend).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.id_linear_watch).getVisibility());
        JSONObject sms = AppDriver.backend("/outbox/sms?mobile=" + mob);
        // The outbox now holds the newer SMS, and its code must differ from the first.
        assertNotEquals(first, sms.getString("Otp"));

        // Hands the SMS to the receiver; the OTP field must then hold exactly the code from the
        // message.
        deliverSms(sms.getString("Sender"), sms.getString("Text"));
        assertEquals(sms.getString("Otp"), ((EditText) screen.findViewById(R.id.id_edit_otp)).getText().toString());
        screen.findViewById(R.id.id_button_submit).performClick();

        ActivityAddCar addCar = AppDriver.follow(ActivityAddCar.class);
        // The add-car screen is started with 1 under the "14" extra.
        assertEquals(1, addCar.getIntent().getIntExtra("14", 0));
        assertTrue(screen.isFinishing());
        assertTrue(MyApplication.isLoggedIn());
        // The session's basic profile keeps the registered number under "Mob".
        assertEquals(mob, MyApplication.getSession().getBasicProfileMap().get("Mob"));
    }

    @Test
    public void sharedUserOpensLinkSetsPasswordAndIsLoggedIn() throws Exception {
        // Two fresh numbers: one owns an account, and the other is shared into it.
        String owner = AppDriver.newMobile(), mob = AppDriver.newMobile();
        String[] account = AppDriver.signUp(owner, true);
        // The owner's uid and token, account[1] and account[2], authorise adding the shared user;
        // the reply carries the link and the new user's Uid.
        JSONObject share = AppDriver.call("POST", "/public/shareduser/add", new JSONObject().put("CC", 91).put("Mob", mob).put("Name", "Asha"), account[1], account[2]);

        // The link opened as an ACTION_VIEW intent on the launcher leads to verification with 1
        // under "14".
        Robolectric.buildActivity(MainLauncherActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(share.getString("Link")))).setup();
        ActivityVerification screen = AppDriver.follow(ActivityVerification.class);
        assertEquals(1, screen.getIntent().getIntExtra("14", 0));
        assertTrue(AppDriver.visibleTexts(screen.getWindow().getDecorView()).contains("+91 - " + mob));

        ((EditText) screen.findViewById(R.id.id_edit_password)).setText("shared1");
        // The OTP comes from the SMS that adding the shared user sent, so no resend is needed
        // here.
        JSONObject sms = AppDriver.backend("/outbox/sms?mobile=" + mob);
        deliverSms(sms.getString("Sender"), sms.getString("Text"));
        screen.findViewById(R.id.id_button_submit).performClick();

        AppDriver.follow(ActivityAddCar.class);
        assertTrue(MyApplication.isLoggedIn());
        // The session's uid is the Uid the share reply assigned, so the login reached the shared
        // account.
        assertEquals(String.valueOf(share.getInt("Uid")), MyApplication.getSession().getUidAndToken()[0]);
        // The password typed during verification now works for an ordinary login, which answers S
        // = 1.
        assertEquals(1, AppDriver.<JSONObject>call("POST", "/public/login", new JSONObject().put("User", mob).put("Pas", "shared1"), null, null).getInt("S"));
    }

    @Test
    public void otpAndPasswordAreCheckedBeforeAndByTheServer() throws Exception {
        String mob = AppDriver.newMobile();
        String uid = AppDriver.signUp(mob, false)[1];
        // Mode 2, with uid, country code 91 and mobile under "1", "17" and "18", opens the screen
        // directly as after registration.
        ActivityVerification screen = Robolectric.buildActivity(ActivityVerification.class, new Intent(RuntimeEnvironment.getApplication(), ActivityVerification.class)
                .putExtra("14", 2).putExtra("1", uid).putExtra("17", 91).putExtra("18", mob)).setup().get();
        EditText otp = screen.findViewById(R.id.id_edit_otp);
        // Three digits are too few for an OTP, so nothing is sent and no snackbar appears within a
        // second of settling.
        otp.setText("123");
        screen.findViewById(R.id.id_button_submit).performClick();
        AppDriver.settle(1000);
        assertNull(AppDriver.snackbarText(screen)); // too short: not sent

        String right = AppDriver.backend("/outbox/sms?mobile=" + mob).getString("Otp");
        // Picks a five-digit code that surely differs from the real one: "22222" if the real OTP
        // is "11111", otherwise "11111".
        otp.setText(right.equals("11111") ? "22222" : "11111");
        screen.findViewById(R.id.id_button_submit).performClick();
        AppDriver.idleUntil(() -> "Incorrect OTP".equals(AppDriver.snackbarText(screen)), 10000);
        // A rejected OTP leaves the app logged out.
        assertFalse(MyApplication.isLoggedIn());

        // outside mode 2 the password must have five characters
        ActivityVerification shared = Robolectric.buildActivity(ActivityVerification.class, new Intent().putExtra("14", 1).putExtra("1", uid)).setup().get();
        ((EditText) shared.findViewById(R.id.id_edit_otp)).setText(right);
        ((EditText) shared.findViewById(R.id.id_edit_password)).setText("abcd");
        // The right OTP with a four-character password fails on the password check instead.
        shared.findViewById(R.id.id_button_submit).performClick();
        AppDriver.idleUntil(() -> "Password must be at least 5 characters".equals(AppDriver.snackbarText(shared)), 5000);
    }

    @Test
    public void smsReceiverPassesTheOtpOnlyFromTheOtpSender() throws Exception {
        // Only the first message reaches the listener, as its leading code; the other sender's
        // text and the three-digit text from the third sender yield nothing.
        List<String> got = new ArrayList<>();
        SmsReceiver.setMessageListener(got::add);
        deliverSms("VM-OTPSRV", "48213 is your OTP");
        deliverSms("VM-BANKSRV", "55555 is your balance");
        deliverSms("AD-OTPSRV", "123");
        assertEquals(List.of("48213"), got);
    }

    // ---------------------------------------------------------------- the host's part

    /** The phone's part: an SMS-DELIVER PDU (GSM 7-bit, alphanumeric sender) broadcast as SMS_RECEIVED. */
    static void deliverSms(String sender, String text) {
        // The PDU is built byte by byte in the 3GPP SMS-DELIVER layout, matching the "3gpp" format
        // extra the receiver decodes with.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        // The address length counts semi-octets of the packed sender: "VM-OTPSRV" has 9
        // characters, which is 63 bits, and (63 + 3) / 4 gives 16 semi-octets, the 8 bytes that
        // septets returns.
        pdu.write((sender.length() * 7 + 3) / 4); // sender length in semi-octets
        pdu.write(0xD0); // alphanumeric sender
        pdu.writeBytes(septets(sender));
        pdu.writeBytes(new byte[]{0x00, 0x00, 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}); // protocol, 7-bit coding, time
        // With 7-bit coding the user data length counts septets, so it is the character count and
        // not the packed byte count.
        pdu.write(text.length());
        pdu.writeBytes(septets(text));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
        // Runs the queued broadcast on the main looper so the receiver has acted before the caller
        // checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Packs text of the GSM default alphabet's ASCII part (letters, digits, space, '-', '.') into septets. */
    private static byte[] septets(String text) {
        // Room for ceil(7n / 8) bytes: 17 characters take 119 bits, and (119 + 7) / 8 gives 15
        // bytes.
        byte[] out = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            // Character i starts at bit 7i, which is byte i*7/8 at bit i*7%8; for i = 1 that is
            // byte 0, bit 7.
            int bits = text.charAt(i) & 0x7f, at = i * 7 / 8, shift = i * 7 % 8;
            // The compound assignment narrows to a byte and drops the bits that do not fit; the
            // next line writes those bits into the following byte.
            out[at] |= bits << shift;
            // A septet overflows its byte whenever shift + 7 exceeds 8, that is when shift > 1;
            // for i = 1 the six leftover bits go into byte 1 as bits >> 1.
            if (shift > 1) out[at + 1] |= bits >> (8 - shift);
        }
        return out;
    }

    @After
    public void endRequests() throws Exception {
        AppDriver.endRequests();
    }
}
