/*
 * Form screen that loads brand names on start and reloads the model list whenever the brand or the
 * mini/SUV choice changes. It then submits a new vehicle through ApiService. The activity is the
 * listener for all three requests: onBrandsLoaded and onListLoaded fill the spinners, and
 * onService ends the screen once the server returns the stored vehicle. All three request kinds
 * are cancelled in onDestroy.
 */
package com.priratra.activities.main.garage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.priratra.R;
import com.priratra.activities.main.home.ActivityHome;
import com.priratra.callbacks.ServiceCallbacks;
import com.priratra.model.Vehicle;
import com.priratra.services.ApiService;
import com.priratra.utils.helpers.SnackbarHelper;
import com.priratra.utils.system.UiHelper;

/**
 * Adds a vehicle to the garage. Returns it under "13"; opened with "14" = 1 (after OTP
 * verification) it goes on to ActivityHome instead.
 */
public class ActivityAddCar extends AppCompatActivity implements ServiceCallbacks.ListListener, ServiceCallbacks.ServiceListener {

    /**
     * Created in onCreate with this activity as both listener arguments, so every callback comes
     * back here.
     */
    private ApiService services;
    private UiHelper loader;
    private RadioGroup typeGroup;
    private Spinner brandSpinner, modelSpinner;
    private EditText nameField, regNoField;

    private void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.label_main_add_vehicle));
        }
    }

    private void initViews() {
        typeGroup = (RadioGroup) findViewById(R.id.id_radio_group_type);
        brandSpinner = (Spinner) findViewById(R.id.id_spinner_brand);
        modelSpinner = (Spinner) findViewById(R.id.id_spinner_model);
        nameField = (EditText) findViewById(R.id.id_edit_name);
        regNoField = (EditText) findViewById(R.id.id_edit_reg_no);
        // A change of type refetches models, because fetchModels takes the type as well as the
        // brand.
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                loadModels();
            }
        });
        brandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loadModels();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        findViewById(R.id.id_button_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * Any checked id other than the mini button, including none checked (-1), counts as 1.
     */
    private int getType() {
        // 0 is MINI, 1 SUV.
        return typeGroup.getCheckedRadioButtonId() == R.id.id_radio_mini ? 0 : 1;
    }

    /**
     * Does nothing until the brand spinner has an item. The previous models request is cancelled
     * first, so only the request for the current brand and type stays pending.
     */
    private void loadModels() {
        if (brandSpinner.getSelectedItem() != null) {
            services.cancelModels();
            services.fetchModels(brandSpinner.getSelectedItem().toString(), getType());
        }
    }

    /**
     * Checks run in order and stop at the first failure. Both spinners need a selection, then the
     * name must pass validateNotEmpty (the code goes on only when it returns false), then the
     * trimmed plate needs six characters. Example: " AB12C " trims to 5 characters and is
     * rejected, while "AB12CD" passes.
     */
    private void submit() {
        if (brandSpinner.getSelectedItem() == null || modelSpinner.getSelectedItem() == null) {
            SnackbarHelper.showSnackbar(this, R.string.string_message_choose_model);
        } else if (!loader.validateNotEmpty(nameField)) {
            String regNo = regNoField.getText().toString().trim();
            // VehicleAdapter splits the plate into 2 + middle + 4 characters.
            if (regNo.length() < 6) {
                SnackbarHelper.showSnackbar(this, R.string.string_message_reg_no);
            } else {
                // Name and plate go out trimmed, and brand and model go out as the spinner labels;
                // the stored vehicle arrives later in onService.
                services.addVehicle(nameField.getText().toString().trim(), getType(),
                        brandSpinner.getSelectedItem().toString(), modelSpinner.getSelectedItem().toString(), regNo, this);
            }
        }
    }

    /**
     * A null list becomes an empty adapter, so the spinner shows nothing, getSelectedItem is null
     * and submit asks for a choice.
     */
    private void setItems(Spinner spinner, String[] items) {
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                items != null ? items : new String[0]));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loader = new UiHelper(this);
        setContentView(R.layout.garage_activity_add_car);
        setupToolbar();
        services = new ApiService(this, this);
        // The views must be bound before fetchBrands, because its callback fills brandSpinner.
        initViews();
        services.fetchBrands();
    }

    /**
     * Brands (fetchBrands reports them here).
     */
    @Override
    public void onBrandsLoaded(String[] items) {
        setItems(brandSpinner, items);
    }

    /**
     * Models of the chosen brand and type.
     */
    @Override
    public void onListLoaded(String[] items) {
        setItems(modelSpinner, items);
    }

    /**
     * The vehicle as stored by the server.
     */
    @Override
    public void onService(Vehicle vehicle) {
        // Both branches finish this screen. The home path sets no result, so a caller waiting for
        // one receives RESULT_CANCELED.
        if (getIntent().getIntExtra("14", 0) == 1) {
            startActivity(new Intent(this, ActivityHome.class));
        } else {
            setResult(RESULT_OK, new Intent().putExtra("13", vehicle));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancels all three request kinds, whether or not each was started.
        services.cancelBrands();
        services.cancelModels();
        services.cancelAddVehicle();
        super.onDestroy();
    }
}
