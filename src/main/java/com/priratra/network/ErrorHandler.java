/*
 * Turns a failed Volley request into feedback on the given activity. Connection problems, network
 * failures and parse errors each show their own snackbar string, and any other error shows the
 * incorrect-data string. handleError also treats an AuthFailureError as a lost login: it wipes the
 * stored session, refreshes the app's login state and finishes the activity.
 * handleErrorWithoutLogout only shows the toast for that case.
 */
package com.priratra.network;

import android.app.Activity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.priratra.R;
import com.priratra.utils.MyApplication;
import com.priratra.utils.helpers.SnackbarHelper;
import com.priratra.utils.system.ToastUtils;

public class ErrorHandler {

    public static void handleError(Activity activity, VolleyError error) {
        // A null error does nothing.
        if (error != null) {
            // In Volley, NoConnectionError is a subclass of NetworkError, so it has to be tested
            // here, before the NetworkError branch, to get the timeout message instead of the
            // network-failure one.
            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                SnackbarHelper.showSnackbar(activity, R.string.conection_time_out);
            } else if (error instanceof AuthFailureError) {
                ToastUtils.showToastWithType(activity, "You are not Authorized, Please Login Again");
                // Clears the session first, then refreshes the login state, then closes the
                // calling activity.
                MyApplication.getSession().clearAll();
                MyApplication.updateLoginState();
                activity.finish();
            } else if (error instanceof NetworkError) {
                SnackbarHelper.showSnackbar(activity, R.string.connection_network_failure);
            } else if (error instanceof ParseError) {
                SnackbarHelper.showSnackbar(activity, R.string.connection_something_went_wrong);
            } else {
                // Reached by any other VolleyError, for example a ServerError.
                SnackbarHelper.showSnackbar(activity, R.string.connection_incorrect_data);
            }
        }
    }

    /**
     * Same message mapping as handleError, except the AuthFailureError branch only shows the toast and keeps
     * both the session and the activity.
     */
    public static void handleErrorWithoutLogout(Activity activity, VolleyError error) {
        // A null error is ignored here too.
        if (error != null) {
            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                SnackbarHelper.showSnackbar(activity, R.string.conection_time_out);
            } else if (error instanceof AuthFailureError) {
                ToastUtils.showToastWithType(activity, "You are not Authorized, Please Login Again");
            } else if (error instanceof NetworkError) {
                SnackbarHelper.showSnackbar(activity, R.string.connection_network_failure);
            } else if (error instanceof ParseError) {
                SnackbarHelper.showSnackbar(activity, R.string.connection_something_went_wrong);
            } else {
                SnackbarHelper.showSnackbar(activity, R.string.connection_incorrect_data);
            }
        }
    }

}
