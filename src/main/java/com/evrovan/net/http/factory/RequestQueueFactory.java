/*
 * One call makes a queue that is ready to use. Its pool keeps at most 4096 bytes of spare arrays
 * in total, which is only a few 1024-byte read buffers.
 */
package com.evrovan.net.http.factory;

import android.content.Context;

import com.evrovan.net.ByteArrayPool;
import com.evrovan.net.http.RequestQueue;

public class RequestQueueFactory {

    /**
     * Creates a queue with a 4 KB byte array pool and starts it.
     */
    public static RequestQueue newRequestQueue(Context context) {
        RequestQueue queue = new RequestQueue(new ByteArrayPool(4096));
        queue.start();
        return queue;
    }
}
