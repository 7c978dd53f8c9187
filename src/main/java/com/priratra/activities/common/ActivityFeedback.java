/*
 * Shows a contact form prefilled from the session profile. The form checks name, mobile, email and
 * message in order, copies them into a UserInfo holder, and posts them with the numeric country
 * code when the network is up. A country picker changes the code and the maximum length of the
 * mobile field. Success shows a toast and closes the screen; pressing back cancels the last
 * request. onCreate must create loadingDialog, feedbackForm and countryPicker before the setup
 * methods run.
 */
package com.priratra.activities.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.priratra.R;
import com.priratra.callbacks.ServiceCallbacks;
import com.priratra.model.UserInfo;
import com.priratra.model.VehicleInfo;
import com.priratra.network.ErrorHandler;
import com.priratra.network.JsonObjectRequest;
import com.priratra.network.RequestCanceller;
import com.priratra.network.RequestHelper;
import com.priratra.utils.MyApplication;
import com.priratra.utils.dialog.CountryCodeDialog;
import com.priratra.utils.system.UiHelper;
import com.priratra.utils.helpers.SnackbarHelper;
import com.priratra.utils.system.NetworkUtils;
import com.priratra.utils.system.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFeedback extends AppCompatActivity {
    /**
     * Filled only when validateForm passes and read by submitFeedback, so a submit must follow a
     * true result from validateForm.
     */
    private UserInfo feedbackForm;
    private CountryCodeDialog countryPicker;
    private UiHelper loadingDialog;
    /**
     * Kept so that onBackPressed can cancel the last request sent; a new submit replaces it.
     */
    private JsonObjectRequest feedbackRequest;
    private TextView countryCodeText;
    private EditText nameInput, mobileInput, emailInput;
    /**
     * The default of 91 is replaced by the session's code in populateUserInfo, and later by
     * whatever the picker returns.
     */
    private int countryCode = 91;

    /**
     * Needs loadingDialog already set and the layout inflated, which the call order in onCreate
     * ensures.
     */
    private void populateUserInfo() {
        countryCodeText = (TextView) findViewById(R.id.id_linear_country_code);
        nameInput = (EditText) findViewById(R.id.id_name);
        mobileInput = (EditText) findViewById(R.id.id_mobile);
        emailInput = (EditText) findViewById(R.id.id_email);
        // Numbers for country code 91 are limited to 10 digits
        loadingDialog.setMaxLength(mobileInput, MyApplication.getSession().getCountryCode() == 91 ? 10 : 20);
        // The profile map is read under the keys "Mob", "Name" and "Email".
        HashMap<String, String> user = MyApplication.getSession().getBasicProfileMap();
        mobileInput.setText(user.get("Mob"));
        nameInput.setText(user.get("Name"));
        emailInput.setText(user.get("Email"));
        // The session code seeds both the validation rule and the "CC" field of the request.
        countryCode = MyApplication.getSession().getCountryCode();
        countryCodeText.setText("+" + countryCode);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.id_app_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The title comes from the intent extra under key "10".
            actionBar.setTitle(getIntent().getStringExtra("10"));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupListeners() {
        findViewById(R.id.id_button_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateForm()) {
                    // Validation runs before the network check, so offline the user has already
                    // passed every field check and keeps the filled form.
                    if (NetworkUtils.isNetworkAvailable(ActivityFeedback.this)) {
                        submitFeedback();
                    } else {
                        ToastUtils.showNoInternetToast(ActivityFeedback.this);
                    }
                }
            }
        });
        findViewById(R.id.id_linear_country).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is set again on the same dialog for each click, so only the latest
                // callback is attached when a code is picked.
                countryPicker.setListener(new ServiceCallbacks.VehicleListener() {
                    @Override
                    public void onCountry(VehicleInfo country) {
                        // The label shows the picked dial-code string, while countryCode keeps the
                        // integer used for validation and for "CC".
                        countryCodeText.setText(country.getDialCode());
                        countryCode = country.getCountryCode();
                        // Numbers for country code 91 are limited to 10 digits
                        if (countryCode == 91) {
                            loadingDialog.setMaxLength(mobileInput, 10);
                        } else {
                            loadingDialog.setMaxLength(mobileInput, 20);

                        }
                    }
                }).show();
            }

        });

        findViewById(R.id.id_text_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends an email through the chooser, addressed to the support address in
                // string_data_email; this needs no network and no validation.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.string_data_email)});
                startActivity(Intent.createChooser(intent, "Send Email"));
            }
        });

    }

    /**
     * Returns false at the first failing field, in this order: name, mobile, empty email, email
     * format, message. The UiHelper checks are treated as returning true when the field fails.
     */
    private boolean validateForm() {
        if (loadingDialog.validateNotEmpty(nameInput)) {
            return false;
        } else if (loadingDialog.validatePhone(null, mobileInput, countryCode)) {
            return false;
        } else {
            mobileInput.setSelected(false);

            if (loadingDialog.validateNotEmpty(emailInput)) {
                return false;
            } else if (!(Patterns.EMAIL_ADDRESS.matcher(String.valueOf(emailInput.getText())).matches())) {
                emailInput.setSelected(true);
                emailInput.setTextColor(getResources().getColor(R.color.colorErrorMessage));
                emailInput.requestFocus();
                return false;
            } else {
                emailInput.setSelected(false);
                // The message field is looked up here, as it is the only input not kept in a
                // field.
                EditText messageTextInput = (EditText) findViewById(R.id.id_msg);
                if (loadingDialog.validateNotEmpty(messageTextInput)) {
                    return false;
                } else {
                    mobileInput.setTextColor(getResources().getColor(R.color.colorTextSuccess));
                    emailInput.setTextColor(getResources().getColor(R.color.colorTextSuccess));

                    // Reached only when every check has passed, so feedbackForm never holds a
                    // half-validated set of values.
                    feedbackForm.setName(nameInput.getText().toString());
                    feedbackForm.setMobile(mobileInput.getText().toString());
                    feedbackForm.setEmail(emailInput.getText().toString());
                    feedbackForm.setMessage(messageTextInput.getText().toString());

                    return true;
                }
            }
        }
    }

    private void submitFeedback() {
        JSONObject object = new JSONObject();
        try {
            object.put("Name", feedbackForm.getName());
            object.put("Email", feedbackForm.getEmail());
            object.put("Mob", feedbackForm.getMobile());
            // Sends the integer country code, not the dial-code text shown in the label.
            object.put("CC", countryCode);
            object.put("Msg", feedbackForm.getMessage());

        } catch (JSONException je) {

        }
        ToastUtils.logDebug(object.toString() + "   http://api.service.example/public/contactus");
        loadingDialog.showProgressDialog();
        // This request takes the JSONObject itself as its body.
        feedbackRequest = new JsonObjectRequest(Request.Method.POST, "http://api.service.example/public/contactus", object,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        ToastUtils.logInt(response.statusCode);
                        // The dialog is dismissed before the result is checked, so the dialog is
                        // gone when the toast or snackbar appears.
                        loadingDialog.dismissProgressDialog();
                        if (RequestHelper.isSuccess(response)) {
                            ToastUtils.showToastWithTypeCode(ActivityFeedback.this, "Successfully Posted! We will Contact You soon.",
                                    1);
                            finish();
                        } else {
                            // Any non-success response gets a generic error, and the form stays
                            // open for another try.
                            SnackbarHelper.showSnackbar(ActivityFeedback.this, R.string.connection_something_went_wrong);

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorHandler.handleError(ActivityFeedback.this, error);
                loadingDialog.dismissProgressDialog();

            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHelper.authHeaders();
            }

            @Override
            public Request.Priority getPriority() {
                return Request.Priority.NORMAL;
            }
        };
        // Queues the request and returns at once; the outcome arrives in the listeners.
        RequestHelper.addRequest(feedbackRequest);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The cancel runs after super has already started closing the screen.
        RequestCanceller.cancelAndKeep(feedbackRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_activity_feedback);
        loadingDialog = new UiHelper(this);
        feedbackForm = new UserInfo();
        countryPicker = new CountryCodeDialog(ActivityFeedback.this);
        setupToolbar();
        setupListeners();
        populateUserInfo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish(); // close this activity and return to previous activity (if there is any)

        }
        return super.onOptionsItemSelected(item);
    }

}
