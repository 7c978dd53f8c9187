/*
 * Builds and shows the app's pop-up dialogs over one activity: an email confirmation prompt, an
 * email-sending status dialog, an update notice and an offer. The email flow runs in order:
 * showEmailVerifyDialog, then on submit setupDialog shows the status layout and a resend request
 * starts with this object as listener, and onIndex later rewrites that layout for success or
 * failure. The dialog and dialogView fields are shared and replaced by each show method, so
 * callbacks and button listeners act on whichever dialog was shown last.
 */
package com.priratra.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.priratra.R;
import com.priratra.callbacks.ServiceCallbacks;
import com.priratra.services.ApiService;
import com.priratra.utils.helpers.AppRatingHelper;
import com.priratra.utils.helpers.DialogPopupHelper;
import com.priratra.utils.helpers.ImageLoadHelper;
import com.priratra.utils.system.NetworkUtils;

public class AccountDialogController implements ServiceCallbacks.IndexListener {

    private Activity activity;
    /**
     * Click listeners read these fields when clicked, not when created, so they close or update
     * the most recently assigned dialog.
     */
    private AlertDialog dialog;
    private View dialogView;
    /**
     * Last result passed to onIndex, starting at 0. Only 1 makes the status dialog's submit button
     * close instead of retry.
     */
    private int status = 0;
    private ImageView statusImage;
    private LayoutInflater inflater;
    private ApiService emailService;

    static {
        // Runs once when the class loads and lets AppCompat inflate vector drawables from
        // resources, which the animated status images need on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public AccountDialogController(Activity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        emailService = new ApiService(activity);
    }

