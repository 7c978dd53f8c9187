package com.priratra.activities.launch.slider;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.priratra.R;
import com.priratra.activities.launch.mod.ActivityRegistration;
import com.priratra.activities.launch.mod.ActivityVerification;
import com.priratra.activities.main.home.ActivityHome;
import com.priratra.fcm.LaunchPrefs;
import com.priratra.network.ErrorHandler;
import com.priratra.network.RequestHelper;
import com.priratra.utils.MyApplication;
import com.priratra.utils.StatusBarHelper;
import com.priratra.utils.helpers.SnackbarHelper;
import com.priratra.utils.system.NetworkUtils;
import com.priratra.utils.system.PermissionUtils;

import org.json.JSONObject;

/**
 * Launch flow: check the network, check location permission, connect the location client, check
 * location settings, then follow a deep link or route to the next screen.
 */
public class MainLauncherActivity extends AppCompatActivity {

    private TextView messageText;
    /**
     * showLoading runs only while this flag is false.
     */
    private boolean launched;
    private GoogleApiClient locationClient;

    private void fetchSharedUser( String sharedUserId ) {

        // The id is appended to the path. Errors go to ErrorHandler, and this screen stays open.
        RequestHelper.addRequest(new JsonObjectRequest(Request.Method.GET, "https://api.service.example/public/shareduser/" + sharedUserId, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleUserResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorHandler.handleError(MainLauncherActivity.this, error);
            }
        }));

    }

    private void handleUserResponse( JSONObject response ) {

        try {

            // Nothing happens unless "S" is present and not JSON null. Any other status, or status
            // 1 without "Id", also leaves the screen unchanged.
            if ((response != null) && hasField(response, "S")) {

                // status 2: a shared user who still has to verify the otp
                if (response.getInt("S") == 2) {

                    // "CC" and "Mob" are read as well. If either is missing, getInt or getString
                    // throws and the catch below shows an error, so no activity opens.
                    if (hasField(response, "Id") && hasField(response, "Uid")) {

                        // store the returned user id before verification
                        MyApplication.getSession().saveBid(response.getString("Id"));

                        // navigate to verification
                        startActivity(new Intent(MainLauncherActivity.this, ActivityVerification.class)

                                .putExtra("14", 1)
                                .putExtra("15", response.getString("Id"))
                                .putExtra("1", response.getString("Uid"))
                                .putExtra("17", response.getInt("CC"))
                                .putExtra("18", response.getString("Mob"))

                        );

                        // Finishing keeps back navigation from verification from returning here.
                        finish();
                    }


                } else if (response.getInt("S") == 1) {
                    // status 1: store the user id and continue to the next screen
                    if (hasField(response, "Id")) {
                        MyApplication.getSession().saveBid(response.getString("Id"));
                        routeNextScreen();
                    }

                } else if (response.getInt("S") == 0) {
                    // status 0: continue to the next screen
                    routeNextScreen();
                }

            }

        } catch (Exception e) {
            SnackbarHelper.showSnackbar(this, R.string.connection_something_went_wrong);
        }


    }

    /**
     * True only when the key exists and its value is not JSON null.
     */
    private boolean hasField( JSONObject jsonObject, String field ) {
        return jsonObject != null && jsonObject.has(field) && !jsonObject.isNull(field);
    }

    /**
     * Routing starts here, so it begins only after the location settings check has passed.
     */
    private void showLoading() {
        this.launched = true;
        StatusBarHelper.setStatusBarColor(this, R.color.colorPrimaryOther);
        findViewById(R.id.id_relative_screen).setVisibility(View.VISIBLE);

        handleDeepLink();
    }

    /**
     * Callers set messageText after calling this.
     */
    private void showError() {
        StatusBarHelper.setStatusBarColor(this, R.color.colorPrimary);
        findViewById(R.id.id_relative_screen).setVisibility(View.GONE);
        findViewById(R.id.id_error).setVisibility(View.VISIBLE);
    }

    private void showPermissionDenied() {
        showError();
        this.messageText.setText(getString(R.string.string_message_denied_permission));
    }

    private void requestLocation() {

        if (PermissionUtils.requestPermission(this, 121)) {

            // Create the location request to start receiving updates
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            // Prepare a LocationSettingsRequest builder to check for location settings
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

            // establish a task to check the location service status
            Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(MainLauncherActivity.this).checkLocationSettings(builder.build());

            task.addOnSuccessListener(MainLauncherActivity.this, new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    // All location settings are satisfied.

                    if (!MainLauncherActivity.this.launched) {

                        // show the loading
                        showLoading();
                    }

                }
            });

            // if a failure takes place then
            task.addOnFailureListener(MainLauncherActivity.this, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // Code 6 opens a resolution dialog whose result arrives in onActivityResult
                    // with request code 2. Codes 8502 and 16 show the permission-denied message.
                    // Other codes do nothing.
                    switch (((ApiException) e).getStatusCode()) {
                        case CommonStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied, but this can be fixed
                            // by showing the user a dialog.
                            try {
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                ResolvableApiException resolvable = (ResolvableApiException) e;
                                // Request code 2 must match the case in onActivityResult.
                                resolvable.startResolutionForResult(MainLauncherActivity.this, 2);

                            } catch (IntentSender.SendIntentException sendEx) {
                                // show the error message
                                Toast.makeText(MainLauncherActivity.this, "  " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 8502:
                            // Location settings are not satisfied. However, we have no way
                            // to fix the settings so we won't show the dialog.
                            showPermissionDenied();
                            break;
                        case CommonStatusCodes.CANCELED:
                            showPermissionDenied();
                            break;
                    }

                }
            });


        }

    }

    private void handleDeepLink(  ) {

        Uri data = getIntent().getData();

        if (data != null) {

            // The id is the text after the last slash, so ".../shareduser/abc123" gives "abc123".
            // Without a slash, lastIndexOf returns -1 and the whole string is used.
            int lastSlashIndex = data.toString().lastIndexOf("/");

            String sharedUserId = data.toString().substring(lastSlashIndex + 1);

            fetchSharedUser(sharedUserId);

        } else {
            routeNextScreen();
        }

    }

    /**
     * A first launch opens the slider. Otherwise a registered user goes to ActivityHome, whatever
     * the user type, and anyone else goes to registration.
     */
    private void routeNextScreen() {

        LaunchPrefs launchPrefs = new LaunchPrefs(this);

        if (!launchPrefs.isFirstTimeLaunch()) {

            // if is is not first time launch
            // check if the user is already registered
            if (MyApplication.getSession().isLoggedIn()) {

                // both user types go to the home screen
                if (MyApplication.getSession().getType() == 1) {
                    startActivity(new Intent(MainLauncherActivity.this, ActivityHome.class));
                } else
                    startActivity(new Intent(MainLauncherActivity.this, ActivityHome.class));

            } else {
                // else if the user is not registered navigate to registration activity
                startActivity(new Intent(MainLauncherActivity.this, ActivityRegistration.class));
            }
        } else {
            // navigate to the opening slider
            startActivity(new Intent(MainLauncherActivity.this, OpeningSlider.class));
        }

        // The launcher always finishes so it leaves the back stack.
        finish();

    }

    /**
     * When offline, the no-internet error is shown. Location permission is requested with code
     * 121, and onRequestPermissionsResult answers it by calling requestLocation.
     */
    public void connectLocationClient() {

        // check if the device is online
        if (NetworkUtils.isOnline(MainLauncherActivity.this)) {

            // if the permission is granted or not
            if (PermissionUtils.requestPermission(MainLauncherActivity.this, 121)) {

                MyApplication.updateLoginState();

                // if the location client is null then
                if (this.locationClient == null) {

                    // create a new location client
                    this.locationClient = new GoogleApiClient.Builder(this)

                            .addApi(LocationServices.API) // register desired api
                            .enableAutoManage(MainLauncherActivity.this, new GoogleApiClient.OnConnectionFailedListener() {
                                @Override
                                public void onConnectionFailed(ConnectionResult connectionResult) {
                                    SnackbarHelper.showSnackbarText(MainLauncherActivity.this, getString(R.string.string_snackbar_connection_failed));
                                }
                            }) // bind with the failure callback
                            .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                                @Override
                                public void onConnectionSuspended(int i) {
                                }

                                @Override
                                public void onConnected(Bundle bundle) {
                                    // Once connected, control moves on to the location settings
                                    // check.
                                    requestLocation();
                                }
                            }) // bind with the success callback
                            .build(); // build the client

                    this.locationClient.connect(); // connect the client

                } else if (!this.locationClient.isConnected()) {
                    // The client is managed with this activity already, so it is connected again
                    // rather than built a second time.
                    this.locationClient.connect();
                } else {
                    // Already connected: the location settings are checked again.
                    requestLocation();
                }


            }

        } else {
            showError();
            this.messageText.setText(R.string.string_launcher_no_internet);
        }

    }

    public void retryConnection() {

        // retry to connect the client, if the connection is still not there then
        // show the error and its message accordingly

        if (NetworkUtils.isOnline(MainLauncherActivity.this)) {

            if (PermissionUtils.requestPermission(MainLauncherActivity.this, 121)) {

                // connect client
                connectLocationClient();

            } else {
                showPermissionDenied();
            }

        } else {
            showError();

            // message text
            this.messageText.setText(getString(R.string.string_messages_retry_again));
        }
    }


    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

        super.onActivityResult(requestCode, resultCode, data);

        // Check for the integer request code originally supplied to startResolutionForResult().
        switch (requestCode) {
            case 2:
                if (resultCode != RESULT_OK) {
                    // the user declined to turn the location settings on
                    showPermissionDenied();
                } else if (!this.launched) {
                    // show the loading / main launcher layout
                    showLoading();
                }
                break;
            default:
                // Any request code other than 2 shows the permission-denied message.
                showPermissionDenied();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_activity_main_launcher);

        this.messageText = (TextView) findViewById(R.id.id_text_content);

        findViewById(R.id.id_try_again_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // retry the connection and show the loading accordingly
                retryConnection();
            }
        });

        // connect the client, it shows the loading also based on the flag launched
        connectLocationClient();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.locationClient != null)
            this.locationClient.disconnect(); // disconnect the client

        // Cleared so that a later connectLocationClient call builds a new client.
        this.locationClient = null;
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
        switch (requestCode) {
            // 121 matches the code passed to requestPermission in requestLocation and
            // connectLocationClient.
            case 121: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    requestLocation();
                } else {
                    showPermissionDenied();
                }

            }

            default: {

            }
        }
    }
}
