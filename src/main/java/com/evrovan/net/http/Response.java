/*
 * Holds a parsed result together with the cache Entry it came with. Instances are built only
 * through success, and RequestQueue delivers just the result.
 */
package com.evrovan.net.http;

import com.evrovan.net.ResponseHeaders;

public class Response<T> {

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(Exception error);
    }

    public final T result;
    public final ResponseHeaders.Entry cacheEntry;

    private Response(T result, ResponseHeaders.Entry cacheEntry) {
        this.result = result;
        this.cacheEntry = cacheEntry;
    }

    public static <T> Response<T> success(T result, ResponseHeaders.Entry cacheEntry) {
        return new Response<T>(result, cacheEntry);
    }
}
