/*
 * Volley-style request whose parsed result is the response body as a String, handed to the success
 * listener on delivery.
 */
package com.evrovan.net;

import com.evrovan.net.http.NetworkResponse;
import com.evrovan.net.http.Request;
import com.evrovan.net.http.Response;

import java.io.UnsupportedEncodingException;

public class StringRequest extends Request {
    /**
     * 获取字符串的回调
     */
    private final Response.Listener<String> listener;

    /**
     * Receives the value produced by parseNetworkResponse, so the cast to String matches what that
     * method returns.
     */
    @Override
    protected void deliverResponse(Object response) {
        notifyListener((String) response);
    }

    public StringRequest(int method, String url, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    public StringRequest(String url, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
        // Method 0 is passed when no method is given.
        this(0, url, listener, errorListener);
    }

    protected void notifyListener(String response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // Decodes with the charset named in the response headers; an unsupported name falls
            // back to the platform default charset.
            parsed = new String(response.data, ResponseHeaders.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        // The cache entry is derived from the same response's headers.
        return Response.success(parsed, ResponseHeaders.parseCacheHeaders(response));
    }

}
