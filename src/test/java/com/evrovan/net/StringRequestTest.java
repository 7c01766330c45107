/*
 * Tests the networking library in two ways. StringRequest's body decoding is called directly with
 * a hand-made response, while a RequestQueue from RequestQueueFactory sends real requests to the
 * test backend and calls listeners back.
 */
package com.evrovan.net;

import android.os.Looper;

import com.evrovan.mai.Backend;
import com.evrovan.net.http.NetworkResponse;
import com.evrovan.net.http.RequestQueue;
import com.evrovan.net.http.factory.RequestQueueFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StringRequestTest {

    /** The Content-Type charset decodes the body; an unsupported charset name falls back to the platform default. */
    @Test
    public void bodyIsDecodedWithContentTypeCharsetOrPlatformDefault() throws Exception {
        // The listeners do nothing here, since parseNetworkResponse is called directly without a
        // queue.
        StringRequest request = new StringRequest("http://x/", r -> { }, e -> { });
        byte[] gbk = "领券省钱".getBytes("GBK");
        NetworkResponse named = new NetworkResponse(gbk,
                Collections.singletonMap("Content-Type", "text/plain; charset=GBK"));
        // GBK bytes read with another charset would not give this text, so the match shows the
        // header's charset was used.
        assertEquals("领券省钱", request.parseNetworkResponse(named).result);

        byte[] utf8 = "领券省钱".getBytes("UTF-8");
        NetworkResponse unsupported = new NetworkResponse(utf8,
                Collections.singletonMap("Content-Type", "text/plain; charset=no-such-charset"));
        // new String(byte[]) decodes with the platform default, so the expected value is whatever
        // that default yields, not necessarily the original text.
        assertEquals(new String(utf8), request.parseNetworkResponse(unsupported).result);
    }

    /** RequestQueue delivers responses and errors on the main thread. */
    @Test
    public void queueDeliversResponseAndErrorOnMainThread() throws Exception {
        Backend.start();
        RequestQueue queue = RequestQueueFactory.newRequestQueue(RuntimeEnvironment.getApplication());
        AtomicReference<String> body = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        AtomicReference<Thread> responseThread = new AtomicReference<>();
        AtomicReference<Thread> errorThread = new AtomicReference<>();
        queue.add(new StringRequest("http://coupon.example/tejia/couponapp/bottomInfo", r -> {
            body.set(r);
            responseThread.set(Thread.currentThread());
        }, null));
        // An unknown path must produce an error whose message mentions 404.
        queue.add(new StringRequest("http://coupon.example/tejia/couponapp/nothing", r -> { }, e -> {
            error.set(e);
            errorThread.set(Thread.currentThread());
        }));

        assertTrue(Backend.waitUntil(() -> body.get() != null && error.get() != null));
        assertTrue(body.get(), body.get().contains("秒杀"));
        assertTrue(error.get().getMessage(), error.get().getMessage().contains("404"));
        // Each listener records its thread. Matching the main looper's thread shows delivery is
        // posted there rather than run on a network thread.
        assertSame(Looper.getMainLooper().getThread(), responseThread.get());
        assertSame(Looper.getMainLooper().getThread(), errorThread.get());
    }
}
