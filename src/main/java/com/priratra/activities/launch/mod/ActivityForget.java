/*
 * Runs the forgot-password screen for a user who is not logged in. init sets up the helpers, the
 * country picker and the views, and only then can the click handlers run. The chosen country code
 * and the submitted mobile are kept in loginInfo, and requestForgotPassword builds a GET request
 * from them. When the reply has status 1 and a Uid, handleForgotResponse opens
 * ActivityVerification for a result, and a RESULT_OK from it closes this screen. Leaving by back,
 * the back button or destroy cancels the pending request and clears loginInfo.
 */
package com.priratra.activities.launch.mod;

import android.content.Intent;
import android.os.Bundle;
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
import com.priratra.callbacks.ServiceCallbacks.CompleteListener;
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

public class ActivityForget extends AppCompatActivity
{
    private EditText numberInput;
    private CountryCodeDialog countryPicker;
    /**
     * Holds the last queued request so that cancelRequests can reach it after the screen starts to
     * close.
     */
    private JsonObjectRequest forgotRequest;
    /**
     * Holds the country code and mobile that the request reads. It is set by initViews,
     * onClickCountry and onClickSubmit, and cancelRequests sets it to null.
     */
    private LoginInfo loginInfo;
    private UiHelper progressHelper;
    private TextView countryCodeView;

