/*
 * Lets the user change their password. Text watchers keep copies of the new and confirmation
 * passwords and colour the confirmation field as it is typed. Submit runs a chain of field checks,
 * then checks the network and posts the old and new passwords as JSON with auth headers. A success
 * response shows a toast and closes the screen; any other response shows an error snackbar.
 * onCreate must create loadingDialog before setupListeners, because the listeners and the
 * validation chain both use it.
 */
package com.priratra.activities.common;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.priratra.R;
import com.priratra.network.ErrorHandler;
import com.priratra.network.JsonObjectRequest;
import com.priratra.network.RequestHelper;
import com.priratra.utils.system.NetworkUtils;
import com.priratra.utils.system.ToastUtils;
import com.priratra.utils.system.UiHelper;
import com.priratra.utils.helpers.SnackbarHelper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityChangePassword extends AppCompatActivity {

    /**
     * Bound in setupListeners, so these are null until onCreate has called it after
     * setContentView.
     */
    private TextInputEditText oldPasswordInput, newPasswordInput, confirmPasswordInput;
    /**
     * One UiHelper serves both as the progress dialog around the request and as the per-field
     * password validator.
     */
    private UiHelper loadingDialog;
    /**
     * Written by the text watchers on every edit rather than read from the fields at submit, so
     * each stays null until the user types in its field.
     */
    private String newPassword, confirmPassword;

    private void setupToolbar() {
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.string_activity_name_change_password));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupListeners() {

        oldPasswordInput = (TextInputEditText) findViewById(R.id.id_edit_old_password);
        newPasswordInput = (TextInputEditText) findViewById(R.id.id_edit_password);
        confirmPasswordInput = (TextInputEditText) findViewById(R.id.id_edit_confirm_password);

        findViewById(R.id.id_button_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSubmit();

            }
        });
        // Keeps newPassword current, and after each edit resets the text to the normal colour,
        // clearing an error colour set by validateAndSubmit.
        newPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                newPassword = s.toString();

            }

            @Override
            public void afterTextChanged(Editable s) {
                newPasswordInput.setTextColor(getResources().getColor(R.color.colorEditTextText));
            }
        });
        confirmPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                confirmPassword = s.toString();
                // Mark the confirmation field as soon as it matches the new password
                if (newPassword != null && confirmPassword.equals(newPassword)) {
                    confirmPasswordInput.setTextColor(getResources().getColor(R.color.colorEditTextText));
                    // The selected state and the normal colour together signal a match; the else
                    // branch clears selection and switches to the error colour.
                    confirmPasswordInput.setSelected(true);
                } else {
                    confirmPasswordInput.setSelected(false);
                    confirmPasswordInput.setTextColor(getResources().getColor(R.color.colorErrorMessage));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * The network check comes first: offline only shows a snackbar, and no progress dialog or
     * request is created.
     */
    public void changePassword(String oldPassword, String newPassword) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            sendChangePasswordRequest(oldPassword, newPassword);
        } else {
            SnackbarHelper.showSnackbar(this, R.string.connection_check_no_internet);
        }

    }

    public void sendChangePasswordRequest(String oldPassword, String newPassword) {
        // The dialog is shown before the request is built, and both the response and error
        // listeners dismiss it.
        loadingDialog.showProgressDialog();
        JSONObject jsonObject = new JSONObject();
        try {
            // The server reads the passwords under the keys "OldPas" and "NewPas".
            jsonObject.put("OldPas", oldPassword);
            jsonObject.put("NewPas", newPassword);

        } catch (JSONException je) {
            je.printStackTrace();
        }
        ToastUtils.logDebug("https://api.service.example/public/password/change");

        JsonObjectRequest changePasswordRequest = new JsonObjectRequest(Request.Method.POST, "https://api.service.example/public/password/change",
                jsonObject.toString(),
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        ToastUtils.logInt(response.statusCode);
                        // Any response that RequestHelper.isSuccess rejects is reported as an
                        // incorrect old password, not as a generic failure.
                        if (RequestHelper.isSuccess(response)) {
                            ToastUtils.showToastWithTypeCode(ActivityChangePassword.this, "Password Changed Successfully", 1);
                            finish();

                        } else {
                            SnackbarHelper.showSnackbar(ActivityChangePassword.this, R.string.string_error_old_password_is_incorrect);
                        }
                        // Runs after finish() on success as well, so the dialog is always
                        // dismissed.
                        loadingDialog.dismissProgressDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismissProgressDialog();
                ErrorHandler.handleError(ActivityChangePassword.this, error);
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHelper.authHeaders();
            }

            @Override
            public Request.Priority getPriority() {
                return Request.Priority.HIGH;
            }
        };
        // Only queues the request and returns; the outcome arrives later in the listeners above.
        RequestHelper.addRequest(changePasswordRequest);
    }

    /**
     * A field passes when UiHelper.validatePassword returns false, and each pass unlocks the next
     * check; the first field that fails stops the chain without sending anything.
     */
    public void validateAndSubmit() {
        String oldPassword = String.valueOf(oldPasswordInput.getText());
        if (!loadingDialog.validatePassword(oldPasswordInput)) {

            oldPasswordInput.setTextColor(getResources().getColor(R.color.colorTextSuccess));
            if (!loadingDialog.validatePassword(newPasswordInput)) {

                newPasswordInput.setTextColor(getResources().getColor(R.color.colorTextSuccess));
                if (!loadingDialog.validatePassword(confirmPasswordInput)) {
                    // Compares the cached watcher values, not the current text of the fields.
                    if (!(newPassword.equals(confirmPassword))) {
                        confirmPasswordInput.setTextColor(getResources().getColor(R.color.colorErrorMessage));
                        newPasswordInput.setTextColor(getResources().getColor(R.color.colorErrorMessage));

                        SnackbarHelper.showSnackbar(ActivityChangePassword.this, R.string.string_utility_erorr_doesnot_match);
                    } else {
                        confirmPasswordInput.setTextColor(getResources().getColor(R.color.colorTextSuccess));

                        // confirmPassword equals newPassword at this point, so either one is the
                        // new password sent.
                        changePassword(oldPassword, confirmPassword);
                    }
                }
            }
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_activity_change_password);
        // Created before setupListeners, because the watchers and validateAndSubmit depend on it.
        loadingDialog = new UiHelper(this);
        setupToolbar();
        setupListeners();
    }
}
