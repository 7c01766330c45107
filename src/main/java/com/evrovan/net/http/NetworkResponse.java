/*
 * Pairs the body bytes with a header map built by RequestQueue.perform; both are stored as given,
 * not copied.
 */
package com.evrovan.net.http;

import java.util.Map;

/**
 * Body and headers of a response as read from the connection.
 */
public class NetworkResponse {

    public final byte[] data;
    public final Map<String, String> headers;

    public NetworkResponse(byte[] data, Map<String, String> headers) {
        this.data = data;
        this.headers = headers;
    }
}