    /**
     * Starts the download animation straight away, because the caller sends the resend request
     * right after this returns.
     */
    private void setupDialog() {
        dialogView = inflater.inflate(R.layout.dialog_confirmation_email, null);
        dialog = new DialogPopupHelper().showDialog(dialogView, activity);
        dialog.setCancelable(true);
        statusImage = dialogView.findViewById(R.id.id_dialog_image);
        showDownloading();
        dialogView.findViewById(R.id.id_button_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After a successful send the button only closes. Any other status retries: the
                // animation restarts and a new request is sent, whose result arrives again in
                // onIndex.
                if (status == 1) {
                    dialog.dismiss();
                } else {
                    showDownloading();
                    emailService.resendVerificationEmail(AccountDialogController.this);
                }
            }
        });
        dialogView.findViewById(R.id.id_button_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    private void showDownloading() {
        statusImage.setImageResource(R.drawable.avd_downloading_begin);
        startAnimation();
    }

    private void showFinished() {
        statusImage.setImageResource(R.drawable.avd_downloading_finish);
        startAnimation();
    }

    /**
     * From Lollipop on the resource inflates as the platform AnimatedVectorDrawable, and below
     * that as the compat class. Any other drawable type is left static.
     */
    private void startAnimation() {
        Drawable drawable = statusImage.getDrawable();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && drawable instanceof AnimatedVectorDrawable) {
            ((AnimatedVectorDrawable) drawable).start();
        } else if (drawable instanceof android.support.graphics.drawable.AnimatedVectorDrawableCompat) {
            ((android.support.graphics.drawable.AnimatedVectorDrawableCompat) drawable).start();
        }
    }

    public void showEmailVerifyDialog() {
        dialogView = inflater.inflate(R.layout.dialog_email_verify, null);
        dialog = new DialogPopupHelper().showDialog(dialogView, activity);
        dialog.setCancelable(true);
        TextView text = dialogView.findViewById(R.id.id_dialog_text_desc);
        String body = "Please confirm that you want to use this as Simply Bloood account email Address.";
        SpannableStringBuilder styledBody = new SpannableStringBuilder(body);
        // Offsets 44 to 57 cover the two words after "as " in body, so changing the text before or
        // inside them moves the highlight.
        styledBody.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.colorTextWhite)), 44, 57, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledBody.setSpan(new StyleSpan(Typeface.BOLD), 44, 57, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        text.setText(styledBody);
        dialogView.findViewById(R.id.id_button_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no network the click does nothing and this dialog stays open.
                if (NetworkUtils.isNetworkAvailable(activity)) {
                    dialog.dismiss();
                    // The status dialog must be set up before the request is sent, so dialogView
                    // already holds the status layout when onIndex looks up its views.
                    setupDialog();
                    emailService.resendVerificationEmail(AccountDialogController.this);
                }
            }
        });
    }

    public void showUpdateDialog(int mode) {
        dialogView = inflater.inflate(R.layout.dialog_update_app, null);
        dialog = new DialogPopupHelper().showDialog(dialogView, activity);
        // Neither mode can be closed with back or an outside tap. Only mode 1 makes the dismiss
        // button visible, so any other mode relies on the layout's default for it.
        dialog.setCancelable(false);
        TextView textTitle = dialogView.findViewById(R.id.id_dialog_text_title);
        TextView textDesc = dialogView.findViewById(R.id.id_dialog_text_desc);
        if (mode == 1) {
            dialogView.findViewById(R.id.id_button_dismiss).setVisibility(View.VISIBLE);
            textTitle.setText("Update Available");
            textDesc.setText("Update the App now to enjoy all the new Features and Bug Fixes.");
        } else {
            textTitle.setText("Update Now");
            textDesc.setText(
                    "You need to updateDoubt Zone now to keep using all our Services and also enjoy " +
                            "some new Functionality and Bug Fixes");
        }
        dialogView.findViewById(R.id.id_button_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the store without dismissing, so the dialog is still there when the user
                // returns.
                AppRatingHelper.openAppStore(activity);
            }
        });
        dialogView.findViewById(R.id.id_button_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Uses a local view and leaves dialogView alone, so a pending onIndex still targets the status
     * layout. A null title hides both text views and ignores desc.
     */
    public void showOfferDialog(String imageUrl, String title, String desc) {
        View view = inflater.inflate(R.layout.dialog_offer, null);
        dialog = new DialogPopupHelper().showDialog(view, activity);
        NetworkImageView offerImage = view.findViewById(R.id.id_dialog_image);
        ImageLoadHelper.loadNetworkImage(imageUrl, offerImage);
        if (title != null) {
            TextView titleView = view.findViewById(R.id.id_dialog_text_title);
            TextView descriptionView = view.findViewById(R.id.id_dialog_text_desc);
            titleView.setText(title);
            descriptionView.setText(desc);
        } else {
            view.findViewById(R.id.id_dialog_text_title).setVisibility(View.GONE);
            view.findViewById(R.id.id_dialog_text_desc).setVisibility(View.GONE);
        }
        view.findViewById(R.id.id_button_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Expects dialogView to be the layout from setupDialog, since every view looked up here
     * belongs to it.
     */
    @Override
    public void onIndex(int result) {
        status = result;
        final TextView taskStatus = dialogView.findViewById(R.id.id_dialog_status);
        dialogView.findViewById(R.id.id_dialog_linear).setVisibility(View.VISIBLE);
        LinearLayout statusView = dialogView.findViewById(R.id.id_dialog_linear_status);
        Button submitView = dialogView.findViewById(R.id.id_button_submit);
        TextView titleView = dialogView.findViewById(R.id.id_dialog_text_title);
        TextView descriptionView = dialogView.findViewById(R.id.id_dialog_text_desc);
        // Only 1 counts as success. Every other result shows the failure state, with both retry and
        // dismiss available.
        if (result == 1) {
            statusView.setBackgroundColor(activity.getResources().getColor(R.color.colorGreen));
            dialogView.findViewById(R.id.id_button_dismiss).setVisibility(View.GONE);
            // Only success swaps in the finish animation. On failure the downloading image set
            // earlier stays.
            showFinished();
            taskStatus.setText("Successfully Sent");
            submitView.setText("Thank You");
            titleView.setText("Awesome!");
            descriptionView.setText("We emailed you a confirmation link. Click it and you are done!");
        } else {
            statusView.setBackgroundColor(activity.getResources().getColor(R.color.colorErrorMessage));
            dialogView.findViewById(R.id.id_button_dismiss).setVisibility(View.VISIBLE);
            taskStatus.setText("Failed");
            submitView.setText("Try Again");
            titleView.setText("Oh Snap!");
            descriptionView.setText("Something went wrong while sending you a confirmation email.\nPlease Try Again.");
        }
    }
}
