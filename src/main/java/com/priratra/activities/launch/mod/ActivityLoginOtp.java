/*
 * Runs the OTP step of login for the loginInfo passed in under extra "13". The screen closes if
 * that extra is missing or a session already exists. A 30-second countdown runs first, and when it
 * ends the resend button and the other login choices appear. The OTP is typed in, or filled from
 * an incoming SMS, which also submits it. A successful login saves the session and starts
 * ProfileService, and onResult then opens ActivityHome. Back and the back button stop the timer
 * and cancel the login request.
 */
package com.priratra.activities.launch.mod;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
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
import com.priratra.activities.main.home.ActivityHome;
import com.priratra.callbacks.ServiceCallbacks.MessageListener;
import com.priratra.fcm.FcmTokenStore;
import com.priratra.model.LoginInfo;
import com.priratra.network.ErrorHandler;
import com.priratra.network.RequestCanceller;
import com.priratra.network.RequestHelper;
import com.priratra.otp.ActionResultReceiver;
import com.priratra.recivers.SmsReceiver;
import com.priratra.services.get.ProfileService;
import com.priratra.utils.MyApplication;
import com.priratra.utils.helpers.SnackbarHelper;
import com.priratra.utils.system.NetworkUtils;
import com.priratra.utils.system.PermissionUtils;
import com.priratra.utils.system.ToastUtils;
import com.priratra.utils.system.UiHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLoginOtp extends AppCompatActivity implements ActionResultReceiver.ResultCallback
{
    /**
     * Null when no timer is running, because cancelCountdown sets it back to null.
     */
    private CountDownTimer countdownTimer;
    private EditText otpInput;
    private Button resendButton;
    private TextView timerView;
    private UiHelper progressHelper;
    private LoginInfo loginInfo;
    /**
     * The latest login request, cancelled by releaseResources.
     */
    private JsonObjectRequest loginRequest;
    private com.priratra.network.JsonObjectRequest pendingRequest;

    /**
     * Posts the OTP together with the mobile, device name, Android id, app version, OS version and
     * FCM token. If a put fails, the error is printed and the request is sent with the fields
     * gathered so far.
     */
    private void requestLoginWithOtp(String otp)
    {
        this.progressHelper.showProgressDialog();
        JSONObject params = new JSONObject();
        try
        {
            params.put("OTP", otp);
            params.put("User", this.loginInfo.getMobile());
            params.put("DName", this.progressHelper.getDeviceName());
            params.put("DId", this.progressHelper.getAndroidId());
            params.put("AppV", getString(R.string.string_app_version));
            params.put("OsV", this.progressHelper.getOsVersion());
            params.put("Fcm", new FcmTokenStore(this).getFcmToken());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        this.loginRequest = new JsonObjectRequest(Request.Method.POST, "https://api.service.example/public/loginwithotp", params,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        // Writes the raw reply to the debug log.
                        ToastUtils.logDebug(response.toString());
                        ActivityLoginOtp.this.progressHelper.dismissProgressDialog();
                        ActivityLoginOtp.this.handleOtpResponse(response);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        ActivityLoginOtp.this.progressHelper.dismissProgressDialog();
                        ErrorHandler.handleErrorWithoutLogout(ActivityLoginOtp.this, error);
                    }
                });
        RequestHelper.addRequest(this.loginRequest);
    }

    /**
     * On status 1, a "D" object with non-null Uid and T is required. Email, Dp and Name are
     * optional and become null when missing. If D, Uid or T is missing, the method returns false
     * and shows no message. Other statuses show the same messages as the login screen.
     */
    private boolean handleOtpResponse(JSONObject response)
    {
        try
        {
            if (response == null || !hasField(response, "S"))
            {
                return false;
            }
            int status_code = response.getInt("S");
            if (status_code == 1)
            {
                if (hasField(response, "D"))
                {
                    JSONObject data = response.getJSONObject("D");
                    if (hasField(data, "Uid") && hasField(data, "T"))
                    {
                        String email = hasField(data, "Email") ? data.getString("Email") : null;
                        String picture = hasField(data, "Dp") ? data.getString("Dp") : null;
                        String name = hasField(data, "Name") ? data.getString("Name") : null;
                        // Stores the Uid, T, name, email, picture, country code and mobile in the
                        // session. The other arguments are passed as shown.
                        MyApplication.getSession().saveSession(data.getString("Uid"), data.getString("T"), null, 0, 1, name, email, picture, this.loginInfo.getCountryCode(), this.loginInfo.getMobile());
                        // The screen does not move on here. It waits for the profile service to
                        // report back in onResult.
                        registerProfileSync();
                        return true;
                    }
                }
                return false;
            }
            if (status_code == 6)
            {
                SnackbarHelper.showSnackbar(this, R.string.stringStatusLoginSix);
            }
            else if (status_code == 5)
            {
                SnackbarHelper.showSnackbar(this, R.string.stringStatusLoginFive);
            }
            else if (status_code == 2)
            {
                SnackbarHelper.showSnackbar(this, R.string.stringStatusLoginOne);
            }
            else if (status_code == 4)
            {
                SnackbarHelper.showSnackbar(this, R.string.stringStatusLoginFour);
            }
            else
            {
                SnackbarHelper.showSnackbar(this, R.string.connection_something_went_wrong);
            }
            return false;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    private boolean hasField(JSONObject response, String name)
    {
        return response != null && response.has(name) && !response.isNull(name);
    }

    /**
     * The number label reads "+<code> - <mobile>", taken from loginInfo.
     */
    private void initViews()
    {
        this.timerView = (TextView) findViewById(R.id.id_watch);
        ((TextView) findViewById(R.id.id_text_number))
                .setText("+" + loginInfo.getCountryCode() + " - " + loginInfo.getMobile());
        this.otpInput = (EditText) findViewById(R.id.id_edit_otp);
    }

    /**
     * Runs on create and again after each successful resend. A new timer is made and started on
     * each call.
     */
    private void startCountdown()
    {
        // Resend stays hidden until the countdown ends.
        findViewById(R.id.id_linear_watch).setVisibility(View.VISIBLE);
        this.resendButton = (Button) findViewById(R.id.id_button_resend);
        this.resendButton.setVisibility(View.GONE);
        // 30 second wait before resending the OTP is offered
        this.countdownTimer = new CountDownTimer(30000, 1000)
        {
            @Override
            public void onFinish()
            {
                // At the end, the timer reads 00:00. The countdown row is hidden, and the
                // alternate row, the "or" row and the resend button are shown.
                ActivityLoginOtp.this.timerView.setText(String.format("%02d", 0) + ":" + String.format("%02d", 0));
                ActivityLoginOtp.this.findViewById(R.id.id_linear_watch).setVisibility(View.GONE);
                ActivityLoginOtp.this.findViewById(R.id.id_linear_alternate).setVisibility(View.VISIBLE);
                ActivityLoginOtp.this.findViewById(R.id.id_linear_or).setVisibility(View.VISIBLE);
                ActivityLoginOtp.this.findViewById(R.id.id_button_resend).setVisibility(View.VISIBLE);
            }

            @Override
            public void onTick(long millisUntilFinished)
            {
                // With 25400 ms left, seconds is 25, which gives "00:25". At the start, 30000 ms
                // gives "00:30".
                int seconds = (int) (millisUntilFinished / 1000);
                ActivityLoginOtp.this.timerView.setText(String.format("%02d", seconds / 60) + ":" + String.format("%02d", seconds % 60));
            }
        };
        this.countdownTimer.start();
    }

    private void showAnimation()
    {
        AppCompatImageView animation = (AppCompatImageView) findViewById(R.id.id_image_animation);
        animation.setImageResource(R.drawable.avd_clock_begin);
        this.progressHelper.startAnimation(animation);
    }

    /**
     * Accepts the OTP only when validateNotEmpty reports false and the text has at least 4
     * characters. For example, "123" is rejected and "1234" is accepted. There is no upper length
     * check.
     */
    private boolean isOtpValid()
    {
        if ((this.progressHelper.validateNotEmpty(this.otpInput) || this.otpInput.getText().length() < 4) ? false : true)
        {
            return true;
        }
        return false;
    }

    /**
     * The receiver's Handler is created on the thread that handles the Volley reply.
     * ProfileService reports back through the receiver, which calls onResult on this activity.
     */
    private void registerProfileSync()
    {
        ActionResultReceiver receiver = new ActionResultReceiver(new Handler());
        receiver.setCallback(this);
        startService(new Intent(Intent.ACTION_SYNC, null, this, ProfileService.class).putExtra("RECEIVER", receiver));
    }

    /**
     * The resend button is disabled until a reply arrives. On success, resend and the "or" row are
     * hidden, a toast is shown and the countdown restarts. An unsuccessful response shows the
     * no-internet snackbar, and a Volley error goes to handleError.
     */
    private void resendOtp()
    {
        this.progressHelper.showProgressDialog();
        this.resendButton.setEnabled(false);
        JSONObject params = new JSONObject();
        try
        {
            params.put("User", this.loginInfo.getMobile());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        RequestHelper.addRequest(new com.priratra.network.JsonObjectRequest(Request.Method.POST, "https://api.service.example/public/resendloginotp", params.toString(), new Response.Listener<NetworkResponse>()
        {
            @Override
            public void onResponse(NetworkResponse response)
            {
                ActivityLoginOtp.this.progressHelper.dismissProgressDialog();
                ActivityLoginOtp.this.resendButton.setEnabled(true);
                if (RequestHelper.isSuccess(response))
                {
                    ActivityLoginOtp.this.resendButton.setVisibility(View.GONE);
                    ActivityLoginOtp.this.findViewById(R.id.id_linear_or).setVisibility(View.GONE);
                    ToastUtils.showToastWithTypeCode(ActivityLoginOtp.this, ActivityLoginOtp.this.getString(R.string.otp_sent), 1);
                    ActivityLoginOtp.this.startCountdown();
                    return;
                }
                SnackbarHelper.showSnackbar(ActivityLoginOtp.this, R.string.connection_check_no_internet);
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                ActivityLoginOtp.this.resendButton.setEnabled(true);
                ActivityLoginOtp.this.progressHelper.dismissProgressDialog();
                ErrorHandler.handleError(ActivityLoginOtp.this, error);
            }
        }));
    }

    /**
     * Stops the timer, then cancels both requests and keeps the value that cancelRequest returns
     * for each.
     */
    private void releaseResources()
    {
        cancelCountdown();
        this.pendingRequest = RequestCanceller.cancelRequest(this.pendingRequest);
        this.loginRequest = RequestCanceller.cancelRequest(this.loginRequest);
    }

    private void listenForSms()
    {
        // Registers the listener only when both permission checks, with codes 123 and 124, return
        // true. Otherwise the OTP has to be typed in.
        if (PermissionUtils.requestPermission(this, 123) && PermissionUtils.requestPermission(this, 124))
        {
            // Fill in and submit the OTP as soon as the SMS arrives
            SmsReceiver.setMessageListener(new MessageListener()
            {
                @Override
                public void onMessage(String message)
                {
                    ActivityLoginOtp.this.otpInput.setText(message);
                    // The view is not used by onClickSubmit, so null is passed.
                    ActivityLoginOtp.this.onClickSubmit(null);
                }
            });
        }
    }

    @Override
    public void onResult(int resultCode, Bundle resultData)
    {
        // The dialog is dismissed before acting on the result. Result 1 means success, 2 shows a
        // generic error, and any other code is ignored.
        this.progressHelper.dismissProgressDialog();
        switch (resultCode)
        {
            case 1:
                ToastUtils.showToastWithTypeCode(this, "Welcome to Example", 1);
                cancelCountdown();
                startActivity(new Intent(this, ActivityHome.class));
                // Marks the login state after ActivityHome has been started and before this screen
                // finishes.
                MyApplication.updateLoginState();
                finish();
                return;
            case 2:
                SnackbarHelper.showSnackbar(this, R.string.connection_something_went_wrong);
                return;
            default:
                return;
        }
    }

    public void cancelCountdown()
    {
        if (this.countdownTimer != null)
        {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
        }
    }

    @Override
    public void onBackPressed()
    {
        releaseResources();
        super.onBackPressed();
    }

    public void onClickBack(View view)
    {
        releaseResources();
        finish();
    }

    /**
     * Stops the timer, moves to password login with the same loginInfo, and closes this screen.
     */
    public void onClickLoginWith(View view)
    {
        cancelCountdown();
        startActivity(new Intent(this, ActivityLoginPassword.class)
                .putExtra("13", this.loginInfo));
        finish();
    }

    /**
     * Restarts the clock animation, then shows the dialog and sends the resend request.
     */
    public void onClickResend(View view)
    {
        showAnimation();
        this.progressHelper.showProgressDialog();
        resendOtp();
    }

    /**
     * Checks the network first. An OTP that fails isOtpValid is dropped with no message.
     */
    public void onClickSubmit(View view)
    {
        if (NetworkUtils.isNetworkAvailable(this))
        {
            if (isOtpValid())
            {
                requestLoginWithOtp(String.valueOf(this.otpInput.getText()));
            }
        }
        else
        {
            SnackbarHelper.showSnackbar(this, R.string.connection_check_no_internet);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Checks for a session before reading the extra.
        if (MyApplication.isLoggedIn())
        {
            finish();
            return;
        }
        this.loginInfo = getIntent().getParcelableExtra("13");
        // If the extra is missing, the screen finishes before any layout is set, and the other
        // fields stay null.
        if (this.loginInfo == null)
        {
            finish();
            return;
        }
        // The views are looked up before listenForSms, because the SMS callback writes into
        // otpInput.
        setContentView(R.layout.activity_login_otp);
        this.progressHelper = new UiHelper(this);
        initViews();
        showAnimation();
        listenForSms();
        startCountdown();
    }

    @Override
    protected void onDestroy()
    {
        // The SMS listener is static, so it is cleared to stop it filling in this finished screen.
        SmsReceiver.setMessageListener(null);
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow()
    {
        this.progressHelper.hideKeyboard();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onResume()
    {
        // If a session exists on return, this screen closes.
        super.onResume();
        if (MyApplication.isLoggedIn())
        {
            finish();
        }
    }

}
