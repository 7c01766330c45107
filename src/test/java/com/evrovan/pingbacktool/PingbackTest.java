/*
 * Tests the pingback library against the test server. Events sent with Pingback must reach the
 * host with common parameters, failed and offline sends must land in the RetryDbHelper table, and
 * Pingback.onReceiver must resend stored records within day and hour limits kept in the
 * "pingback_retry" preferences. Static singletons are cleared by reflection so every test starts
 * from a fresh init, and tearDown puts the config statics back afterwards. The default time zone
 * is shifted so the real clock reads about noon, keeping day comparisons stable.
 */
package com.evrovan.pingbacktool;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.evrovan.mai.Backend;
import com.evrovan.pingbacktool.retry.PingbackRecord;
import com.evrovan.pingbacktool.retry.RetryDbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import server.CouponServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PingbackTest {

    private static final String HOST = "http://pingback.example/pingback.gif";
    private static final long HOUR = 3600_000L;

    private CouponServer server;
    private Application app;
    private TimeZone defaultZone;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        app = RuntimeEnvironment.getApplication();
        // PingbackManager's load thread (started by MainApplication) calls init before setting these.
        assertTrue(Backend.waitUntil(() -> PingbackConfig.commonParams != null));
        // The database helper, the dispatcher's queue and context, and Pingback.dispatcher are
        // cleared so no state from an earlier test is reused.
        setStatic(RetryDbHelper.class, "instance", null);
        setStatic(PingbackDispatcher.class, "requestQueue", null);
        setStatic(PingbackDispatcher.class, "appContext", null);
        Pingback.dispatcher = null;
        // The retry rules compare days with Calendar (real clock, default zone): make it about noon there.
        defaultZone = TimeZone.getDefault();
        // The offset moves local time to noon. For example, at 03:00 UTC the time of day is 3 h
        // and the offset is 12 h - 3 h = +9 h; at 18:00 UTC it is -6 h. Two hours back then stays
        // on the same day, while 24 hours back falls on the previous one.
        int noonOffset = (int) (12 * HOUR - System.currentTimeMillis() % (24 * HOUR));
        TimeZone.setDefault(new SimpleTimeZone(noonOffset, "noon"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
        // The host, debug flag and product type are restored because init calls in these tests
        // change them.
        PingbackConfig.host = HOST;
        PingbackConfig.debug = true;
        PingbackConfig.productType = null;
    }

    /** Events reach the pingback host with the common params, encrypted (with imei) in debug mode, plain otherwise. */
    @Test
    public void eventsReachHostWithCommonParamsInDebugAndPlainForm() throws Exception {
        // The two-argument init keeps debug mode on, so the event goes out encrypted with imei.
        // net is "mobile" because nothing has changed the shadow's active network yet.
        Pingback.init(app, HOST);
        Pingback.sendEvent("tping_debug");
        Map<String, String> debug = awaitPingback("tping_debug");
        assertEquals("1.0.0", debug.get("version_name"));
        assertEquals("default", debug.get("pid"));
        assertEquals("61128", debug.get("pvcode"));
        assertEquals("mobile", debug.get("net"));
        assertTrue(debug.containsKey("imei"));

        // The four-argument init sets product type "coupon" and turns debug off. Extra params are
        // sent alongside the common ones in plain form, without imei.
        Pingback.init(app, HOST, "coupon", false);
        Map<String, String> extra = new HashMap<>();
        extra.put("shop", "天猫");
        Pingback.sendEvent("tping_plain", extra);
        Map<String, String> plain = awaitPingback("tping_plain");
        assertEquals("天猫", plain.get("shop"));
        assertEquals("coupon", plain.get("uigs_productid"));
        assertEquals("1.0.0", plain.get("version_name"));
        assertFalse(plain.containsKey("imei"));
    }

    /** An offline event is stored encrypted (type 1) in the retry table, and init resends and deletes it once online. */
    @Test
    public void offlineEventIsStoredAndResentOnInit() throws Exception {
        Pingback.init(app, HOST);
        // With no active network the send is offline. The record is queried right away, so it must
        // be stored during sendEvent.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        Pingback.sendEvent("tping_offline");
        List<PingbackRecord> stored = RetryDbHelper.getInstance(app).queryAll();
        assertEquals(1, stored.size());
        // Type 1 marks an encrypted record, and its URL carries the query as q.
        assertEquals(1, stored.get(0).type);
        assertTrue(stored.get(0).url, stored.get(0).url.startsWith(HOST + "?q="));

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // Calling init again while online resends stored records. The resent event carries
        // prvError "noconnection", and the row is deleted after it goes out.
        Pingback.init(app, HOST);
        Map<String, String> resent = awaitPingback("tping_offline");
        assertEquals("noconnection", resent.get("prvError"));
        assertTrue(Backend.waitUntil(() -> RetryDbHelper.getInstance(app).queryAll().isEmpty()));
    }

    /** A send the host rejects stores the plain (type 0) request in the retry table. */
    @Test
    public void failedSendStoresRecord() throws Exception {
        String badHost = "http://pingback.example/missing.gif";
        // The missing path makes the host reject the request, so the record appears only after the
        // error comes back. With debug off it is stored as plain type 0 with the event in the
        // query.
        Pingback.init(app, badHost, null, false);
        Pingback.sendEvent("tping_fail");
        assertTrue(Backend.waitUntil(() -> RetryDbHelper.getInstance(app).queryAll().size() == 1));
        PingbackRecord record = RetryDbHelper.getInstance(app).queryAll().get(0);
        assertEquals(0, record.type);
        assertTrue(record.url, record.url.startsWith(badHost + "?") && record.url.contains("event=tping_fail"));
    }

    /** Retry rules: onReceiver (on the app's connectivity broadcasts) acts on wifi only; first of the day, then hourly, at most 12 a day; records over 7 days are dropped. */
    @Test
    public void onReceiverRetriesOnWifiByDayAndHourRules() throws Exception {
        Pingback.onReceiver(app); // mobile: nothing
        // The shadow's default network is mobile, so this call writes no retry time.
        assertEquals(0L, prefs().getLong("last_retry_time", 0));

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // A record 7 days old must be dropped unsent, while the fresh one is resent.
        store("tping_stale", System.currentTimeMillis() - 7 * 24 * HOUR);
        store("tping_fresh", System.currentTimeMillis());
        // The first of the day comes from the connectivity broadcast that the app hands on.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast to the app's receiver, so retry_count is
        // already 1 before the wait.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs().getInt("retry_count", 0));
        assertTrue(Backend.waitUntil(() -> received("tping_fresh") && pending() == 0));
        assertFalse(received("tping_stale"));

        store("tping_hourly", System.currentTimeMillis());
        long halfHourAgo = System.currentTimeMillis() - HOUR / 2;
        // A last retry half an hour ago blocks this one: neither the time nor the count changes.
        prefs().edit().putLong("last_retry_time", halfHourAgo).commit();
        Pingback.onReceiver(app); // within the hour
        assertEquals(halfHourAgo, prefs().getLong("last_retry_time", 0));
        assertEquals(1, prefs().getInt("retry_count", 0));

        // Just over an hour since the last retry allows the second retry of the day.
        prefs().edit().putLong("last_retry_time", System.currentTimeMillis() - HOUR - 60_000).commit();
        Pingback.onReceiver(app); // an hour later
        assertEquals(2, prefs().getInt("retry_count", 0));
        assertTrue(Backend.waitUntil(() -> received("tping_hourly") && pending() == 0));

        store("tping_nextday", System.currentTimeMillis());
        long twoHoursAgo = System.currentTimeMillis() - 2 * HOUR;
        // With 12 retries already counted the day is full, even though the last one was two hours
        // ago.
        prefs().edit().putInt("retry_count", 12).putLong("last_retry_time", twoHoursAgo).commit();
        Pingback.onReceiver(app); // 12 done today
        assertEquals(twoHoursAgo, prefs().getLong("last_retry_time", 0));
        assertEquals(12, prefs().getInt("retry_count", 0));

        // Twenty-four hours back lands on yesterday, given the noon zone, so the count restarts at
        // 1.
        prefs().edit().putLong("last_retry_time", System.currentTimeMillis() - 24 * HOUR).commit();
        Pingback.onReceiver(app); // a new day
        assertEquals(1, prefs().getInt("retry_count", 0));
        assertTrue(Backend.waitUntil(() -> received("tping_nextday") && pending() == 0));
    }

    private void store(String event, long time) {
        // Hand-made records are plain type 0 with the event in the query; lastTime sets their age
        // for the 7-day rule.
        PingbackRecord record = new PingbackRecord(HOST + "?event=" + event, 0);
        record.lastTime = time;
        RetryDbHelper.getInstance(app).insert(record);
    }

    private int pending() {
        return RetryDbHelper.getInstance(app).queryAll().size();
    }

    private boolean received(String event) {
        // The list is locked while read because incoming requests may add to it from other
        // threads.
        synchronized (server.pingbacks) {
            return server.pingbacks.stream().anyMatch(p -> event.equals(p.get("event")));
        }
    }

    private Map<String, String> awaitPingback(String event) throws InterruptedException {
        assertTrue(event, Backend.waitUntil(() -> received(event)));
        synchronized (server.pingbacks) {
            // The search runs from the newest entry so the latest matching pingback is returned.
            // The loop has no bound because received() has just confirmed a match.
            for (int i = server.pingbacks.size() - 1; ; i--) {
                if (event.equals(server.pingbacks.get(i).get("event"))) return server.pingbacks.get(i);
            }
        }
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("pingback_retry", Context.MODE_PRIVATE);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void setNetwork(int type) {
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
