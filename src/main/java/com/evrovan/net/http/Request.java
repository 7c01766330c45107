/*
 * Base of every request RequestQueue runs. The queue reads the method and URL to open the
 * connection, calls parseNetworkResponse on a worker thread, then calls deliverResponse or
 * deliverError on the main thread.
 */
package com.evrovan.net.http;

/**
 * A request for RequestQueue. method 0 is GET, 1 is POST. Subclasses parse the response on the
 * worker thread and deliver it on the main thread.
 */
public abstract class Request {

    private final int method;
    private final String url;
    private final Response.ErrorListener errorListener;

    public Request(int method, String url, Response.ErrorListener errorListener) {
        this.method = method;
        this.url = url;
        this.errorListener = errorListener;
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    protected abstract Response parseNetworkResponse(NetworkResponse response);

    protected abstract void deliverResponse(Object response);

    /**
     * Any exception from the connection or from parsing ends here. Without an error listener it is
     * dropped.
     */
    protected void deliverError(Exception error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }
}
