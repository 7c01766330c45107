/*
 * Tests MainActivity's bottom bar and the application-wide setup: tab titles and the fragment each
 * tab shows, the exit dialog on Back, the common pingback parameters, and the start of crash
 * reporting and the trade SDK. tabFragments, shown and tap are static so that MineAndUpdateTest
 * can reuse them. tap advances the main looper after each click, because the queued fragment
 * transactions only run as the clock moves.
 */
package com.evrovan.mai;

import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.alibaba.baichuan.android.trade.AlibcTradeSDK;
import com.evrovan.mai.fragment.BaseFragment;
import com.evrovan.mai.fragment.MineFragment;
import com.evrovan.mai.nav.ShoppingNavManager;
import com.evrovan.mai.pingback.PingbackManager;
import com.evrovan.mai.widgets.NavTabBar;
import com.evrovan.pingbacktool.Pingback;
import com.evrovan.pingbacktool.PingbackConfig;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import server.CouponServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Tab titles in bar order; index 3 is the tab that MineAndUpdateTest opens in its setUp.
     */
    private static final String[] TITLES = {"首页", "9块9", "秒杀", "我的"};
    private CouponServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    /** The activity's tab fragments (Glide adds its own, left out), all or only those not hidden. */
    static List<Fragment> tabFragments(MainActivity activity, boolean shownOnly) {
        List<Fragment> list = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // BaseFragment marks the tab fragments. With shownOnly set, hidden ones are dropped,
            // so a single visible tab gives a one-element list.
            if (f instanceof BaseFragment && !(shownOnly && f.isHidden())) list.add(f);
        }
        return list;
    }

    static List<String> shown(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (Fragment f : tabFragments(activity, true)) names.add(f.getClass().getSimpleName());
        return names;
    }

    static void tap(View view) {
        view.performClick();
        // frames (and the transactions queued behind their barrier) run as the clock moves
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Tabs come from bottomInfo; each tap shows only its fragment; Back opens ExitDialog, cancel stays, confirm closes. */
    @Test
    public void tabsFromBottomInfoSwitchFragmentsAndBackAsksBeforeExit() throws Exception {
        ShoppingNavManager nav = ShoppingNavManager.getInstance();
        // Loads the defaults first and fetches second, so the wait below can tell from the url
        // field that the fetched set has replaced them.
        nav.loadDefaultTabs();
        nav.fetchTabs();
        // the server's tabs carry "" urls, the defaults none
        assertTrue(Backend.waitUntil(() -> nav.tabs.size() == 4 && "".equals(nav.tabs.get(3).url)));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavTabBar bar = activity.findViewById(R.id.nav_tab_bar);
        assertEquals(4, bar.getChildCount());
        assertEquals(Collections.singletonList("HomeTabFragment"), shown(activity));
        String[] fragments = {"HomeTabFragment", "FirstCategoryTabFragment", "RushFragment", "MineFragment"};
        // The order 1, 2, 3, then 0 visits every tab and ends on the first, showing that returning
        // to an already created fragment still shows only that one.
        for (int i : new int[]{1, 2, 3, 0}) {
            View tab = bar.getChildAt(i);
            assertEquals(TITLES[i], ((TextView) tab.findViewById(R.id.nav_tab_name)).getText().toString());
            tap(tab);
            assertTrue(tab.isSelected());
            assertEquals(Collections.singletonList(fragments[i]), shown(activity));
        }
        // Four fragments after every tab has been visited: each tab creates one and hides it when
        // left rather than removing it.
        assertEquals(4, tabFragments(activity, false).size());

        activity.onBackPressed();
        ExitDialog dialog = (ExitDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // btn_left cancels: the dialog closes and the activity stays open.
        tap(dialog.findViewById(R.id.btn_left));
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ExitDialog second = (ExitDialog) ShadowDialog.getLatestDialog();
        // btn_right confirms, which must finish the activity.
        tap(second.findViewById(R.id.btn_right));
        assertFalse(second.isShowing());
        assertTrue(activity.isFinishing());
    }

    /** Rules: with no fetched tabs the bar gets the defaults; a tab chosen again reuses its fragment, re-tapping the current one does nothing. */
    @Test
    public void defaultTabsWhenNoneFetchedAndFragmentsAreReused() throws Exception {
        // Clearing the shared singleton's tabs forces the bar to fall back to its defaults.
        ShoppingNavManager.getInstance().tabs.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavTabBar bar = activity.findViewById(R.id.nav_tab_bar);
        assertEquals(4, bar.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(TITLES[i], ((TextView) bar.getChildAt(i).findViewById(R.id.nav_tab_name)).getText().toString());
        }

        tap(bar.getChildAt(3));
        // Index 1, because HomeTabFragment was added first and the mine fragment second.
        Fragment mine = tabFragments(activity, false).get(1);
        assertTrue(mine instanceof MineFragment);
        tap(bar.getChildAt(0));
        assertTrue(mine.isHidden());
        tap(bar.getChildAt(3));
        // The second tap on the current tab must neither add a fragment nor change what is shown,
        // so the counts stay at 2 and 1.
        tap(bar.getChildAt(3));
        assertEquals(2, tabFragments(activity, false).size());
        assertEquals(Collections.singletonList(mine), tabFragments(activity, true));
    }

    /** Version name, channel, rom, manufacturer and root flag reach the server with an event, and are set only once. */
    @Test
    public void commonParamsReachTheServerWithEvents() throws Exception {
        // The common params may not be set yet when the test begins, so it waits for them before
        // sending.
        assertTrue(Backend.waitUntil(() -> PingbackConfig.commonParams != null));
        Pingback.sendEvent("tmain_common_params");
        assertTrue(Backend.waitUntil(() -> server.pingbacks.stream()
                .anyMatch(p -> "tmain_common_params".equals(p.get("event")))));
        Map<String, String> sent = null;
        // Keeps the last matching event, the one just sent, since earlier tests may have sent the
        // same event name.
        synchronized (server.pingbacks) {
            for (Map<String, String> p : server.pingbacks) {
                if ("tmain_common_params".equals(p.get("event"))) sent = p;
            }
        }
        assertEquals("1.0.0", sent.get("version_name"));
        assertEquals("default", sent.get("updatechannel"));
        assertEquals("default", sent.get("pid"));
        // The rom value is the build display string with all runs of spaces removed; for example,
        // "A B  C" becomes "ABC".
        assertEquals(Build.DISPLAY.replaceAll(" +", ""), sent.get("rom"));
        assertEquals(Build.MANUFACTURER, sent.get("man"));
        assertEquals(String.valueOf(PingbackManager.isRooted()), sent.get("root"));

        // A second init must leave the same map instance in place, showing the params are built
        // only once.
        Map before = PingbackConfig.commonParams;
        PingbackManager.init(MainApplication.getInstance());
        assertSame(before, PingbackConfig.commonParams);
    }

    /** The application sets up crash reporting (uploading from this, the main process) and initialises the trade SDK. */
    @Test
    public void applicationStartsCrashReportAndTradeSdk() {
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());
        assertTrue(com.tencent.bugly.proguard.aa.a(MainApplication.getInstance()).f);
        // A non-null context shows that crash reporting was initialised with the application.
        assertNotNull(CrashReport.getContext());
        assertTrue(AlibcTradeSDK.initialized);
    }
}
