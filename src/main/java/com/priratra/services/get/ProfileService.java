/*
 * Fetches the signed-in user's profile on the IntentService worker thread, stores parts of it in
 * the session and reports through the ResultReceiver in extra "RECEIVER". onHandleIntent first
 * creates a fresh UserProfile in the shared field. Then loadProfile calls requestProfile, which
 * blocks on a Volley future, and parseProfile, which fills that field. The "Saved" or "error"
 * result becomes code 1, with the profile under "13", or code 2.
 */
package com.priratra.services.get;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.priratra.R;
import com.priratra.model.UserProfile;
import com.priratra.network.RequestHelper;
import com.priratra.utils.MyApplication;
import com.priratra.utils.system.ToastUtils;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileService extends IntentService {
    /**
     * Shared by the methods below: parseProfile writes into it, and loadProfile then overwrites it
     * with parseProfile's return, so it is null after a failed parse.
     */
    UserProfile userProfile;

    public ProfileService() {
        super(ProfileService.class.getName());
    }

    /**
     * Fields are filled only when both "Mob" and "CC" are present. Otherwise, or when a field
     * cannot be read, null comes back and loadProfile reports "error".
     */
    private UserProfile parseProfile(JSONObject jsonObject) {
        try {
            if (jsonObject != null && hasKey(jsonObject, "Mob") && hasKey(jsonObject, "CC")) {
                // Joins "+", the numeric country code, a separator string resource and the number;
                // CC 91 and Mob "98765" give "+91", then the separator, then "98765".
                userProfile.setMobile("+" + jsonObject.getInt("CC") + getString(R.string.string_date_hyphon) + jsonObject.getString("Mob"));
                if (hasKey(jsonObject, "Name"))
                    userProfile.setName(jsonObject.getString("Name"));
                if (hasKey(jsonObject, "Email"))
                    userProfile.setEmail(jsonObject.getString("Email"));
                if (hasKey(jsonObject, "Gplus"))
                    userProfile.setGplus(jsonObject.getString("Gplus"));
                if (hasKey(jsonObject, "FB"))
                    userProfile.setFacebook(jsonObject.getString("FB"));
                // A missing or null wallet balance is stored as "0.00".
                if (hasKey(jsonObject, "WB"))
                    userProfile.setWalletBalance(jsonObject.getString("WB"));
                else
                    userProfile.setWalletBalance("0.00");
                // Both flags are reset first and set only for the value 1, so 0, 2 or a missing
                // key all leave them false.
                userProfile.setHasPassword(false);
                if (hasKey(jsonObject, "havePasword") && jsonObject.getInt("havePasword") == 1)
                    userProfile.setHasPassword(true);
                userProfile.setEmailVerified(false);
                if (hasKey(jsonObject, "IsVerEmail") && jsonObject.getInt("IsVerEmail") == 1)
                    userProfile.setEmailVerified(true);
                if (hasKey(jsonObject, "Dp"))
                    userProfile.setDp(jsonObject.getString("Dp"));

                // The vehicle is saved only when both id and type are present, with an empty third
                // argument.
                if(hasKey(jsonObject,"VehicleId")&&hasKey(jsonObject,"VehicleType")){
                    MyApplication.getSession().saveVehicle(jsonObject.getString("VehicleId"),jsonObject.getInt("VehicleType"),"");
                }

                // A JSONException in any earlier step skips this save and the profile.
                MyApplication.getSession().saveProfile(userProfile.getName(), userProfile.getEmail(), userProfile.getAvatar(), userProfile.getWalletBalance(), jsonObject.getInt("CC"), jsonObject.getString("Mob"));
                return userProfile;
            }
        } catch (final JSONException e) {
            ToastUtils.logDebug("Profile Service" + e.getMessage());
        }
        return null;
    }

    private boolean hasKey(JSONObject jsonObject, String key) {
        if (jsonObject != null && jsonObject.has(key) && !jsonObject.isNull(key))
            return true;
        else
            return false;
    }

    /**
     * A null response from requestProfile, after a timeout or request error, yields "error"
     * without calling parseProfile.
     */
    public String loadProfile() {
        JSONObject response = requestProfile();
        if (response != null) {
            userProfile = parseProfile(response);
            if (userProfile != null)
                return "Saved";
        }

        return "error";
    }

    /**
     * Must run off the main thread, as it does from onHandleIntent, since Volley delivers the
     * response on the main thread while get waits for it. The future serves as both the listener
     * and the error listener.
     */
    public JSONObject requestProfile() {
        RequestFuture<JSONObject> profileFuture = RequestFuture.newFuture();

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                "https://api.app.example/public/profile",
                null, profileFuture, profileFuture) {

            @Override
            public Map<String, String> getHeaders() {
                return RequestHelper.authHeaders();
            }

            @Override
            public Request.Priority getPriority() {
                return Request.Priority.HIGH;
            }
        };
        RequestHelper.addRequest(jsonObjReq);

        // Blocks for at most 6 seconds.
        JSONObject response = null;
        try {
            // On interruption, request error or timeout, the exception is only logged and null is
            // returned.
            response = profileFuture.get(6000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            ToastUtils.logDebug(e.getMessage() + " eror in service");
        }

        return response;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final ResultReceiver resultReceiver = intent.getParcelableExtra("RECEIVER");
            Bundle bundle = new Bundle();

            // Required before loadProfile, because parseProfile sets fields on this object instead
            // of creating one.
            userProfile = new UserProfile();
            try {

                String result = loadProfile();

                if (result.equals("Saved")) {
                    bundle.putString("RESULT", result);
                    bundle.putParcelable("13", userProfile);
                    resultReceiver.send(1, bundle);
                } else {

                    // The failure bundle is empty; only success adds "RESULT" and the profile.
                    resultReceiver.send(2, bundle);
                }
            } catch (Exception e) {
                ToastUtils.logDebug(" " + e.getMessage());
            }
        }
    }
}
