/*
 * Wraps an AlertDialog around an inflated confirmation layout and offers chainable setters that
 * fill in the message and the two buttons before show() is called. The constructor inflates the
 * view and wires every click and dismiss listener once, so later with* calls only change text,
 * visibility and the stored callbacks that those listeners read at click time. A button click
 * never closes the dialog by itself; the callback has to call dismiss(), as withNegativeDismiss
 * does.
 */
package com.priratra.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priratra.R;
import com.priratra.callbacks.ResponseCallbacks.DataCallback;
import com.priratra.callbacks.ResponseCallbacks.DataListener;

public class ConfirmationDialog {

    private AlertDialog dialog;
    private Context context;
    private Button positiveButton;
    private Button negativeButton;
    private DataCallback positiveCallback;
    private DataCallback negativeCallback;
    private View dialogView;

    public ConfirmationDialog(Context activityContext) {
        context = activityContext;
        // Must run before any with* call, because those calls use the buttons and view that it
        // looks up.
        buildDialog();
    }

    private void setPositiveButton(String string, DataCallback listener) {
        positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setText(string);
        // Stored rather than attached, because the click listener set in buildDialog reads this
        // field on each click; calling again replaces the earlier callback.
        positiveCallback = listener;
    }
    private DataListener dismissCallback;

    private void setMessage(String message) {
        TextView messageText = (TextView) dialogView.findViewById(R.id.id_text_message);
        messageText.setVisibility(View.VISIBLE);
        messageText.setText(message);
    }

    private void setNegativeButton(String string, DataCallback listener) {
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setText(string);
        negativeCallback = listener;
    }

    private void buildDialog() {
        LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the dialog, not a view group, becomes its host
        // through setView.
        dialogView = inflater.inflate(R.layout.dialog_confrimation, null);
        // create() returns the dialog without showing it, so the view, buttons and cancel flags
        // can still be changed until show() is called.
        dialog = new AlertDialog.Builder(context).create();
        positiveButton = (Button) dialogView.findViewById(R.id.id_button_pos);
        dialog.setView(dialogView);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays null until a positive button is configured, so a click before that does
                // nothing.
                if (positiveCallback != null) {
                    positiveCallback.onData(ConfirmationDialog.this);
                }
            }
        });

        negativeButton = (Button) dialogView.findViewById(R.id.id_button_neg);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeCallback != null) {
                    negativeCallback.onData(ConfirmationDialog.this);
                }
            }
        });

        // Fires for any dismissal, whether from dismiss(), the back key or an outside touch when
        // cancelling is allowed, and forwards to dismissCallback only when it is set.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissCallback != null){
                    dismissCallback.onData(ConfirmationDialog.this);
                }
            }
        });
    }

    public ConfirmationDialog withNegativeDismiss(int stringResId) {
        withNegativeButton(stringResId, new DataCallback() {
            @Override
            public void onData(ConfirmationDialog dialog) {
                // Uses the dialog passed to the callback, which is this same instance, so the
                // button closes it and also triggers the dismiss listener.
                dialog.dismiss();
            }
        });
        return this;
    }

    public ConfirmationDialog withPositiveButton(int stringResId, DataCallback listener) {
        setPositiveButton(context.getString(stringResId), listener);
        return this;
    }

    public ConfirmationDialog withMessage(String message) {
        setMessage(message);
        return this;
    }

    public ConfirmationDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public ConfirmationDialog withNegativeButton(int stringResId, DataCallback listener) {
        setNegativeButton(context.getString(stringResId), listener);
        return this;
    }

    public ConfirmationDialog setCanceledOnTouchOutside(boolean onTouchOutside) {
        dialog.setCanceledOnTouchOutside(onTouchOutside);
        return this;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Only turns off back-key and outside-touch cancelling and returns this; the dialog still has
     * to be shown with show().
     */
    public ConfirmationDialog showNonDismissable() {
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        return this;
    }
}
