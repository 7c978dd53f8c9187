/*
 * Writes debug log lines and shows toasts. These are either plain system toasts or toasts whose
 * view is replaced by a custom layout, with an icon and background chosen by a numeric type.
 * Styled toasts need an Activity for its layout inflater, while plain ones take any Context.
 */
package com.priratra.utils.system;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priratra.R;

public class ToastUtils {

    public static void logDebug(String message) {
        // Logs under a fixed tag with a space before the message.
        Log.d("Jamun", " "+message);
    }

    public static void logInt(int message) {
        Log.d("Jamun", " "+message);
    }

    public static void showToastResource(Activity context, int messageRes, int type) {
        Toast toast = Toast.makeText(context, context.getString(messageRes), Toast.LENGTH_LONG);
        // The toast is built with its default text first, then styleToast replaces its whole view
        // with the custom layout, so the message is set again there.
        styleToast(context, toast, context.getString(messageRes), type);
        toast.show();
    }

    private static void styleToast(Activity context, Toast toast, String message, int type) {
        View layout = context.getLayoutInflater().inflate(R.layout.custom_toast_view, null);
        TextView toastMessage = (TextView) layout.findViewById(R.id.id_text_message);
        // A null message shows the fixed text Warning instead of an empty label.
        if (message != null)
            toastMessage.setText(message);
        else
            toastMessage.setText("Warning");

        AppCompatImageView image = (AppCompatImageView) layout.findViewById(R.id.id_image);
        LinearLayout toastParent = (LinearLayout) layout.findViewById(R.id.id_linear_parent);
        // type 1: success toast
        if (type == 1) {
            image.setImageResource(R.drawable.icon_vd_check);
            toastParent.setBackgroundResource(R.drawable.background_toast_success);
        }
        // type 2: hint toast
        else if (type==2){
            image.setImageResource(R.drawable.icon_vd_report);
            toastParent.setBackgroundResource(R.drawable.background_toast_hint);
        }
        // any other type: error toast
        else {
            image.setImageResource(R.drawable.icon_vd_clear);
            toastParent.setBackgroundResource(R.drawable.background_toast_error);
        }

        toast.setView(layout);
        // Anchors the toast at the bottom centre, 100 pixels up from the edge.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
    }

    public static void showToastWithType(Activity context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        // Type 0 falls to the error branch, so this method always shows the error style, with a
        // long duration.
        styleToast(context, toast, message, 0);
        toast.show();
    }

    public static void showToastWithTypeCode(Activity context, String message, int type) {
        // Unlike showToastWithType, the caller chooses the style, and the toast uses the short
        // duration.
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        styleToast(context, toast, message, type);
        toast.show();
    }

    public static void showNoInternetToast(Context context) {
        Toast.makeText(context, context.getString(R.string.connection_check_no_internet), Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showErrorToast(Context context) {
        Toast.makeText(context, context.getString(R.string.connection_something_went_wrong), Toast.LENGTH_SHORT).show();
    }
}
