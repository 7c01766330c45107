/*
 * Checks application start-up and the splash screen. The application's modules must be up before
 * any activity exists. SplashActivity, built from a launcher intent, then fetches banners and tabs
 * and sends the first-launch pingback. Only once the main looper's clock has moved 3 seconds does
 * it start MainActivity and finish itself.
 */
package com.evrovan.mai;

import android.content.Intent;
import android.os.Looper;

import com.alibaba.baichuan.android.trade.AlibcTradeSDK;
import com.evrovan.mai.config.UserConfig;
import com.evrovan.mai.nav.ShoppingNavManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import server.CouponServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private CouponServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    /** Modules start, the splash caches the banner list, sends first_time_launch and opens MainActivity after 3 s. */
    @Test
    public void splashLoadsBannersAndOpensMainAfterThreeSeconds() throws Exception {
        assertNotNull(MainApplication.getUserConfig());
        assertTrue(AlibcTradeSDK.initialized);
        // the device id sent with every request is kept: a later start reads the same one
        assertEquals(MainApplication.getUserConfig().sogouId, new UserConfig(RuntimeEnvironment.getApplication()).sogouId);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        SplashActivity splash = controller.get();

        assertTrue(Backend.waitUntil(() -> !MainApplication.getInstance().cachedItems.isEmpty()
                && ShoppingNavManager.getInstance().tabs.size() == 4));
        assertTrue(Backend.waitUntil(() -> server.pingbacks.stream()
                .anyMatch(p -> "first_time_launch".equals(p.get("event")))));
        // Before the clock moves, the splash must still be open with nothing started, proving the
        // delay is not cut short when loading ends.
        assertFalse(splash.isFinishing());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        // idleFor runs the delayed task posted on the main looper without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