    /**
     * Acts only when the reply carries a non-null "S". Status 1 together with a Uid moves on to
     * verification. Any other case shows the server's "Msg" if there is one, and otherwise a
     * generic error with a retry action. A JSON error is only printed, and the screen stays as it
     * was.
     */
    private void  handleForgotResponse(JSONObject response)
    {
        try
        {
            if (response != null && hasField(response, "S"))
            {
                int status = response.getInt("S");
                if (status == 1 && hasField(response, "Uid"))
                {
                    // Continue to verification; the result closes this screen on success
                    startActivityForResult(new Intent(this ,  ActivityVerification.class)
                            .putExtra("14", 0)
                            .putExtra("1", response.getString("Uid"))
                            .putExtra("17" ,  this.loginInfo.getCountryCode())
                            .putExtra("18",  this.loginInfo.getMobile()) , 9999) ;
                    // Returning here skips the message branch, so a successful reply shows no
                    // snackbar.
                    return;
                }
                if (hasField(response, "Msg"))
                {
                    SnackbarHelper.showSnackbarText(this , response.getString("Msg"));
                }
                else
                {
                    // Retry re-sends the request from the mobile and code already held in
                    // loginInfo, without validating the field again.
                    SnackbarHelper.showSnackbarWithAction(this , R.string.connection_something_went_wrong, R.string.string_button_name_try_again, new CompleteListener() {
                        @Override
                        public void onComplete()
                        {
                            requestForgotPassword();
                        }
                    });
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A key that is present but holds JSON null counts as missing. So "S": null is treated the
     * same as no "S".
     */
    private boolean hasField(JSONObject response, String name)
    {
        return response != null && response.has(name) && !response.isNull(name);
    }

    /**
     * Sets the starting country code, the label and the digit limit. For example, if the session
     * code matches an entry with code 44, loginInfo gets 44, the limit is 20 and the label reads
     * "+44". With no match, the code is 91 and the limit is 10.
     */
    private void initViews()
    {
        // Looks up the session's country code in the picker's list. The result is null when no
        // entry matches.
        VehicleInfo detected = this.countryPicker.getCountry(MyApplication.getSession().getCountryCode());
        this.numberInput = (EditText) findViewById(R.id.id_edit_number);
        if (detected != null)
        {
            this.loginInfo.setCountryCode(detected.getCountryCode());
            this.progressHelper.setMaxLength(this.numberInput, 20);
        }
        else
        {
            this.progressHelper.setMaxLength(this.numberInput, 10);
            this.loginInfo.setCountryCode(91);
        }
        countryCodeView = (TextView) findViewById(R.id.id_country_code);
        countryCodeView.setText("+" + this.loginInfo.getCountryCode());
        // The matched branch set a limit of 20, so a detected entry whose code is 91 gets the
        // 10-character limit again here.
        if (this.loginInfo.getCountryCode() == 91)
        {
            this.progressHelper.setMaxLength(this.numberInput, 10);
        }
        // Any edit sets the field's text color back to white.
        this.numberInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
                ActivityForget.this.numberInput.setTextColor(ActivityForget.this.getResources().getColor(R.color.colorWhite));
            }
        });
    }

    /**
     * The mobile and country code go into the query string from loginInfo. The progress dialog
     * stays up until Volley calls one of the two listeners, and each listener dismisses it.
     */
    private void requestForgotPassword()
    {
        this.progressHelper.showProgressDialog();
        this.forgotRequest = new JsonObjectRequest(Request.Method.GET, "https://api.service.example/public/password/forgot?mobile=" + this.loginInfo.getMobile() + "&&cc=" + this.loginInfo.getCountryCode(), null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        // The reply is handled before the dialog is dismissed.
                        ActivityForget.this.handleForgotResponse(response);
                        ActivityForget.this.progressHelper.dismissProgressDialog();
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        ErrorHandler.handleErrorWithoutLogout(ActivityForget.this, error);
                        ActivityForget.this.progressHelper.dismissProgressDialog();
                    }
                });
        // The request is stored in forgotRequest before it is queued, so that a later cancel can
        // find it.
        RequestHelper.addRequest(this.forgotRequest);
    }

    /**
     * Returns true only when the number is accepted. The contact row is marked selected when the
     * number is rejected and unmarked when it is accepted.
     */
    private boolean validateNumber()
    {
        boolean result = false;
        // validatePhone returns true when the number is not acceptable
        if (this.progressHelper.validatePhone(null, this.numberInput, this.loginInfo.getCountryCode()))
        {
            this.numberInput.setTextColor(getResources().getColor(R.color.colorWhite));
            findViewById(R.id.id_linear_contact).setSelected(true);
        }
        else
        {
            this.numberInput.setTextColor(getResources().getColor(R.color.colorWhite));
            findViewById(R.id.id_linear_contact).setSelected(false);
            result = true;
        }
        return result;
    }

    private void cancelRequests()
    {
        RequestCanceller.cancelAndKeep(this.forgotRequest);
        // loginInfo is null after this, so this method is only called on the way out of the
        // screen.
        this.loginInfo = null;
    }

    /**
     * If a session already exists, the screen finishes without building its views, and the fields
     * stay null.
     */
    public void init()
    {
        if (!MyApplication.isLoggedIn())
        {
            setContentView(R.layout.launch_activity_forgot);
            this.loginInfo = new LoginInfo();
            this.progressHelper = new UiHelper(this);
            // The picker must exist before initViews, which calls getCountry on it.
            this.countryPicker = new CountryCodeDialog(this);
            initViews();
            return;
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 9999 is the request code used for verification. The screen closes
        // only after verification succeeds.
        if (requestCode == 9999 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        // The request is cancelled before super handles the back press and closes the screen.
        cancelRequests();
        super.onBackPressed();
    }

    public void onClickBack(View view)
    {
        cancelRequests();
        finish();
    }

    public void onClickContactUs(View view)
    {
        startActivity(new Intent(this, ActivityFeedback.class)
                .putExtra("10", getString(R.string.string_activity_name_contact_us)));
    }

    /**
     * The label shows the picker's dial code string. Code 91 limits the field to 10 characters,
     * and any other code allows 20.
     */
    public void onClickCountry(View view)
    {
        this.countryPicker.setListener(new VehicleListener() {
            @Override
            public void onCountry(VehicleInfo country) {
                countryCodeView.setText(country.getDialCode());
                int countryCode = country.getCountryCode();
                ActivityForget.this.loginInfo.setCountryCode(countryCode);
                if (countryCode == 91) {
                    ActivityForget.this.progressHelper.setMaxLength(ActivityForget.this.numberInput, 10);
                    return;
                }
                ActivityForget.this.progressHelper.setMaxLength(ActivityForget.this.numberInput, 20);
            }
        }).show();
    }

    /**
     * Checks the network first, then the number. The mobile is stored only after it passes, so a
     * retry uses the last accepted number.
     */
    public void onClickSubmit(View view)
    {
        this.progressHelper.hideKeyboard();
        if (NetworkUtils.isNetworkAvailable(this))
        {
            if (validateNumber())
            {
                this.loginInfo.setMobile(this.numberInput.getText().toString());
                requestForgotPassword();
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
        init();
    }

    @Override
    protected void onDestroy()
    {
        cancelRequests();
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow()
    {
        // Hides the keyboard as the window goes away.
        this.progressHelper.hideKeyboard();
        super.onDetachedFromWindow();
    }

    /**
     * If a session exists when the user comes back to this screen, it closes.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (MyApplication.isLoggedIn())
        {
            finish();
        }
    }

}
