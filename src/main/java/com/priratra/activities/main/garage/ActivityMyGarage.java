/*
 * Lists the user's vehicles from fetchVehicles in a RecyclerView, with an empty-state view and an
 * add button that opens ActivityAddCar for a result. The vehicles field feeds showVehicles, which
 * rebuilds the adapter each time. A successful fetch replaces that field, and a vehicle returned
 * under "13" is appended to it. The activity is also passed to the adapter as its listener, so a
 * tapped vehicle arrives in onService and is saved into the session.
 */
package com.priratra.activities.main.garage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.priratra.R;
import com.priratra.adapter.VehicleAdapter;
import com.priratra.callbacks.ServiceCallbacks;
import com.priratra.model.Vehicle;
import com.priratra.services.ApiService;
import com.priratra.utils.MyApplication;

import java.util.ArrayList;

/**
 * The user's vehicles; tapping one makes it the current vehicle.
 */
public class ActivityMyGarage extends AppCompatActivity implements ServiceCallbacks.ServiceListListener, ServiceCallbacks.ServiceListener {

    /**
     * Request code that onActivityResult checks to pick up the vehicle ActivityAddCar returns.
     */
    private static final int REQ_CAR_RESULT = 11;

    private ApiService services;
    private RecyclerView recyclerView;
    private View emptyView, addButton;
    /**
     * Starts empty, so showVehicles works before a fetch and after a failed one.
     */
    private ArrayList<Vehicle> vehicles = new ArrayList<>();

    private void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.string_activity_name_garage));
        }
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.id_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        emptyView = findViewById(R.id.id_linear_inbox_empty);
        addButton = findViewById(R.id.id_button_submit);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ActivityMyGarage.this, ActivityAddCar.class), REQ_CAR_RESULT);
            }
        });
    }

    /**
     * Builds a new adapter on every call, so the list stays correct even when onServiceList has
     * swapped in a new list object. Example: three vehicles hide the empty view and keep the add
     * button, and a fourth hides the button.
     */
    private void showVehicles() {
        recyclerView.setAdapter(new VehicleAdapter(vehicles, this));
        emptyView.setVisibility(vehicles.size() > 0 ? View.GONE : View.VISIBLE);
        // Four vehicles at most, as in VehiclePickerDialog.
        addButton.setVisibility(vehicles.size() == 4 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.garage_activity_my_garage);
        setupToolbar();
        initViews();
        services = new ApiService(this, this);
        services.fetchVehicles();
    }

    @Override
    public void onServiceList(ArrayList<Vehicle> serviceList, int status) {
        // A null list (failure) leaves the garage empty.
        if (serviceList != null) {
            vehicles = serviceList;
        }
        showVehicles();
    }

    @Override
    public void onService(Vehicle vehicle) {
        // The adapter marks the tapped vehicle selected.
        MyApplication.getSession().saveVehicle(vehicle.getId(), vehicle.getType(), vehicle.getName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ActivityAddCar sends RESULT_OK with a vehicle under "13" when it was not opened with
        // "14" = 1; a back press gives another code and is ignored.
        if (requestCode == REQ_CAR_RESULT && resultCode == RESULT_OK) {
            Vehicle vehicle = data.getParcelableExtra("13");
            vehicles.add(vehicle);
            showVehicles();
        }
    }

    @Override
    protected void onDestroy() {
        services.cancelVehicles();
        super.onDestroy();
    }
}
