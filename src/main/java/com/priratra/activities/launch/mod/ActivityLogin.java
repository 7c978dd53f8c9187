/*
 * Runs the first login step, where a phone number is entered. The country code starts at 91 and
 * can be changed with the picker, which also changes the digit limit. Submit validates the number
 * and posts it to the send-OTP endpoint. A status of 1 opens ActivityLoginOtp with loginInfo, and
 * other statuses map to messages. Four views send their clicks to onClick, which also opens
 * registration or ActivityForget. The screen closes on resume once a session exists.
 */
package com.priratra.activities.launch.mod;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.priratra.R;
import com.priratra.callbacks.ServiceCallbacks.VehicleListener;
import com.priratra.model.LoginInfo;
import com.priratra.model.VehicleInfo;
import com.priratra.network.ErrorHandler;
import com.priratra.network.RequestCanceller;
import com.priratra.network.RequestHelper;
import com.priratra.utils.MyApplication;
import com.priratra.utils.dialog.CountryCodeDialog;
import com.priratra.utils.helpers.SnackbarHelper;
import com.priratra.utils.system.NetworkUtils;
import com.priratra.utils.system.UiHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogin extends AppCompatActivity implements View.OnClickListener
{
    private static final String TAG = ActivityLogin.class.getSimpleName();
    private TextInputEditText numberInput;
    private int pendingAction;
    private UiHelper progressHelper;
    /**
     * Carries the country code and the accepted mobile. The whole object is handed on to the OTP
     * screen.
     */
    private LoginInfo loginInfo;
    /**
     * The latest send-OTP request, kept so that the back paths can cancel it.
     */
    private JsonObjectRequest loginRequest;
    private CountryCodeDialog countryPicker;
    private TextView countryCodeView;

    /**
     * Returns true only for status 1. Statuses 6, 5, 2 and 4 each show their own string, and any
     * other value shows the generic error. A missing or null "S" returns false and shows nothing.
     */
    private boolean handleLoginResponse(JSONObject response)
    {
        try
        {
            if (response == null || !hasField(response, "S"))
            {
                return false;
            }
            int status = response.getInt("S");
            if (status == 1)
            {
                // The OTP screen opens on top, and this screen stays beneath it.
                startActivity(new Intent(this ,  ActivityLoginOtp.class).putExtra("13", this.loginInfo));
                return true;
            }
            else if (status == 6)
            {
                SnackbarHelper.showSnackbar(this, R.string.stringStatusLoginSix);
                return false;
            }
            else if (status == 5)
            {
                SnackbarHelper.showSnackbar(this, R.string.stringStatusLoginFive);
                return false;
            }
            else if (status == 2)
            {
                SnackbarHelper.showSnackbar(this, R.string.stringStatusLoginOne);
                return false;
            }
            else if (status == 4)
            {
                SnackbarHelper.showSnackbar(this, R.string.stringStatusLoginFour);
                return false;
            }
            else
            {
                SnackbarHelper.showSnackbar(this, R.string.connection_something_went_wrong);
                return false;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Reached only after a JSONException has been printed.
        return false;
    }

    private boolean hasField(JSONObject response, String name)
    {
        return response != null && response.has(name) && !response.isNull(name);
    }

    /**
     * Starts at code 91 with a 10-character limit and does not read the session. The label is not
     * set here, so it shows the layout's text until a country is picked.
     */
    private void initViews()
    {
        this.loginInfo.setCountryCode(91);
        this.numberInput = (TextInputEditText) findViewById(R.id.id_number);
        this.countryCodeView = (TextView) findViewById(R.id.id_country_code);
        this.progressHelper.setMaxLength(this.numberInput, 10);
        this.numberInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                // After each edit, the field's text color goes back to the normal edit color.
                ActivityLogin.this.numberInput.setTextColor(ActivityLogin.this.getResources().getColor(R.color.colorEditTextText));
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
            }
        });
    }

    /**
     * Sends the submit, register, forgot-password and country-code views to onClick. Clicks on any
     * other id reach the default case and are ignored.
     */
    private void bindClickListeners()
    {
        findViewById(R.id.id_button_submit).setOnClickListener(this);
        findViewById(R.id.id_button_register).setOnClickListener(this);
        findViewById(R.id.id_forgot_password).setOnClickListener(this);
        findViewById(R.id.id_linear_country_code).setOnClickListener(this);
    }

    /**
     * Returns true when the number is accepted, and only then copies it into loginInfo. The
     * contact row is marked selected on rejection.
     */
    private boolean validateInput()
    {
        boolean result = false;
        // validatePhone returns true when the number is not acceptable
        if (this.progressHelper.validatePhone(null, this.numberInput, this.loginInfo.getCountryCode()))
        {
            findViewById(R.id.id_linear_contact).setSelected(true);
        }
        else
        {
            findViewById(R.id.id_linear_contact).setSelected(false);
            this.loginInfo.setMobile(this.numberInput.getText().toString());
            result = true;
        }
        return result;
    }

    /**
     * The body holds only "User" with the mobile. The country code travels on to the next screen
     * inside loginInfo. If the put fails, the error is printed and the request is still sent.
     */
    private void requestOtp()
    {
        this.progressHelper.showProgressDialog();
        JSONObject body = new JSONObject();
        try
        {
            body.put("User", this.loginInfo.getMobile());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        this.loginRequest = new JsonObjectRequest(Request.Method.POST, "https://api.service.example/public/sendotplogin", body, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                // The dialog is dismissed before the reply is handled, so any message shows with
                // no dialog in front of it.
                ActivityLogin.this.progressHelper.dismissProgressDialog();
                ActivityLogin.this.handleLoginResponse(response);
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                ActivityLogin.this.progressHelper.dismissProgressDialog();
                ErrorHandler.handleErrorWithoutLogout(ActivityLogin.this, error);
            }
        });
        // The request is stored before it is queued, so the back paths can cancel it.
        RequestHelper.addRequest(this.loginRequest);
    }

    /**
     * If a session already exists, the screen finishes and every field stays null. This is why the
     * back paths check countryPicker for null.
     */
    public void init()
    {
        if (!MyApplication.isLoggedIn())
        {
            setContentView(R.layout.launch_activity_login);
            this.progressHelper = new UiHelper(this);
            this.loginInfo = new LoginInfo();
            initViews();
            bindClickListeners();
            this.countryPicker = new CountryCodeDialog(this);
            return;
        }
        finish();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Cancels the request after super has begun closing the screen.
        RequestCanceller.cancelAndKeep(this.loginRequest);
        if (this.countryPicker != null)
        {
            this.countryPicker.release();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.id_button_register:
                startActivity(new Intent(this, ActivityRegistration.class));
                return;
            case R.id.id_button_submit:
                this.progressHelper.hideKeyboard();
                // The number is validated before the network check, so an invalid number is marked
                // even when offline.
                if (validateInput())
                {
                    this.pendingAction = 1;
                    if (NetworkUtils.isNetworkAvailable(this))
                    {
                        requestOtp();
                        return;
                    }
                    SnackbarHelper.showSnackbar(this, R.string.connection_check_no_internet);
                    return;
                }
                return;
            case R.id.id_forgot_password:
                startActivity(new Intent(this, ActivityForget.class));
                return;
            case R.id.id_linear_country_code:
                // A picked country sets the label from its dial code. It gives a 10-character
                // limit for code 91 and 20 for any other code.
                this.countryPicker.setListener(new VehicleListener() {
                    @Override
                    public void onCountry(VehicleInfo country) {
                        countryCodeView.setText(country.getDialCode());
                        loginInfo.setCountryCode(country.getCountryCode());
                        if (loginInfo.getCountryCode() == 91) {
                            progressHelper.setMaxLength(numberInput, 10);
                        } else {
                            progressHelper.setMaxLength(numberInput, 20);
                        }
                    }
                }).show();
                return;
            default:
                return;
        }
    }

    /**
     * Releases the picker and cancels the request before finishing.
     */
    public void onClickBack(View view)
    {
        if (this.countryPicker != null)
        {
            this.countryPicker.release();
        }
        RequestCanceller.cancelAndKeep(this.loginRequest);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    public void onDetachedFromWindow()
    {
        // Hides the keyboard as the window goes away.
        this.progressHelper.hideKeyboard();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onResume()
    {
        // If a session exists on return, for example after the OTP step has logged in, this screen
        // closes.
        super.onResume();
        if (MyApplication.isLoggedIn())
        {
            finish();
        }
    }

}
