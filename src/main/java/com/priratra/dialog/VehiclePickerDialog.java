/*
 * Shows a dialog listing the user's vehicles as fetched by ApiService. The constructor builds the
 * views, then refresh starts the fetch and shows the dialog, and onServiceList fills the list when
 * the result arrives. Selecting a row goes through VehicleAdapter to the listener, and the add
 * button opens the add-car screen for a result delivered to the activity.
 */
package com.priratra.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.priratra.R;
import com.priratra.activities.main.garage.ActivityAddCar;
import com.priratra.activities.main.home.ActivityHome;
import com.priratra.adapter.VehicleAdapter;
import com.priratra.callbacks.ServiceCallbacks;
import com.priratra.model.Vehicle;
import com.priratra.services.ApiService;
import com.priratra.utils.helpers.DialogPopupHelper;
import com.priratra.utils.system.ToastUtils;

import java.util.ArrayList;

public class VehiclePickerDialog implements ServiceCallbacks.ServiceListListener {

    private Activity activity;
    private AlertDialog dialog;
    private RecyclerView recyclerView;
    private Button submitButton;
    private ServiceCallbacks.ServiceListener listener;
    private ApiService services;
    private LinearLayout emptyView;

    /**
     * dismiss 0 makes the dialog cancelable, and any other value makes it closable only through
     * the cancel icon.
     */
    public VehiclePickerDialog(Activity activity, ServiceCallbacks.ServiceListener listener, int dismiss) {
        this.activity = activity;
        this.listener = listener;
        setupDialog(dismiss);
        refresh();
    }

    private void setupDialog(int dismiss) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_picker_vehicle, null);
        dialog = new DialogPopupHelper().showDialog(view, activity);
        if (dismiss == 0) {
            dialog.setCancelable(true);
        } else {
            dialog.setCancelable(false);
        }
        emptyView = view.findViewById(R.id.id_linear_inbox_empty);
        recyclerView = view.findViewById(R.id.id_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        submitButton = view.findViewById(R.id.id_button_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, ActivityAddCar.class);
                // The request code returns its result to the activity's onActivityResult, not to
                // this dialog.
                activity.startActivityForResult(i, ActivityHome.REQ_CAR_RESULT);
            }
        });
        view.findViewById(R.id.id_image_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
    }

    /**
     * Builds a new adapter on every call. The add button is hidden only at exactly 4 vehicles, so
     * 3 or 5 both show it.
     */
    private void showVehicles(ArrayList<Vehicle> vehicles) {
        if (vehicles.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            recyclerView.setAdapter(new VehicleAdapter(vehicles, listener));
            if (vehicles.size() == 4) {
                submitButton.setVisibility(View.GONE);
            } else {
                submitButton.setVisibility(View.VISIBLE);
            }
        } else {
            // With an empty list the add button keeps whatever visibility an earlier call gave it.
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void refresh() {
        // A new ApiService replaces the previous one each time, so close cancels only the most
        // recent fetch.
        services = new ApiService(activity, this);
        services.fetchVehicles();
        // The dialog appears at once and the list fills in later, when onServiceList is called.
        dialog.show();
    }

    public void close() {
        if (services != null) {
            // services is null only if refresh never ran. Cancelling stops a pending fetch from
            // updating the closed dialog.
            services.cancelVehicles();
        }
        dialog.dismiss();
    }

    @Override
    public void onServiceList(ArrayList<Vehicle> vehicles, int status) {
        // status 0 or a null list means failure: a toast shows and the list stays as it was.
        if (status == 0 || vehicles == null) {
            ToastUtils.showErrorToast(activity);
        } else {
            showVehicles(vehicles);
        }
    }

}
