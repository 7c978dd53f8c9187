/*
 * Signs a user in with a password for an account handed over in the "13" intent extra, then syncs
 * the profile before opening the home screen. A submit click runs validatePassword, which copies
 * the password into accountData. requestLogin then posts it with device details.
 * handleLoginResponse saves the session and starts ProfileService with a result receiver, whose
 * answer arrives in onResult. One progress dialog spans the request and the sync. onCreate,
 * initialize and onResume each finish the activity once MyApplication reports a login.
 */
package com.priratra.activities.launch.mod;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.priratra.R;
import com.priratra.activities.common.ActivityFeedback;
import com.priratra.activities.main.home.ActivityHome;
import com.priratra.fcm.FcmTokenStore;
import com.priratra.model.LoginInfo;
import com.priratra.network.ErrorHandler;
import com.priratra.network.RequestCanceller;
import com.priratra.network.RequestHelper;
import com.priratra.otp.ActionResultReceiver;
import com.priratra.services.get.ProfileService;
import com.priratra.utils.MyApplication;
import com.priratra.utils.helpers.SnackbarHelper;
import com.priratra.utils.system.NetworkUtils;
import com.priratra.utils.system.ToastUtils;
import com.priratra.utils.system.UiHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLoginPassword extends AppCompatActivity implements View.OnClickListener, ActionResultReceiver.ResultCallback {

    /**
     * Created in initialize; used for keyboard hiding, password validation, the progress dialog
     * and device details for the request body.
     */
    private UiHelper formHelper;
    private TextInputEditText passwordInput;

    /**
     * Kept so a back press can cancel the request in flight; it stays null until the first submit.
     */
    private JsonObjectRequest loginRequest;
    /**
     * Must be non-null after initialize. It carries the country code and mobile from the intent,
     * and validatePassword adds the password.
     */
    private LoginInfo accountData;
    /**
     * Passed to saveSession as the login type; every submit sets it to 1 before the request is
     * built.
     */
    private int loginType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MyApplication.isLoggedIn()) {
            finish();
        } else {
            initialize();
        }
    }

    public void initialize() {
        if (!MyApplication.isLoggedIn()) {
            setContentView(R.layout.activity_login_password);
            formHelper = new UiHelper(this);
            // A missing extra finishes the activity before any view is bound, so the later methods
            // can rely on accountData being non-null.
            accountData = getIntent().getParcelableExtra("13");
            if (accountData != null) {
                initViews();
                setupListeners();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    private void initViews() {
        passwordInput = findViewById(R.id.id_password);
        TextView phoneNumber = findViewById(R.id.id_text_number);
        // For example, country code 91 and mobile 12345 show as "+91 - 12345".
        String number = "+" + accountData.getCountryCode() + " - " + accountData.getMobile();
        phoneNumber.setText(number);
    }

    private void setupListeners() {
        findViewById(R.id.id_button_submit).setOnClickListener(this);
    }

    public void onClickContactUs(View view) {
        startActivity(new Intent(this, ActivityFeedback.class).putExtra("10", getString(R.string.string_activity_name_contact_us)));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancels a login still in flight, so its callbacks cannot save a session after the user
        // has left.
        cancelLoginRequest();
    }

    public void onClickBack(View view) {
        finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.id_button_submit:
                formHelper.hideKeyboard();
                if (validatePassword()) {
                    // Set before requestLogin so the value is ready when saveSession records it.
                    loginType = 1;
                    if (NetworkUtils.isConnected(this)) {
                        requestLogin();
                    } else {
                        // No request is sent while offline; the user stays on the form.
                        SnackbarHelper.showSnackbar(this, R.string.connection_check_no_internet);
                    }
                }
                break;
        }
    }

    private boolean validatePassword() {
        // UiHelper reports true when the entered password is not acceptable
        if (formHelper.validatePassword(passwordInput)) {
            return false;
        } else {
            passwordInput.setTextColor(getResources().getColor(R.color.colorWhite));
            // requestLogin reads the password from here, not from the field.
            accountData.setPassword(passwordInput.getText().toString());
            return true;
        }
    }

    private void requestLogin() {
        // Dismissed by the error listener, by onResponse when handleLoginResponse returns false,
        // or later in onResult.
        formHelper.showProgressDialog();

        JSONObject jsonLoginRequest = new JSONObject();
        // A JSONException is only printed, and the request is still sent with the fields added
        // before it.
        try {
            jsonLoginRequest.put("Pas", accountData.getPassword());
            jsonLoginRequest.put("User", accountData.getMobile());
            jsonLoginRequest.put("DName", formHelper.getDeviceName());
            jsonLoginRequest.put("DId", formHelper.getAndroidId());
            jsonLoginRequest.put("AppV", getString(R.string.string_app_version));
            jsonLoginRequest.put("OsV", formHelper.getOsVersion());
            jsonLoginRequest.put("Fcm", new FcmTokenStore(this).getFcmToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        loginRequest = new JsonObjectRequest(Request.Method.POST, "https://api.backend.example/public/login", jsonLoginRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // On success the progress dialog stays until the profile sync reports back
                if (!handleLoginResponse(response)) {
                    formHelper.dismissProgressDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                formHelper.dismissProgressDialog();
                ErrorHandler.handleErrorWithoutLogout(ActivityLoginPassword.this, error);
            }
        });
        // Volley calls the listeners below on the main thread, so they can touch views and show
        // snackbars directly.
        RequestHelper.addRequest(loginRequest);
    }

    /**
     * Returns true only for status 1 with a "D" object that holds both "Uid" and "T"; then the
     * session is saved and the profile sync started. Status 1 without those fields returns false
     * and shows no message. A null response or a missing "S" also returns false silently.
     */
    private boolean handleLoginResponse(JSONObject response) {
        try {
            if (response != null && hasValue(response, "S")) {
                int status = response.getInt("S");
                if (status == 1) {
                    if (hasValue(response, "D")) {
                        JSONObject data = response.getJSONObject("D");
                        if (hasValue(data, "Uid") && hasValue(data, "T")) {

                            // "Email", "Dp" and "Name" are optional; absent or JSON-null values
                            // reach the session as null.
                            String email = null, image = null, name = null;
                            if (hasValue(data, "Email")) {
                                email = data.getString("Email");
                            }
                            if (hasValue(data, "Dp")) {
                                image = data.getString("Dp");
                            }
                            if (hasValue(data, "Name")) {
                                name = data.getString("Name");
                            }

                            // Saves the uid and the "T" value together with the login type and the
                            // country code and mobile from accountData.
                            MyApplication.getSession().saveSession(data.getString("Uid"), data.getString("T"), null, loginType, 1, name, email, image, accountData.getCountryCode(), accountData.getMobile());
                            startProfileSync();
                            return true;
                        }
                    }
                } else if (status == 6) {
                    SnackbarHelper.showSnackbar(this, R.string.stringStatusLoginSix);
                } else if (status == 5) {
                    SnackbarHelper.showSnackbar(this, R.string.stringStatusLoginFive);
                } else if (status == 2) {
                    SnackbarHelper.showSnackbar(this, R.string.stringStatusLoginOne);
                } else if (status == 4) {
                    SnackbarHelper.showSnackbar(this, R.string.stringStatusLoginFour);
                } else {
                    SnackbarHelper.showSnackbar(this, R.string.connection_something_went_wrong);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only when the object is non-null and the key exists with a non-null value. For example,
     * {"S":null} gives false, so getInt is never reached for it.
     */
    private boolean hasValue(JSONObject object, String key) {
        return object != null && object.has(key) && !object.isNull(key);
    }

    @Override
    public void onDetachedFromWindow() {
        // Hides the keyboard before the window goes away.
        formHelper.hideKeyboard();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Leaves the screen if a login finished while it was in the background.
        if (MyApplication.isLoggedIn()) {
            finish();
        }
    }

    private void startProfileSync() {
        // The Handler is built on the main thread, where startProfileSync runs from the response
        // listener.
        ActionResultReceiver receiver = new ActionResultReceiver(new Handler());
        receiver.setCallback(this);
        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, ProfileService.class);
        // The receiver travels under "RECEIVER" so ProfileService can report back to onResult
        // through the callback set above.
        intent.putExtra("RECEIVER", receiver);
        startService(intent);
    }

    private void cancelLoginRequest() {
        RequestCanceller.cancelAndKeep(loginRequest);
    }

    @Override
    public void onResult(int resultCode, Bundle resultData) {
        // Closes the dialog that stayed open after a successful login response.
        formHelper.dismissProgressDialog();
        switch (resultCode) {
            case 1:
                // Result 1 opens the home screen, updates the login state and finishes. Result 2
                // shows the generic error, and any other code only closes the dialog.
                ToastUtils.showToastWithTypeCode(this, "Welcome to ExampleApp", 1);
                Intent intent = new Intent(ActivityLoginPassword.this, ActivityHome.class);
                startActivity(intent);
                MyApplication.updateLoginState();
                finish();
                break;
            case 2:
                SnackbarHelper.showSnackbar(this, R.string.connection_something_went_wrong);
                break;
        }
    }
}
