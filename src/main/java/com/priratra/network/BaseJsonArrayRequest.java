/*
 * Same JSONArray decoding as AuthJsonArrayRequest, with the charset taken from the response
 * headers, a utf-8 fallback and a ParseError for a bad charset or bad JSON, but with no auth
 * headers and only a protected no-argument constructor.
 */
package com.priratra.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

public class BaseJsonArrayRequest extends JsonRequest<JSONArray> {

    protected BaseJsonArrayRequest() {
        // URL, body and both listeners are all passed to JsonRequest as null.
        super(Method.GET, null,null,null,null);
    }
    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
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
}
