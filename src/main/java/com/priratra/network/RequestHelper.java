/*
 * Shared plumbing for the network layer. authHeaders builds the Uid and T headers from the stored
 * session. Each addRequest overload gives its request type the same retry policy and queues it on
 * the single VolleyManager queue. isSuccess judges a raw response by its status code.
 */
package com.priratra.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.JsonArrayRequest;
import com.priratra.utils.MyApplication;

import java.util.HashMap;
import java.util.Map;

public class RequestHelper {

    public static Map<String, String> authHeaders() {
        // Index 0 holds the uid and index 1 the token.
        String[] authKeys = MyApplication.getSession().getUidAndToken();
        Map<String, String> headers = new HashMap<>();
        // A null uid or token just drops that header, so the map can come back empty.
        if (authKeys[0] != null) headers.put("Uid", authKeys[0]);
        if (authKeys[1] != null) headers.put("T", authKeys[1]);

        return headers;
    }

    public static void addRequest(JsonArrayRequest request) {
        // First attempt times out after 6000 ms, with one retry; Volley adds timeout times the
        // multiplier 1, so the retry waits 12000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1f));
        VolleyManager.getInstance().getRequestQueue().add(request);
    }

    public static void addRequest(com.android.volley.toolbox.JsonObjectRequest request) {
        request.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1f));
        VolleyManager.getInstance().getRequestQueue().add(request);
    }

    public static void addRequest(AuthJsonArrayRequest request) {
        request.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1f));
        VolleyManager.getInstance().getRequestQueue().add(request);
    }
    public static void addRequest(JsonObjectRequest request) {
        request.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1f));
        VolleyManager.getInstance().getRequestQueue().add(request);
    }

    public static boolean isSuccess(NetworkResponse response) {
        // Accepts 200 through 299 inclusive; 199 and 300 both fail.
        return response.statusCode > 199 && response.statusCode < 300;
    }

}
