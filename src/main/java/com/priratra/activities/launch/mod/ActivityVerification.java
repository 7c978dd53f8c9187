/*
 * Verifies a one-time code that the user types or that arrives by SMS, for one of three flows
 * chosen by the int extra "14". Mode 0 posts the code with a new password, mode 1 confirms a
 * shared user with a password and device details and then logs in, and other modes confirm the
 * code alone. onCreate reads the mode and builds the UiHelper first, because every later step uses
 * it; it then wires the views and the SMS listener, and starts a 60-second countdown that keeps
 * the resend button hidden. Each request shows a progress dialog that both of its callbacks
 * dismiss, and the timer is cancelled before the screen closes.
 */
package com.priratra.activities.launch.mod;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.priratra.R;
import com.priratra.activities.main.garage.ActivityAddCar;
import com.priratra.callbacks.ServiceCallbacks;
import com.priratra.fcm.FcmTokenStore;
import com.priratra.network.ErrorHandler;
import com.priratra.network.RequestCanceller;
import com.priratra.network.RequestHelper;
import com.priratra.recivers.SmsReceiver;
import com.priratra.utils.MyApplication;
import com.priratra.utils.helpers.SnackbarHelper;
import com.priratra.utils.system.NetworkUtils;
import com.priratra.utils.system.PermissionUtils;
import com.priratra.utils.system.ToastUtils;
import com.priratra.utils.system.UiHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityVerification extends AppCompatActivity implements View.OnClickListener {

    /**
     * Starts false, so the first tap on the eye icon masks the password and the next tap shows it
     * again.
     */
    private boolean passwordHidden;
    /**
     * Kept in a field, like confirmRequest, so that onBackPressed can cancel it while it is
     * pending.
     */
    private com.priratra.network.JsonObjectRequest passwordRequest;
    private JsonObjectRequest confirmRequest;
    private
    Button resendButton;
    private EditText otpInput;
    private EditText passwordInput;
    /**
     * Set to null by cancelTimer, so further calls to cancelTimer do nothing.
     */
    private CountDownTimer timer;
    private TextView timerText;
    /**
     * 0 means a new password after a reset, 1 means a shared user, and 2 means a flow with no
     * password field; it defaults to 0 when the extra is absent.
     */
    private int mode;
    /**
     * Created in onCreate; no other method here can run before that assignment.
     */
    private UiHelper deviceHelper;

    // submits the new password together with the otp
    private void submitNewPassword(String otp, String password) {
        // The server expects the new password under "Pas" and the code under "OTP".
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Pas", password);
            jsonObject.put("OTP", otp);

        } catch (JSONException e) {
            // If a put fails, the request is still sent with whichever fields were added.
            e.printStackTrace();
        }


        this.deviceHelper.showProgressDialog();
        // The path ends with the user id from extra "1". This request type delivers the raw
        // NetworkResponse, so RequestHelper.isSuccess decides success and not a status field.
        this.passwordRequest = new com.priratra.network.JsonObjectRequest(Request.Method.POST, "https://api.service.example/public/password/afterforgot/" + getIntent().getStringExtra("1"), jsonObject,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {

                        ActivityVerification.this.deviceHelper.dismissProgressDialog();

                        if (RequestHelper.isSuccess(response)) {

                            // cancel the ongoing timer
                            cancelTimer();

                            ToastUtils.showToastWithType(ActivityVerification.this, "Password Changed Successfully");

                            // A caller that started this screen for a result can tell from
                            // RESULT_OK that the password changed.
                            ActivityVerification.this.setResult(RESULT_OK);
                            finish();
                        } else {
                            // Any response that is not a success is reported as an incorrect code.
                            SnackbarHelper.showSnackbar(ActivityVerification.this, R.string.string_message_incorrect_otp);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ActivityVerification.this.deviceHelper.dismissProgressDialog();

                ErrorHandler.handleError(ActivityVerification.this, error);
            }
        }) {

            // attach the helper's headers to the request
            @Override
            public Map<String, String> getHeaders() {

                return ActivityVerification.this.deviceHelper.getHeaders();

            }

            // overriding the request priority
            @Override
            public Request.Priority getPriority() {
                return Request.Priority.HIGH;
            }

        };

        RequestHelper.addRequest(passwordRequest);

    }

    // validate the otp
    private void verifyOtp(String otp, String password) {

        // The body stays null outside mode 1, and the code then travels only in the URL path.
        String url;
        JSONObject jsonObject = null;

        // mode 1 confirms a shared user
        if (mode == 1) {

            url = "https://api.service.example/public/confirmshareduser";
            jsonObject = new JSONObject();
            try {
                jsonObject.put("Uid", getIntent().getStringExtra("1"));
                jsonObject.put("Pas", password);
                jsonObject.put("OTP", otp);
                jsonObject.put("DName", this.deviceHelper.getDeviceName()); // device name
                jsonObject.put("DId", this.deviceHelper.getAndroidId()); // device id
                jsonObject.put("AppV", getString(R.string.string_app_version)); // app version
                jsonObject.put("OsV", this.deviceHelper.getOsVersion()); // OS version
                // The FCM token is sent along with the device fields when a shared user is
                // confirmed.
                jsonObject.put("Fcm", new FcmTokenStore(this).getFcmToken());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            url = "https://api.service.example/public/confirmotp/" + otp;
        }


        this.deviceHelper.showProgressDialog();

        this.confirmRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        ActivityVerification.this.deviceHelper.dismissProgressDialog();

                        // A null response shows no message; the dialog is already dismissed.
                        if (response != null) {

                            try {
                                if (ActivityVerification.this.deviceHelper.hasValue(response, "S")) {

                                    // A status of 1 with no "T" token does nothing: the user stays
                                    // on this screen and sees no message.
                                    if (response.getInt("S") == 1) {

                                        // if status is 1 OTP is matched
                                        // save the token in prefs
                                        // navigate to add car

                                        if (ActivityVerification.this.deviceHelper.hasValue(response, "T")) {
                                            // clear the prefs on successful login
                                            MyApplication.getSession().clearAll();
                                            // successfully logged in
                                            MyApplication.getSession().saveLogin(getIntent().getStringExtra("1"), response.getString("T"),
                                                    getIntent().getIntExtra("17", 91),
                                                    getIntent().getStringExtra("18"));


                                            // The session is cleared and then refilled with the
                                            // user id, token, country code and number before the
                                            // login state is refreshed, so no older login data
                                            // remains.
                                            MyApplication.updateLoginState();

                                            cancelTimer();
                                            // Passes 1 under "14" to the next screen; this
                                            // activity then closes, so back does not return to it.
                                            startActivity(new Intent(ActivityVerification.this, ActivityAddCar.class).putExtra("14", 1));
                                            finish();
                                        }

                                    } else {
                                        SnackbarHelper.showSnackbar(ActivityVerification.this, R.string.string_message_incorrect_otp);
                                    }

                                } else
                                    SnackbarHelper.showSnackbar(ActivityVerification.this, R.string.string_message_incorrect_otp);


                            } catch (JSONException e) {
                                // A malformed field is only logged, and the user sees no message.
                                e.printStackTrace();
                            }
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                ActivityVerification.this.deviceHelper.dismissProgressDialog();

                // Every error here, network failures included, is reported as an incorrect code
                // rather than passed to ErrorHandler.
                SnackbarHelper.showSnackbar(ActivityVerification.this, R.string.string_message_incorrect_otp);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // This request sends only the user id header, not the helper's headers.
                Map<String, String> headers = new HashMap<>();
                headers.put("Uid", getIntent().getStringExtra("1"));
                return headers;
            }


        };

        RequestHelper.addRequest(this.confirmRequest);
    }

    private void setupToolbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.id_app_bar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    // sets up the number text and the input views
    private void setupViews() {
        this.timerText = (TextView) findViewById(R.id.id_watch);
        TextView numberText = (TextView) findViewById(R.id.id_text_number);
        // With country code 91 (also the default when extra "17" is absent) and number 9876543210,
        // this shows "+91 - 9876543210".
        numberText.setText("+" + getIntent().getIntExtra("17", 91) + " - " + getIntent().getStringExtra("18"));
        findViewById(R.id.id_button_submit).setOnClickListener(this);
        findViewById(R.id.id_button_resend).setOnClickListener(this);
        // passwordInput is assigned later, in setupPasswordField, and only when mode is not 2.
        this.otpInput = (EditText) findViewById(R.id.id_edit_otp);
    }

    // starts the one minute countdown and hides the resend button until it ends
    private void startCountdown() {

        findViewById(R.id.id_linear_watch).setVisibility(View.VISIBLE);

        this.resendButton = (Button) findViewById(R.id.id_button_resend);
        // The resend button stays hidden until onFinish shows it again.
        this.resendButton.setVisibility(View.GONE);

        // Runs 60 000 ms in total and calls onTick about once every 1000 ms.
        this.timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onFinish() {
                // Shows "00:00", then swaps the clock for the resend button.
                ActivityVerification.this.timerText.setText(String.format("%02d", 0) + ":" + String.format("%02d", 0));
                findViewById(R.id.id_linear_watch).setVisibility(View.GONE);
                findViewById(R.id.id_button_resend).setVisibility(View.VISIBLE);
            }

            @Override
            public void onTick(long millis) {
                // For example, 59 500 ms left gives 59 seconds, 0 minutes, and the text "00:59".
                int seconds = (int) (millis / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;
                ActivityVerification.this.timerText.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
            }
        };

        this.timer.start();
    }

    // shows the clock animation
    private void showClockAnimation() {

        AppCompatImageView animationImage = (AppCompatImageView) findViewById(R.id.id_image_animation);
        animationImage.setImageResource(R.drawable.avd_clock_begin);
        this.deviceHelper.startAnimation(animationImage);

    }

    // validates inputs
    private boolean validateInputs() {

        // Stays false unless one of the paths below proves every required field valid.
        boolean valid = false;

        // The code goes on only when validateNotEmpty returns false for the field. "123" fails the
        // length check, and "1234" passes it.
        if (!this.deviceHelper.validateNotEmpty(this.otpInput) && this.otpInput.getText().length() >= 4) // check if the otp input is not empty and has at least 4 characters
        {
            if (this.mode != 2) // mode 2 has no password field, every other mode checks the password
            {
                String password = String.valueOf(this.passwordInput.getText());

                // If validateNotEmpty reports the password field, valid stays false and this method
                // shows no length message.
                if (!this.deviceHelper.validateNotEmpty(this.passwordInput)) // if the password field has some value
                {
                    // For example, "abcd" (4 characters) is rejected and highlighted, while
                    // "abcde" passes and turns the success colour.
                    if (password.length() < 5) // check if the password length is less than 5 then
                    {
                        this.passwordInput.requestFocus();
                        this.passwordInput.setSelected(true); // mark the edit text
                        this.passwordInput.setTextColor(getResources().getColor(R.color.colorErrorMessage));
                        SnackbarHelper.showSnackbar(this, R.string.string_utility_password_length);
                    } else {
                        this.passwordInput.setSelected(false); // else set it to false so that default color is used
                        this.passwordInput.setTextColor(getResources().getColor(R.color.colorTextSuccess));
                        valid = true;
                    }

                }

            } else {
                valid = true;
            }

        }

        return valid;

    }

    // resend otp to the user
    private void resendOtp() {

        this.deviceHelper.showProgressDialog();

        // Disabled so that repeat taps don't queue more resends; both callbacks enable it again.
        this.resendButton.setEnabled(false);

        com.priratra.network.JsonObjectRequest resendRequest = new com.priratra.network.JsonObjectRequest(Request.Method.POST, "https://api.service.example/public/resendotp",
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {

                        ActivityVerification.this.deviceHelper.dismissProgressDialog();
                        ActivityVerification.this.resendButton.setEnabled(true);

                        if (RequestHelper.isSuccess(response)) {
                            // On success the button is hidden again and a new 60-second countdown
                            // starts, so the user has to wait before the next resend.
                            ActivityVerification.this.resendButton.setVisibility(View.GONE);

                            ToastUtils.showToastWithTypeCode(ActivityVerification.this, getString(R.string.otp_sent), 1);
                            startCountdown();

                        } else {
                            // A response that is not a success is reported as a connection
                            // problem.
                            SnackbarHelper.showSnackbar(ActivityVerification.this, R.string.connection_check_no_internet);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                ActivityVerification.this.resendButton.setEnabled(true);

                ActivityVerification.this.deviceHelper.dismissProgressDialog();

                ErrorHandler.handleError(ActivityVerification.this, error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Like the confirm request, this one identifies the user only by the "Uid" header.
                headers.put("Uid", getIntent().getStringExtra("1"));
                return headers;
            }

            @Override
            public Request.Priority getPriority() {
                return Request.Priority.HIGH;
            }
        };

        RequestHelper.addRequest(resendRequest);

    }

    // fills the otp input from incoming sms once both sms permissions are granted
    private void startSmsListener() {

        // Both permission checks must return true during this call; otherwise no listener is
        // registered and the code has to be typed in.
        if (PermissionUtils.requestPermission(ActivityVerification.this, 123) && PermissionUtils.requestPermission(ActivityVerification.this, 124)) {
            // bind activity with the receiver
            SmsReceiver.setMessageListener(new ServiceCallbacks.MessageListener() {
                @Override
                public void onMessage(String messageText) {
                    // The whole message text goes into the field; validateInputs checks only its
                    // length.
                    ActivityVerification.this.otpInput.setText(messageText);
                }
            });
        }

    }

    // hide and show layout based on mode
    public void setupPasswordField(){

        // In mode 2, passwordInput stays null, which is why validateInputs and onClick read it
        // only when mode is not 2.
        if (this.mode == 2){
            findViewById(R.id.id_password_layout).setVisibility(View.GONE);
        }else {
            findViewById(R.id.id_password_layout).setVisibility(View.VISIBLE);
            this.passwordInput = (EditText) findViewById(R.id.id_edit_password);
        }

    }

    /**
     * Stop counter
     */
    public void cancelTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    @Override
    public void onBackPressed() {

        cancelTimer();

        // cancel the ongoing requests
        this.passwordRequest = RequestCanceller.cancelRequest(this.passwordRequest);
        // Each field takes the value that cancelRequest returns.
        this.confirmRequest = RequestCanceller.cancelRequest(this.confirmRequest);

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        // Both buttons are blocked while offline, so no request is queued without a connection.
        if (NetworkUtils.isOnline(this)) {

            switch (v.getId()) {

                case R.id.id_button_resend:

                    showClockAnimation();
                    this.deviceHelper.showProgressDialog();
                    resendOtp();
                    break;

                case R.id.id_button_submit:
                    if (validateInputs()){
                        // Mode 0 resets the password, mode 1 confirms with the password, and any
                        // other mode passes null because it has no password field.
                        if (this.mode == 0) {
                            submitNewPassword(String.valueOf(this.otpInput.getText()), this.passwordInput.getText().toString());
                        } else {
                            verifyOtp(String.valueOf(this.otpInput.getText()), this.mode == 1 ? this.passwordInput.getText().toString() : null);
                        }
                    }
                    break;
            }

        } else {
            SnackbarHelper.showSnackbar(ActivityVerification.this, R.string.connection_check_no_internet);
        }
    }

    public void onClickBack(View v) {
        // Cancelling first stops onTick from writing to views after the screen closes.
        cancelTimer();
        finish();
    }

    public void onClickEye(View v){

        AppCompatImageView imageView = (AppCompatImageView)findViewById(R.id.id_image_eye);

        if (!this.passwordHidden) {
            // image show
            imageView.setImageResource(R.drawable.icon_vd_eye_on);
            this.passwordHidden = true;
            // Masks the password text; setting the method to null below shows it in plain form.
            this.passwordInput.setTransformationMethod(new PasswordTransformationMethod());
        } else {
            // image hide
            imageView.setImageResource(R.drawable.icon_vd_eye_off);
            this.passwordHidden = false;
            this.passwordInput.setTransformationMethod(null);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.launch_activity_verification);

        // A missing extra gives 0, the password-reset flow.
        this.mode = getIntent().getIntExtra("14", 0);

        this.deviceHelper = new UiHelper(ActivityVerification.this);

        setupToolbar();

        setupViews();

        showClockAnimation();

        // This must come after setupViews, because the listener writes into otpInput.
        startSmsListener();

        // This must come before any submit in modes 0 and 1, because it assigns passwordInput.
        setupPasswordField();

        startCountdown();

    }

    @Override
    public void onDetachedFromWindow() {

        // Hides the keyboard while the window is still attached.
        this.deviceHelper.hideKeyboard();

        super.onDetachedFromWindow();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // The timer is stopped before the up arrow closes the screen; the item is still
                // passed to super afterwards.
                cancelTimer();
                finish();

                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // If a login is already stored, for example after a shared user signs in, this screen
        // closes each time it resumes.
        super.onResume();

        // if the user is already logged in
        if (MyApplication.isLoggedIn())
            finish();

    }


}
