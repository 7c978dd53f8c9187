package com.priratra.network;

import android.app.Activity;

import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.android.volley.a_2;
import com.android.volley.h;
import com.android.volley.j;
import com.android.volley.r;
import com.priratra.R;
import com.priratra.utils.MyApplication;
import com.priratra.utils.helpers.SnackbarHelper;
import com.priratra.utils.system.ToastUtils;

public class ErrorHandler {

    /**
     * A null error does nothing. The instanceof checks run in order and only the first match acts.
     */
    public static void handleError(Activity activity, VolleyError error) {
        if (error != null) {
            if (error instanceof r || error instanceof j) {
                SnackbarHelper.showSnackbar(activity, R.string.conection_time_out);
            } else if (error instanceof a_2) {
                ToastUtils.showToastWithType(activity, "You are not Authorized, Please Login Again");
                // The session is cleared before the login state is refreshed, so the refresh sees
                // the logged-out session. The activity is then closed.
                MyApplication.getSession().clearSession();
                MyApplication.updateLoginState();
                activity.finish();
            } else if (error instanceof h) {
                SnackbarHelper.showSnackbar(activity, R.string.connection_network_failure);
            } else if (error instanceof ParseError) {
                SnackbarHelper.showSnackbar(activity, R.string.connection_something_went_wrong);
            } else {
                // Catch-all for any error type not matched above.
                SnackbarHelper.showSnackbar(activity, R.string.connection_incorrect_data);
            }
        }
    }

    /**
     * Same message mapping as handleError, except the a_2 branch only shows the toast and keeps
     * both the session and the activity.
     */
    public static void handleErrorWithoutLogout(Activity activity, VolleyError error) {
        if (error != null) {
            if (error instanceof r || error instanceof j) {
                SnackbarHelper.showSnackbar(activity, R.string.conection_time_out);
            } else if (error instanceof a_2) {
                ToastUtils.showToastWithType(activity, "You are not Authorized, Please Login Again");
            } else if (error instanceof h) {
                SnackbarHelper.showSnackbar(activity, R.string.connection_network_failure);
            } else if (error instanceof ParseError) {
                SnackbarHelper.showSnackbar(activity, R.string.connection_something_went_wrong);
            } else {
                SnackbarHelper.showSnackbar(activity, R.string.connection_incorrect_data);
            }
        }
    }

}
