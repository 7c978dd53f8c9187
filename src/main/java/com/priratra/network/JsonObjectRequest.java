/*
 * Volley request that sends an optional JSON body and hands the caller the raw NetworkResponse
 * (status code, headers and bytes) instead of parsed JSON. The body can be given as a string or a
 * JSONObject and is encoded as utf-8 in getBody, and every request carries the session auth
 * headers. Parsing never looks at the body, so the listener gets the reply as it came and checks
 * the status itself, for example with RequestHelper.isSuccess.
 */
package com.priratra.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONObject;

public class JsonObjectRequest extends Request {

    private Response.Listener<NetworkResponse> listener;
    private Response.ErrorListener errorListener;
    private String requestBody;

    /**
     * No body: getBody returns null for requests built here.
     */
    public JsonObjectRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.errorListener = errorListener;
        requestBody = null;
    }

    public JsonObjectRequest(int method, String url, String jsonRequest, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.errorListener = errorListener;
        requestBody = jsonRequest;
    }

    public JsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.errorListener = errorListener;
        // A null object gives a null body, not the text "null".
        requestBody = (jsonRequest == null) ? null : jsonRequest.toString();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        Response<NetworkResponse> result;

        try {
            result = Response.success(response,
                    com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Only a failure while reading the cache headers leads to this ParseError.
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    @Override
    protected void deliverResponse(Object response) {
       // With the raw Request type the response arrives as Object, and parseNetworkResponse only
       // ever produces a NetworkResponse.
       notifyListener(((NetworkResponse) response));
    }

    /**
     * Subclasses can override this to change how a delivered response reaches the listener.
     */
    protected void notifyListener(NetworkResponse response){
        listener.onResponse(response);
    }
    @Override
    public void deliverError(VolleyError error) {
        errorListener.onErrorResponse(error);
    }

    @Override
    public Map<String, String> getHeaders() {
        return RequestHelper.authHeaders();
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }

    @Override
    public byte[] getBody() {
        try {
            // The string is encoded as utf-8 on every call, to match the header charset.
            return requestBody == null ? null : requestBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.d("Unsupported Encoding while trying to get the bytes of %s using %s",
                    requestBody, "utf-8");
            // If encoding fails, the failure is only logged and the request goes out with no body.
            return null;
        }
    }

}
