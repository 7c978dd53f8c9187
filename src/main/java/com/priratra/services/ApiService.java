/*
 * Client for the parking backend, used by one activity. Each public method builds a Volley
 * request, attaches the session auth headers, queues it through RequestHelper and reports the
 * result to a callback. The constructor used decides which callback is set: ListListener for
 * brands and models, RangeListener for bookmarks, ServiceListListener for vehicles. Review,
 * verification and add-vehicle calls take their listener as an argument. Requests are kept in
 * fields so the cancel methods can stop them, and postReview and addVehicle show a blocking
 * progress dialog that their callbacks dismiss.
 */
package com.priratra.services;

import android.app.Activity;
import android.app.ProgressDialog;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.priratra.R;
import com.priratra.callbacks.ServiceCallbacks;
import com.priratra.model.Vehicle;
import com.priratra.network.BaseJsonArrayRequest;
import com.priratra.network.ErrorHandler;
import com.priratra.network.JsonObjectRequest;
import com.priratra.network.RequestCanceller;
import com.priratra.network.RequestHelper;
import com.priratra.utils.helpers.SnackbarHelper;
import com.priratra.utils.system.ToastUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiService {

    /**
     * Prefixed to the message toStringArray logs when an element cannot be read.
     */
    private static final String TAG = ApiService.class.getSimpleName();

    /**
     * Target for progress dialogs, snackbars, toasts and ErrorHandler, which may finish it on an
     * auth failure.
     */
    private Activity activity;
    /**
     * Each request field holds the latest request of its kind so the matching cancel method can
     * stop it; starting the same call again overwrites the reference without cancelling the
     * earlier request.
     */
    private JsonArrayRequest brandRequest;
    private JsonArrayRequest modelRequest;
    private JsonArrayRequest vehicleRequest;
    private StringRequest cancellableRequest;
    private BaseJsonArrayRequest jsonRequest;
    private JsonObjectRequest bookmarkRequest;
    private JsonObjectRequest reviewRequest;
    /**
     * Volley's own JsonObjectRequest, which parses the reply into a JSONObject, unlike the network
     * package's class of the same name, which hands back the raw NetworkResponse.
     */
    private com.android.volley.toolbox.JsonObjectRequest addVehicleRequest;

    /**
     * Only the callback matching the constructor used is set; the other two stay null.
     */
    private ServiceCallbacks.ListListener callback;
    private ServiceCallbacks.RangeListener bookmarkCallback;
    private ServiceCallbacks.ServiceListListener vehicleCallback;

    /**
     * Replaced on every showProgress call, so hideProgress dismisses only the most recent dialog.
     */
    private ProgressDialog progressDialog;

    public ApiService(Activity activity) {
        // Leaves all three callbacks null, so this instance suits only methods that take their own
        // listener, such as postReview, addVehicle and resendVerificationEmail.
        this.activity = activity;
    }

    public ApiService(Activity activity, ServiceCallbacks.ListListener callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public ApiService(Activity activity, ServiceCallbacks.RangeListener  callback){
        this.bookmarkCallback = callback;
        this.activity = activity;
    }
    public ApiService(Activity activity, ServiceCallbacks.ServiceListListener callback){
        this.vehicleCallback = callback;
        this.activity = activity;
    }

//==================================================================================================
// JSON PARSERS
//==================================================================================================

    private boolean hasValue(JSONObject object, String key) {
        // A key mapped to JSON null counts as absent, so {"Name": null} fails just like a missing
        // Name.
        return object != null && object.has(key) && !object.isNull(key);
    }

    /**
     * Converts element by element. An empty array gives an empty String array, while a null input,
     * or a JSONException on any element, gives null after a debug log.
     */
    private String[] toStringArray(JSONArray jsonArray) {
        if (jsonArray != null) {
            try {
                int length = jsonArray.length();
                String[] array = new String[length];
                for (int i = 0; i < length; i++) {
                    array[i] = jsonArray.getString(i);
                }
                return array;
            } catch (JSONException e) {
                ToastUtils.logDebug(TAG + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Keeps only objects with non-null Name, Brand, Model, VehicleId, RegNo and Type and skips the
     * rest without notice. IsPark and IsSelect are read with getInt without that check, so one
     * object lacking them aborts the whole list with onServiceList(null, 0). For example, one
     * object with the six fields plus "IsPark":1 and "IsSelect":0 yields one parked, unselected
     * vehicle and status 1.
     */
    private void parseVehicles(JSONArray jsonArray) {

        if (jsonArray != null) {
            JSONObject object;
            try {
                ArrayList<Vehicle> vehicles = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    object = jsonArray.getJSONObject(i);
                    if ((hasValue(object, "Name") && hasValue(object, "Brand") && hasValue(object, "Model"))
                            && (hasValue(object, "VehicleId") && hasValue(object, "RegNo") && hasValue(object, "Type"))) {
                        Vehicle v = new Vehicle(object.getString("VehicleId"), object.getString("Name"),
                                object.getInt("Type"), object.getString("Model"), object.getString("Brand"),
                                object.getString("RegNo"));
                        // Only exactly 1 sets the flag; 0, 2 or any other number clears it.
                        if (object.getInt("IsPark") == 1) {
                            v.setParked(true);
                        } else {
                            v.setParked(false);
                        }
                        if (object.getInt("IsSelect") == 1) {
                            v.setSelected(true);
                        } else {
                            v.setSelected(false);
                        }
                        vehicles.add(v);
                    }
                }
                // Status 1 is sent even when every object was skipped and the list is empty.
                vehicleCallback.onServiceList(vehicles, 1);
            } catch (JSONException e) {
                vehicleCallback.onServiceList(null, 0);
            }
        } else {
            // A null array reports the same (null, 1) that fetchVehicles sends on a network error.
            vehicleCallback.onServiceList(null, 1);
        }
    }

    private void showProgress() {
        progressDialog = new ProgressDialog(activity);
        // Not cancelable, so the user cannot dismiss it and the screen stays blocked until
        // hideProgress runs.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Processing..");
        progressDialog.show();
    }

    private void hideProgress() {
        // Must follow showProgress, since the field is null before the first showProgress.
        progressDialog.dismiss();
    }
//==================================================================================================
// API REQUESTS DECLARATION
//==================================================================================================
    /**
     * Brands
     */
    public void fetchBrands() {
        // On failure the callback is not called; handleError may clear the session and close the
        // activity.
        brandRequest = new JsonArrayRequest(Request.Method.GET, "https://api.parking.example/public/getbrand", null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonArray) {
                        // Needs the ListListener constructor; a failed element conversion passes
                        // null to onBrandsLoaded.
                        callback.onBrandsLoaded(toStringArray(jsonArray));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorHandler.handleError(activity, error);
                    }
                }) {
            // Volley's JsonArrayRequest adds no extra headers by default, so the session Uid and T
            // headers are supplied here.
            @Override
            public Map<String, String> getHeaders() {
                return RequestHelper.authHeaders();
            }
        };

        RequestHelper.addRequest(brandRequest);

    }
    /**
     * Set or Remove from bookmark
     */
    public void toggleBookmark(final int mode, String parkingId) {

        // Mode 1 adds the bookmark and any other value removes it; mode 1 with id "42" targets
        // .../bookmark/add/42.
        String url = mode == 1 ? "https://api.parking.example/public/bookmark/add/" + parkingId
                : "https://api.parking.example/public/bookmark/remove/" + parkingId;

        // Uses the raw-response request, so the reply body is ignored and only the status code
        // decides the result.
        bookmarkRequest = new JsonObjectRequest(Request.Method.GET, url,
                new Response.Listener<NetworkResponse>() {
                    @Override public void onResponse(NetworkResponse response) {
                        if (RequestHelper.isSuccess(response)) {
                            // The mode is echoed back with 1 or 0, so the RangeListener knows
                            // whether the add or the remove finished and whether it worked.
                            bookmarkCallback.onRange(mode, 1);
                        } else {
                            bookmarkCallback.onRange(mode, 0);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        // Errors skip ErrorHandler, so even an auth failure only reports 0 and
                        // keeps the session.
                        bookmarkCallback.onRange(mode, 0);
                    }
                }) {
            @Override public Map<String, String> getHeaders() {
                return RequestHelper.authHeaders();
            }
        };

        RequestHelper.addRequest(bookmarkRequest);
    }
    /**
     * Request Resend verfication email
     */
    public void resendVerificationEmail(final ServiceCallbacks.IndexListener listener) {

        // Queued without being kept in a field, so none of the cancel methods can stop it.
        RequestHelper.addRequest(new JsonObjectRequest(Request.Method.GET,
                "https://api.parking.example/public/email/verify/resend",
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        if (RequestHelper.isSuccess(response)) {
                            // With a listener the outcome goes only to it; with a null listener a
                            // toast reports it instead.
                            if (listener != null) {
                                listener.onIndex(1);
                            } else {
                                ToastUtils.showToastWithTypeCode(activity, "Verification Email Sent", 1);
                            }
                        } else {
                            if (listener != null) {
                                listener.onIndex(0);
                            } else {
                                ToastUtils.showNoInternetToast(activity);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.onIndex(0);
                        }
                        // Unlike on the response path, this toast shows whether or not a listener
                        // was given.
                        ToastUtils.showNoInternetToast(activity);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHelper.authHeaders();
            }
        });

    }
    /**
     * Models (Based on Type & Brand)
     */
    public void fetchModels(String brand, int type) {

        // The URL ends in brand/type, for example ".../getmodel/X/1" for brand "X" and type 1.
        modelRequest = new JsonArrayRequest(Request.Method.GET,
                "https://api.parking.example/public/getmodel/".concat(brand +"/"+ type), null,

                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonArray) {
                        // Models arrive through onListLoaded on the same ListListener that
                        // receives brands through onBrandsLoaded.
                        callback.onListLoaded(toStringArray(jsonArray));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorHandler.handleError(activity, error);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHelper.authHeaders();
            }
        };

        RequestHelper.addRequest(modelRequest);

    }

    public void postReview(String parkingId, int rating, String reviewTitle, String reviewDesc, final ServiceCallbacks.CountListener listener) {
        // The dialog shown here is dismissed on both the response path and the error path.
        showProgress();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Ratting", rating);
            jsonObject.put("Title", reviewTitle);
            jsonObject.put("Comment", reviewDesc);
        } catch (JSONException e) {
            // A failed put is only logged, and the request still goes out without the remaining
            // keys.
            ToastUtils.logDebug(e.getMessage());
        }
        ToastUtils.logDebug(jsonObject.toString());
        reviewRequest = new JsonObjectRequest(Request.Method.POST, "https://api.parking.example/public/review/add/" + parkingId,
                jsonObject,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        ToastUtils.logInt(response.statusCode);
                        // Statuses 200 to 299 count as posted, so a 204 reports 1; any other
                        // delivered status reports 0 with a generic snackbar.
                        if (RequestHelper.isSuccess(response)) {
                            listener.onCount(1);
                            SnackbarHelper.showSnackbarText(activity, "Rating Posted Successfully");
                        } else {
                            listener.onCount(0);
                            SnackbarHelper.showSnackbar(activity, R.string.connection_something_went_wrong);
                        }
                        hideProgress();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // handleError runs first, so after an auth failure the session is already
                        // cleared and the activity is finishing when the dialog is dismissed and
                        // the listener gets 0.
                        ErrorHandler.handleError(activity, error);
                        hideProgress();
                        listener.onCount(0);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHelper.authHeaders();
            }
        };

        RequestHelper.addRequest(reviewRequest);
    }
    /**
     * Vehicle list
     */
    public void fetchVehicles() {
        // Replies go through parseVehicles, where status 0 means only that a JSON field could not
        // be read.
        vehicleRequest = new JsonArrayRequest(Request.Method.GET,
                "https://api.parking.example/public/vehicle/get", null,

                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonArray) {
                       parseVehicles(jsonArray);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error reports (null, 1), which the callback cannot tell apart
                        // from a null reply.
                        vehicleCallback.onServiceList(null, 1);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHelper.authHeaders();
            }
        };

        RequestHelper.addRequest(vehicleRequest);

    }

    /**
     * Add a vehicle to the garage; the stored vehicle comes back through listener.onService.
     */
    public void addVehicle(String name, int type, String brand, String model, String regNo, final ServiceCallbacks.ServiceListener listener) {
        // The dialog is dismissed as soon as a response or an error arrives, before the reply is
        // read.
        showProgress();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Name", name);
            jsonObject.put("Type", type);
            jsonObject.put("Brand", brand);
            jsonObject.put("Model", model);
            jsonObject.put("RegNo", regNo);
        } catch (JSONException e) {
            ToastUtils.logDebug(e.getMessage());
        }
        // The reply must be a JSON object holding VehicleId, Name, Type, Model, Brand and RegNo
        // for the listener to be called.
        addVehicleRequest = new com.android.volley.toolbox.JsonObjectRequest(Request.Method.POST,
                "https://api.parking.example/public/vehicle/add", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject object) {
                        // Dismissed before parsing, so the dialog closes even when the reply lacks
                        // a field.
                        hideProgress();
                        try {
                            listener.onService(new Vehicle(object.getString("VehicleId"), object.getString("Name"),
                                    object.getInt("Type"), object.getString("Model"), object.getString("Brand"),
                                    object.getString("RegNo")));
                        } catch (JSONException e) {
                            // A reply missing any field only shows a snackbar; the listener is not
                            // called.
                            SnackbarHelper.showSnackbar(activity, R.string.connection_something_went_wrong);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgress();
                        // Failures go to ErrorHandler alone; the listener is not told.
                        ErrorHandler.handleError(activity, error);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHelper.authHeaders();
            }
        };

        RequestHelper.addRequest(addVehicleRequest);
    }

