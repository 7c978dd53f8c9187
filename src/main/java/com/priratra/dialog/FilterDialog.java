package com.priratra.dialog;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.priratra.R;
import com.priratra.callbacks.ServiceCallbacks;
import com.priratra.model.Bounds;
import com.priratra.utils.helpers.DialogPopupHelper;

/**
 * Edits a Bounds in place. The listeners write the operational hour, authority and rating ratio
 * into filter, and apply hands that same object to the listener.
 */
public class FilterDialog implements View.OnClickListener {

    private Activity activity;
    private AlertDialog dialog;
    private View dialogView;
    private RadioButton radioAuthOne, radioAuthTwo, radioOpOne, radioOpTwo,radioAuthThree;
    private RadioGroup authGroup, authTwoGroup;
    private Bounds filter;
    private ServiceCallbacks.BoundsListener filterListener;
    private CheckBox reviewCheckBox;

    public FilterDialog(Activity activity, ServiceCallbacks.BoundsListener filterListener, Bounds filter) {
        this.filter = filter;
        this.activity = activity;
        this.filterListener = filterListener;
        // setupDialog must run first because bindViews reads dialogView.
        setupDialog();
        bindViews();
    }

    private void setupDialog() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_filter, null);
        // The dialog from the helper is dismissed at once and appears only when show() is called.
        dialog = new DialogPopupHelper().showDialog(layout, activity);
        dialog.dismiss();
        dialogView = layout;
        dialog.setView(dialogView);
        dialogView.findViewById(R.id.id_image_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    private void bindViews() {
        (dialogView.findViewById(R.id.id_button_clear)).setOnClickListener(this);
        (dialogView.findViewById(R.id.id_button_apply)).setOnClickListener(this);
        radioOpOne = dialogView.findViewById(R.id.id_radio_op_one);
        reviewCheckBox = dialogView.findViewById(R.id.id_checkbox_review);
        reviewCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                // Checked means a rating ratio of 3 and unchecked means 0. show() checks the box from
                // the same value.
                if (isChecked) {
                    filter.setRatingRatio(3);
                } else {
                    filter.setRatingRatio(0);
                }
            }
        });
        radioOpTwo = dialogView.findViewById(R.id.id_radio_op_two);
        radioAuthOne = dialogView.findViewById(R.id.id_radio_auth_one);
        radioAuthThree = dialogView.findViewById(R.id.id_radio_auth_three);
        radioAuthTwo = dialogView.findViewById(R.id.id_radio_auth_two);
        authTwoGroup = dialogView.findViewById(R.id.id_radio_group_auth_two);
        authTwoGroup.setOnCheckedChangeListener(authTwoListener);
        RadioGroup opGroup = dialogView.findViewById(R.id.id_radio_group_op);
        authGroup = dialogView.findViewById(R.id.id_radio_group_auth);
        opGroup.setOnCheckedChangeListener(opListener);
        authGroup.setOnCheckedChangeListener(authListener);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void show(Bounds info) {
        dialog.show();
        // filter must be replaced before the setChecked calls below. They fire the group
        // listeners, which write into filter, so otherwise the previous Bounds would be changed.
        this.filter = info;
        // Authority 2 and 1 select their own buttons. Every other value, including 0, falls back to
        // the third auth button.
        if (info.getAuthority() == 2) {
            radioAuthTwo.setChecked(true);
        } else if (info.getAuthority() == 1) {
            radioAuthOne.setChecked(true);
        } else {
            radioAuthThree.setChecked(true);
        }
        // Any operational hour other than 2 shows option one.
        if (info.getOperationalHour() == 2) {
            radioOpTwo.setChecked(true);
        } else {
            radioOpOne.setChecked(true);
        }
        reviewCheckBox.setChecked(info.getRatingRatio() == 3);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.id_button_apply:
                filterListener.onBounds(filter);
                break;
            case R.id.id_button_clear:
                // Clear hands the listener a fresh Bounds with these defaults, and the caller's
                // object is left as it was. The next show() sets the radios from the new one.
                filter = new Bounds(0, 0, 0, 0, 0, 0, 1000, 1000);
                filterListener.onBounds(filter);
                break;
        }
        // Both buttons close the dialog, so apply needs no separate close.
        dialog.dismiss();
    }

    // The two auth groups act as one: checking in one clears the other.
    private RadioGroup.OnCheckedChangeListener authTwoListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int id) {
            // The third auth button means any authority.
            filter.setAuthority(0);
            // The listener is detached while clearing. Otherwise clearCheck, which fires with id
            // -1, would run authListener and clear this group straight back.
            authGroup.setOnCheckedChangeListener(null);
            authGroup.clearCheck();
            authGroup.setOnCheckedChangeListener(authListener);
        }
    };

    private RadioGroup.OnCheckedChangeListener opListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int id) {
            // Ids not listed here, such as -1 after clearCheck, leave the operational hour
            // unchanged.
            switch (id) {
                case R.id.id_radio_op_one:
                    if (!radioOpOne.isSelected()) {
                        filter.setOperationalHour(1);
                    }
                    break;
                case R.id.id_radio_op_two:
                    if (!radioOpTwo.isSelected()) {
                        filter.setOperationalHour(2);
                    }
                    break;
            }
        }

    };

    private RadioGroup.OnCheckedChangeListener authListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int id) {
            switch (id) {
                case R.id.id_radio_auth_one:
                    if (!radioAuthOne.isSelected()) {
                        filter.setAuthority(1);
                    }
                    break;
                case R.id.id_radio_auth_two:
                    if (!radioAuthTwo.isSelected()) {
                        filter.setAuthority(2);
                    }
                    break;
            }
            // This uses the same detach pattern as authTwoListener, so the two listeners never
            // clear each other in a loop.
            authTwoGroup.setOnCheckedChangeListener(null);
            authTwoGroup.clearCheck();
            authTwoGroup.setOnCheckedChangeListener(authTwoListener);
        }
    };

}
