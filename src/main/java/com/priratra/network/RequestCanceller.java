/*
 * Helpers that cancel a Volley request when one is held and do nothing for null. The cancelRequest
 * overloads that return a value always return null, so a caller can cancel and clear its field in
 * one assignment, for example reviewRequest = cancelRequest(reviewRequest). The void overloads and
 * both cancelAndKeep methods cancel the request but leave the caller's reference in place.
 */
package com.priratra.network;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;

public class RequestCanceller {

    public static JsonArrayRequest cancelRequest(JsonArrayRequest request) {
        if (request != null)
            request.cancel();

        return null;
    }

    public static com.android.volley.toolbox.JsonObjectRequest cancelRequest(com.android.volley.toolbox.JsonObjectRequest request) {
        if (request != null)
            request.cancel();

        return null;
    }
    public static JsonObjectRequest cancelRequest(JsonObjectRequest request) {
        if (request != null)
            request.cancel();

        return null;
    }

    /**
     * Any of the three may be null; each one that is not null is cancelled on its own.
     */
    public static void cancelAll(com.android.volley.toolbox.JsonObjectRequest objectRequest, JsonObjectRequest jsonObjectRequest, JsonArrayRequest arrayRequest) {
        if (arrayRequest != null) {
            arrayRequest.cancel();
        }
        if (jsonObjectRequest != null) {
            jsonObjectRequest.cancel();
        }
        if (objectRequest != null) {
            objectRequest.cancel();
        }
    }

    public static void cancelRequest(StringRequest request) {
        if (request != null) request.cancel();
    }


    public static void cancelRequest(AuthJsonArrayRequest request) {
        // Cancels only; the caller keeps its reference.
        if(request!=null)request.cancel();}
    
    public static void cancelAndKeep(com.android.volley.toolbox.JsonObjectRequest request) {
        if (request != null)
            request.cancel();

    }

    public static void cancelAndKeep(JsonObjectRequest request) {
        if (request != null)
            request.cancel();

    }
}
