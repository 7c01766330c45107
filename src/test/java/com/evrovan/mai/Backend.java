/*
 * Shared helpers for the Robolectric tests. start lazily creates one CouponServer on port 80,
 * serving files from stubs/server/data, and keeps it in a static field across tests. down swaps it
 * for a bare HttpServer that answers a single status. waitUntil and settle drive the paused main
 * looper in 50 ms steps while sleeping real time, so replies produced on server threads can be
 * posted back.
 */
package com.evrovan.mai;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.CouponServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The backend stand-in for the tests (one server on 127.0.0.1:80, where stubs/hosts sends the app's
 * hosts), and the main-thread pumping that lets network replies arrive.
 */
public final class Backend {

    /**
     * Null before the first start and while down runs; start creates a fresh server whenever it is
     * null.
     */
    private static CouponServer server;

    public static CouponServer start() throws Exception {
        // Frames (and the app's endless loading animations) advance with the clock only.
        ShadowChoreographer.setPaused(true);
        if (server == null) {
            server = CouponServer.start(80, new File("stubs/server/data"));
        }
        return server;
    }

    /** Runs the steps while the backend is down: every request gets the HTTP status, no body. Then the stand-in is back. */
    public static void down(int status, Steps steps) throws Exception {
        // start() ensures there is a server to stop, and clearing the field makes the start() in
        // finally build a new one instead of reusing the stopped instance.
        start().stop();
        server = null;
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        down.createContext("/", ex -> {
            // A response length of -1 tells HttpServer to send no body.
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
        down.start();
        try {
            steps.run();
        } finally {
            // stop(0) frees port 80 without waiting, so the following start() can bind it again.
            down.stop(0);
            start();
        }
    }

    public interface Steps {
        void run() throws Exception;
    }

    /** Advances the main looper in 50 ms steps until the condition holds (at most about 10 s). */
    public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the looper clock and then sleeps real time, so work on other threads
        // can post to the main looper before the next round.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        // One last check after the final round, so a condition that became true during the last
        // sleep still counts.
        return condition.getAsBoolean();
    }

    /** Lets what is under way settle: pumps the main looper for about the given time. */
    public static void settle(int millis) throws InterruptedException {
        // Integer division: 120 ms gives two rounds (100 ms), and anything under 50 ms gives none.
        for (int i = 0; i < millis / 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
