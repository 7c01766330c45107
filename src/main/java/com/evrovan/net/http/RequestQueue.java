/*
 * Runs Request objects on a fixed pool of four threads. perform reads headers and body into a
 * NetworkResponse, the request parses it on the same worker, and the result or exception is posted
 * to the main looper. Body bytes pass through a PooledByteArrayOutputStream and a 1024-byte read
 * buffer from the shared ByteArrayPool. start must be called before add, which uses the executor
 * start creates.
 */
package com.evrovan.net.http;

import android.os.Handler;
import android.os.Looper;

import com.evrovan.net.ByteArrayPool;
import com.evrovan.net.PooledByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests on worker threads with HttpURLConnection and delivers responses and errors on
 * the main thread.
 */
public class RequestQueue {

    private final ByteArrayPool pool;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;

    public RequestQueue(ByteArrayPool pool) {
        this.pool = pool;
    }

    public void start() {
        executor = Executors.newFixedThreadPool(4);
    }

    public void add(final Request request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Exceptions from perform or parseNetworkResponse go to deliverError on the
                    // main thread, including the IOException thrown for a non-2xx status.
                    final Response response = request.parseNetworkResponse(perform(request));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            request.deliverResponse(response.result);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            request.deliverError(e);
                        }
                    });
                }
            }
        });
    }

    private NetworkResponse perform(Request request) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        PooledByteArrayOutputStream bytes = null;
        byte[] buffer = null;
        try {
            conn.setRequestMethod(request.getMethod() == 1 ? "POST" : "GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int code = conn.getResponseCode();
            // Any status outside 200 to 299, such as 304 or 404, counts as a failure, and no body
            // is read.
            if (code < 200 || code > 299) {
                throw new IOException("Unexpected response code " + code + " for " + request.getUrl());
            }
            // Case-insensitive keys let ResponseHeaders find Content-Type or ETag however the
            // server spells them. The null key is the status line and is skipped, and
            // getHeaderField keeps one value per name.
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (String key : conn.getHeaderFields().keySet()) {
                if (key != null) {
                    headers.put(key, conn.getHeaderField(key));
                }
            }
            bytes = new PooledByteArrayOutputStream(pool, conn.getContentLength());
            buffer = pool.acquire(1024);
            InputStream in = conn.getInputStream();
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            in.close();
            return new NetworkResponse(bytes.toByteArray(), headers);
        } finally {
            // Runs on success and failure alike. The buffer goes back to the pool (release ignores
            // the null it holds if failure came before acquire), the stream is closed, and the
            // connection is dropped.
            pool.release(buffer);
            if (bytes != null) {
                bytes.close();
            }
            conn.disconnect();
        }
    }
}
