package com.priratra.utils.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.priratra.R;
import com.priratra.activities.launch.mod.ActivityLogin;
import com.priratra.network.ErrorHandler;
import com.priratra.network.JsonObjectRequest;
import com.priratra.network.RequestCanceller;
import com.priratra.network.RequestHelper;
import com.priratra.utils.MyApplication;

import java.util.Map;

/**
 * Handles the logout flow: sends a logout request to the server,
 * shows a progress dialog, and redirects to the login screen on success.
 */
public class LogoutHandler {

    private Activity activity;
    private ProgressDialog progressDialog;
    /**
     * Kept so that cancelling the dialog can cancel it. It stays null until logout() runs.
     */
    private JsonObjectRequest logoutRequest;

    public LogoutHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Clears the local session, resets the application state,
     * and navigates to the login activity, finishing the current one.
     */
    private void redirectToLogin() {
        // The local session is cleared only after the server reports a successful logout.
        MyApplication.getSession().clearAll();
        MyApplication.updateLoginState();

        Intent intent = new Intent(activity, ActivityLogin.class);
        activity.startActivity(intent);
        // Finishing the current activity keeps back navigation from returning to a logged-in
        // screen.
        activity.finish();
    }

    /**
     * Shows a cancelable progress dialog while the logout request is being processed.
     * If the user cancels the dialog, the pending request is also canceled.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Processing..");
        progressDialog.show();

        // Cancelling the dialog also cancels the pending request, so neither callback redirects
        // afterwards.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelLogoutRequest();
            }
        });
    }

    /**
     * Dismisses the progress dialog once the logout request completes or fails.
     */
    private void hideProgress() {
        // This depends on showProgress() having run first, because progressDialog is null before
        // then.
        progressDialog.dismiss();
    }

    /**
     * Cancels the in-progress logout request if it exists.
     */
    private void cancelLogoutRequest() {
        RequestCanceller.cancelRequest(logoutRequest);
    }

    /**
     * Sends the logout request to the server. On success, redirects to the login screen
     * and clears the local session. Otherwise, reports the problem to the user.
     */
    public void logout() {
        // The dialog is created before the request is queued, so both callbacks always find it.
        showProgress();

        logoutRequest = new JsonObjectRequest(Request.Method.GET,
                "https://api.parkspot.example/public/logout", new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                if (RequestHelper.isSuccess(response)) {
                    redirectToLogin();
                } else {
                    // Any non-success reply shows the no-connection message, and the session is
                    // kept.
                    SnackbarHelper.showSnackbar(activity, R.string.connection_check_no_internet);
                }
                // The dialog is dismissed even after redirecting, because the activity has only
                // been asked to finish.
                hideProgress();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorHandler.handleError(activity, error);
                hideProgress();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHelper.authHeaders();
            }
        };

        RequestHelper.addRequest(logoutRequest);
    }
}
