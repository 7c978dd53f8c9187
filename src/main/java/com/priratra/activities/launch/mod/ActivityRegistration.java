/*
 * Registers a new account from a country code, a phone number, a password and an optional referral
 * code, then opens ActivityVerification with the user id the server returns. The country code
 * starts at 91 with a 10-digit phone limit, and the country picker changes both. On submit,
 * validateInput copies the fields into registrationData. submitRegistration posts them with
 * locally computed device details, and handleRegisterResponse routes the reply. The activity
 * finishes when a user is already logged in at creation or on restart.
 */
package com.priratra.activities.launch.mod;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.priratra.R;
import com.priratra.activities.common.ActivityFeedback;
import com.priratra.activities.common.ActivityUtilityWebview;
import com.priratra.callbacks.ServiceCallbacks;
import com.priratra.fcm.FcmTokenStore;
import com.priratra.model.LoginInfo;
import com.priratra.model.VehicleInfo;
import com.priratra.network.ErrorHandler;
import com.priratra.network.RequestHelper;
import com.priratra.utils.MyApplication;
import com.priratra.utils.dialog.CountryCodeDialog;
import com.priratra.utils.helpers.SnackbarHelper;
import com.priratra.utils.system.NetworkUtils;
import com.priratra.utils.system.UiHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRegistration extends AppCompatActivity implements View.OnClickListener {

    private TextInputEditText passwordInput;
    private TextView countryCodeView;
    private EditText phoneInput;
    private EditText referralInput;

    private UiHelper formHelper;
    /**
     * Filled by the country picker and validateInput; read when the request and the verification
     * intent are built.
     */
    private LoginInfo registrationData;

    /**
     * Created in initViews and released on back press.
     */
    private CountryCodeDialog countryPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
    }

    public void initialize() {
        if (!MyApplication.isLoggedIn()) {
            setContentView(R.layout.launch_activity_registration);
            formHelper = new UiHelper(this);
            registrationData = new LoginInfo();
            initViews();
        } else {
            finish();
        }
    }

    private void initViews() {
        // The default code 91 matches the 10-digit limit set on the phone field below.
        registrationData.setCountryCode(91);
        countryPicker = new CountryCodeDialog(this);

        countryCodeView = findViewById(R.id.id_country_code);
        passwordInput = findViewById(R.id.id_password);
        final TextInputLayout passwordLayout = findViewById(R.id.id_password_layout);
        // The show-password toggle is offered only while the password field has focus.
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    passwordLayout.setPasswordVisibilityToggleEnabled(true);
                } else {
                    passwordLayout.setPasswordVisibilityToggleEnabled(false);
                }
            }
        });

        phoneInput = findViewById(R.id.id_number);
        referralInput = findViewById(R.id.id_edit_referral);
        findViewById(R.id.id_button_submit).setOnClickListener(this);
        findViewById(R.id.id_linear_country_code).setOnClickListener(this);
        findViewById(R.id.id_privacy_policy).setOnClickListener(this);
        findViewById(R.id.id_button_contact).setOnClickListener(this);
        formHelper.setMaxLength(phoneInput, 10);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit resets the phone field's text color and selected state.
                phoneInput.setTextColor(getResources().getColor(R.color.colorEditTextText));
                phoneInput.setSelected(false);
            }
        });
    }

    public void onClickLogin(View view) {
        startActivity(new Intent(this, ActivityLogin.class));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Releases the picker after the default back handling has run.
        countryPicker.release();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.id_button_submit:
                formHelper.hideKeyboard();
                if (validateInput()) {
                    if (NetworkUtils.isConnected(this)) {
                        submitRegistration();
                    } else {
                        SnackbarHelper.showSnackbar(this, R.string.connection_check_no_internet);
                    }
                }
                break;
            case R.id.id_linear_country_code:
                // The picker reports through VehicleListener. getDialCode supplies the text
                // shown for the code, and getCountryCode supplies the numeric country code.
                countryPicker.setListener(new ServiceCallbacks.VehicleListener() {
                    @Override
                    public void onCountry(VehicleInfo country) {
                        countryCodeView.setText(country.getDialCode());
                        registrationData.setCountryCode(country.getCountryCode());
                        // Numbers for code 91 are limited to 10 digits, others to 20
                        if (country.getCountryCode() == 91) {
                            formHelper.setMaxLength(phoneInput, 10);
                        } else {
                            formHelper.setMaxLength(phoneInput, 20);
                        }
                    }
                }).show();
                break;
            case R.id.id_button_contact:
                startActivity(new Intent(this, ActivityFeedback.class).putExtra("10", getString(R.string.string_activity_name_contact_us)));
                break;
            case R.id.id_privacy_policy:
                // Opens the web view screen with extra "0" set to 0.
                startActivity(new Intent(this,ActivityUtilityWebview.class).putExtra("0",0));
                break;
        }
    }

    private boolean validateInput() {
        // UiHelper reports true when the field is not acceptable
        if (formHelper.validatePhone(null, phoneInput, registrationData.getCountryCode())) {
            findViewById(R.id.id_linear_contact).setSelected(true);
            return false;
        } else {
            findViewById(R.id.id_linear_contact).setSelected(false);
            // Read before validation; it is stored only when the password passes.
            String pass = passwordInput.getText().toString();
            if (formHelper.validatePassword(passwordInput)) {
                return false;
            } else {
                registrationData.setPassword(pass);
                registrationData.setReferral(referralInput.getText().toString());
                registrationData.setMobile(phoneInput.getText().toString());
                return true;
            }
        }

    }

    private void submitRegistration() {
        // A JSONException is only printed, and the request is still sent with the fields added
        // before it.
        JSONObject request = new JSONObject();
        try {
            request.put("DName", getDeviceName());
            request.put("DId", getAndroidId());
            request.put("AppV", getString(R.string.string_app_version));
            request.put("OsV", getOsVersion());
            request.put("CC", registrationData.getCountryCode());
            request.put("Mob", registrationData.getMobile());
            // A null referral goes to the server as JSON null, not as an absent key.
            if (registrationData.getReferral() == null) {
                request.put("Referral", JSONObject.NULL);
            } else {
                request.put("Referral", registrationData.getReferral());
            }
            request.put("Pas", registrationData.getPassword());
            request.put("Fcm", new FcmTokenStore(this).getFcmToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Shown only after the body is built; each callback below dismisses it.
        formHelper.showProgressDialog();
        JsonObjectRequest registerRequest = new JsonObjectRequest(Request.Method.POST, "https://api.backend.example/public/register", request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The response is handled before the dialog closes, so the verification screen can
                // start while it is still visible.
                handleRegisterResponse(response);
                formHelper.dismissProgressDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                formHelper.dismissProgressDialog();
                ErrorHandler.handleErrorWithoutLogout(ActivityRegistration.this, error);
            }
        });
        RequestHelper.addRequest(registerRequest);
    }

    /**
     * Status 1 with "Uid" opens verification with the uid under "1", the value 2 under "14", the
     * country code under "17" and the mobile under "18". Status 1 without "Uid" shows the generic
     * error. Any other status shows the server's "Msg" if present, or else the user-already-exists
     * string. A null response or a missing "S" shows nothing.
     */
    private void handleRegisterResponse(JSONObject response) {
        try {
            if (response != null && hasValue(response, "S")) {
                int status = response.getInt("S");
                if (status == 1) {
                    if (hasValue(response, "Uid")) {
                        startActivity(new Intent(this, ActivityVerification.class).putExtra("1", response.getString("Uid")).putExtra("14", 2).putExtra("17", registrationData.getCountryCode()).putExtra("18", registrationData.getMobile()));
                    } else {
                        SnackbarHelper.showSnackbar(this, R.string.connection_something_went_wrong);
                    }
                } else if (hasValue(response, "Msg")) {
                    SnackbarHelper.showSnackbarText(this, response.getString("Msg"));
                } else {
                    SnackbarHelper.showSnackbar(this, R.string.string_message_user_already_exist);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the object is non-null and the key exists with a non-null value.
     */
    private boolean hasValue(JSONObject object, String key) {
        return object != null && object.has(key) && !object.isNull(key);
    }

    /**
     * The manufacturer prefix is not repeated: manufacturer "Acme" with model "Acme X1" gives
     * "Acme X1", and model "X1" gives "Acme X1". The startsWith check is case-sensitive.
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * For example, SDK 28 with release "9" gives "Android SDK: 28 (9)".
     */
    private String getOsVersion() {
        int sdkInt = Build.VERSION.SDK_INT;
        String release = Build.VERSION.RELEASE;
        return "Android SDK: " + sdkInt + " (" + release + ")";
    }

    private String getAndroidId() {
        String ANDROID_ID = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Concatenating with "" turns a null id into the text "null" rather than passing null on.
        return ANDROID_ID + "";
    }

    @Override
    public void onDetachedFromWindow() {
        // Hides the keyboard before the window goes away.
        formHelper.hideKeyboard();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (MyApplication.isLoggedIn()) {
            finish();
        }
    }
}
