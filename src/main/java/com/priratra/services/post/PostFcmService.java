/*
 * Sends the locally stored Firebase token to the server and records in the session, through
 * setFcmGone, whether the reply's "S" was 1. onHandleIntent does nothing unless MyApplication
 * reports a logged-in user. Otherwise requestFcmTokenRefresh blocks on a Volley future, and
 * handleResponse reads the reply.
 */
package com.priratra.services.post;

import android.app.IntentService;
import android.content.Intent;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.priratra.activities.launch.mod.ActivityLogin;
import com.priratra.fcm.FcmTokenStore;
import com.priratra.network.RequestHelper;
import com.priratra.network.VolleyManager;
import com.priratra.utils.MyApplication;
import com.priratra.utils.system.ToastUtils;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class PostFcmService extends IntentService {
    public PostFcmService() {
        super(PostFcmService.class.getName());
    }

    /**
     * "S" equal to 1 sets the flag true and any other number sets it false; a missing or null "S",
     * or a null response, leaves it unchanged.
     */
    private void handleResponse(JSONObject jsonObject) {
        try {
            if (jsonObject != null && hasKey(jsonObject, "S")) {
                if (jsonObject.getInt("S") == 1)
                    MyApplication.getSession().setFcmGone(true);
                else
                    MyApplication.getSession().setFcmGone(false);
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean hasKey(JSONObject jsonObject, String key) {
        if (jsonObject != null && jsonObject.has(key) && !jsonObject.isNull(key))
            return true;
        else
            return false;
    }

    public JSONObject requestFcmTokenRefresh() {
        RequestFuture<JSONObject> tokenFuture = RequestFuture.newFuture();

        JsonObjectRequest jsonObjReq =
                new JsonObjectRequest(Request.Method.POST,
                        "https://api.app.example/public/refreshfcmtoken?T=" + new FcmTokenStore(PostFcmService.this).getFcmToken(),
                        null, tokenFuture, tokenFuture) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return RequestHelper.authHeaders();
                    }
                };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                6000, 1, 1.0f));

        VolleyManager.getInstance().getRequestQueue().add(jsonObjReq);

        // Blocks for at most 6 seconds.
        JSONObject response = null;
        try {
            // Blocks the worker thread for at most six seconds; on failure the exception is logged
            // and null goes on to handleResponse.
            response = tokenFuture.get(6000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            ToastUtils.logDebug(e.getMessage() + " eror in service");
            // An ExecutionException's message is its cause's toString, which is just the class
            // name when the AuthFailureError has no message of its own; only then is the session
            // cleared and the login screen opened.
            if ("com.android.volley.AuthFailureError".equals(e.getMessage())) {
                MyApplication.getSession().clearAll();
                // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP
                // removes activities above an existing login screen.
                startActivity(new Intent(this, ActivityLogin.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        return response;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(MyApplication.isLoggedIn())
            handleResponse(requestFcmTokenRefresh());
    }
}