//==================================================================================================
// Other Methods
//==================================================================================================

    public void cancelJsonRequest() {
        // jsonRequest is set to null after cancelling, so a second call does nothing.
        if(jsonRequest!=null){
            jsonRequest.cancel();
            jsonRequest=null;
        }
    }

    public void cancelPendingRequest() {
        // Same cancel-and-clear pattern for the pending string request.
        if (cancellableRequest != null) {
            cancellableRequest.cancel();
            cancellableRequest = null;
        }
    }

    public void cancelReview() {
        // RequestCanceller returns null, so the field is cleared in the same step and a repeated
        // call does nothing; Volley delivers no callback for a cancelled request.
        reviewRequest = RequestCanceller.cancelRequest(reviewRequest);
    }

    public void cancelBookmark() {
        // Works whether or not a bookmark request was started, because null passes through.
        bookmarkRequest = RequestCanceller.cancelRequest(bookmarkRequest);
    }

    public void cancelVehicles() {
        // After this, the vehicle callback hears nothing from the cancelled request.
        vehicleRequest = RequestCanceller.cancelRequest(vehicleRequest);
    }
    public void cancelBrands() {
        brandRequest = RequestCanceller.cancelRequest(brandRequest);
    }

    public void cancelModels(){
        modelRequest = RequestCanceller.cancelRequest(modelRequest);
    }

    public void cancelAddVehicle() {
        // Clears addVehicleRequest the same way, so a repeated call does nothing.
        addVehicleRequest = RequestCanceller.cancelRequest(addVehicleRequest);
    }


}
