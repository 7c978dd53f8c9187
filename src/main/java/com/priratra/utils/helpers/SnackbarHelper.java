package com.priratra.utils.helpers;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.priratra.R;
import com.priratra.callbacks.ServiceCallbacks;
import com.priratra.utils.system.ToastUtils;

/**
 * SnackbarHelper
 * handles all internal UI related work <br>
 * if it is failed to show snack then it will show toast <br>
 * 1.showSnackbar() <br>
 * 2.showSnackbarWithAction() <br>
 * 3.showSnackbarText() <br>
 * only Literal message
 */
public class SnackbarHelper {

    /**
     * Show snackbar message to user
     * When string to show is already on resource
     *
     * @param activity Activity, from which snackbar is calling
     * @param id       id of String message
     */
    public static void showSnackbar(Activity activity, int id) {
        try {
            // Needs a view with id id_coordinator_layout in the activity. When it is missing,
            // Snackbar.make throws and the catch shows a toast instead.
            Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.id_coordinator_layout), activity.getString(id), Snackbar.LENGTH_LONG);

            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(activity.getResources().getColor(R.color.colorSnackBar));

            // snackbar_text is the design library's own id for the message TextView.
            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(activity.getResources().getColor(R.color.colorTextPrimary));

            snackbar.show();
        } catch (Exception ex) {
            // Any failure in building or showing the snackbar falls back to a short toast with the
            // same text.
            ToastUtils.showToastWithTypeCode(activity, activity.getString(id), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Show snackbar message to user with action intelligent
     * When string to show is already on resource
     *
     * @param activity Activity, from which snackbar is calling
     * @param id       id of String message
     * @param actionId Action Id of String (Ok, Got it ..ect)
     * @param listener Listener when user click on Snack bar item
     */
    public static void showSnackbarWithAction(Activity activity, int id, int actionId, final ServiceCallbacks.CompleteListener listener) {
        try {
            Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.id_coordinator_layout), activity.getString(id), Snackbar.LENGTH_LONG);

            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(activity.getResources().getColor(R.color.colorSnackBar));

            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(activity.getResources().getColor(R.color.colorTextPrimary));

            // The listener must not be null when the action is tapped.
            snackbar.setAction(activity.getString(actionId), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onComplete();
                }
            });
            snackbar.setActionTextColor(activity.getResources().getColor(R.color.colorTextPrimary));
            snackbar.show();
        } catch (Exception ex) {
            ToastUtils.showToastWithTypeCode(activity, activity.getString(id), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Show snackbar message to user
     * When string is already created or come from server
     *
     * @param activity
     * @param message  Message to be show
     */
    public static void showSnackbarText(Activity activity, String message) {
        try {
            // The message is shown exactly as passed, for example text returned by the server.
            Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.id_coordinator_layout), message, Snackbar.LENGTH_LONG);

            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(activity.getResources().getColor(R.color.colorSnackBar));

            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(activity.getResources().getColor(R.color.colorTextPrimary));

            snackbar.show();
        } catch (Exception ex) {
            // The fallback toast shows the same literal message.
            ToastUtils.showToastWithTypeCode(activity, message, Toast.LENGTH_SHORT);
        }
    }
}
