/*
 * Volley request that sends an optional JSON string body and turns the reply body into a
 * JSONArray, adding the session's Uid and T headers from RequestHelper.authHeaders to every call.
 * The reply bytes are decoded with the charset named in the response headers, falling back to
 * utf-8, and cache headers come from the same response. An unsupported charset or malformed JSON
 * becomes a ParseError, which Volley hands to the error listener.
 */
package com.priratra.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class AuthJsonArrayRequest extends JsonRequest<JSONArray> {

    public AuthJsonArrayRequest(int method, String url, String json, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(method, url, json, listener, errorListener);
    }

    /**
     * Shorthand for a GET that sends no body.
     */
    public AuthJsonArrayRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {

        super(Request.Method.GET, url, null, listener, errorListener);
    }




    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            // A reply with no charset in its Content-Type is read as utf-8.
            String jsonString = new String(response.data, com.android.volley.toolbox.HttpHeaderParser.parseCharset(response.headers,
                    "utf-8"));
            return Response.success(new JSONArray(jsonString),
                    com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        // Headers come from the stored session, so a missing uid or token just leaves that header
        // out.
        return RequestHelper.authHeaders();
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }}
