/*
 * Robolectric tests of the home feed and a category page. They open MainActivity, either directly
 * or through the splash, and wait on the adapters as saleList pages arrive from the shared server.
 * They check goods ids in order, paging to the end text, the to-top button, pull-to-refresh built
 * from raw touch events, offline errors with reload and footer retry, and the sub-category grid's
 * search intents. firstPageRequests counts page-1 shouye requests, so a refresh can be shown to
 * send exactly one.
 */
package com.evrovan.mai;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.mai.fragment.HomeTabFragment;
import com.evrovan.mai.search.SearchResultActivity;
import com.evrovan.mai.view.BannerView;
import com.evrovan.mai.view.CategoryView;
import com.evrovan.mai.view.RecommendBannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import server.CouponServer;

import static com.evrovan.mai.HomeTabsTest.find;
import static com.evrovan.mai.HomeTabsTest.footText;
import static com.evrovan.mai.HomeTabsTest.footer;
import static com.evrovan.mai.HomeTabsTest.goods;
import static com.evrovan.mai.HomeTabsTest.ids;
import static com.evrovan.mai.HomeTabsTest.list;
import static com.evrovan.mai.HomeTabsTest.online;
import static com.evrovan.mai.HomeTabsTest.page;
import static com.evrovan.mai.HomeTabsTest.scrollToEnd;
import static com.evrovan.mai.HomeTabsTest.strip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /** The recommend goods of goods.json in their order: page 1 holds ten, page 2 the last two. */
    private static final List<String> RECOMMENDED = Arrays.asList("1001", "1003", "1005", "1008", "1010",
            "1012", "1015", "1017", "1020", "1022", "1023", "1026");

    private CouponServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    /**
     * Streams under the list's lock so no other thread adds to it mid-count; only request lines
     * containing the page-1 shouye query are counted, and the long count is cast to int.
     */
    private int firstPageRequests() {
        synchronized (server.requests) {
            return (int) server.requests.stream().filter(r -> r.contains("saleList?pageid=1&code=shouye&")).count();
        }
    }

    /** A finger drawn down the screen from the top of the view. */
    private static void pull(MainActivity activity, View from) {
        // The view's window position is the origin; every event uses x + 100 and the y offsets in
        // dy.
        int[] at = new int[2];
        from.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // DOWN 10 px below the view's top, MOVEs to 100 and 200, UP at 200: a 190 px downward drag
        // with events 20 ms apart.
        int[] dy = {10, 100, 200, 200};
        for (int i = 0; i < actions.length; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], at[0] + 100, at[1] + dy[i], 0));
        }
    }

    /** After the splash, the feed shows the recommend banner and the cached banners over saleList(shouye) pages until an empty one, then the end text; to-top; pull to refresh reloads page 1 and paging resumes. */
    @Test
    public void recommendFeedPagesToEndThenRefreshes() throws Exception {
        HomeTabsTest.loadConfig();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(Backend.waitUntil(() -> !MainApplication.getInstance().cachedItems.isEmpty()));
        // Three seconds of looper time run what the splash posted, after which it has started
        // MainActivity; that recorded intent is what builds MainActivity below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        View rec = page(find(activity, HomeTabFragment.class).getView(), 0).getView();
        ListView list = rec.findViewById(R.id.listView);
        // Row 0 is the header group: child 0 the recommend banner, child 1 the banner pager, child
        // 2 the divider used later as the pull start.
        ViewGroup header = (ViewGroup) list.getAdapter().getView(0, null, list);
        assertTrue(header.getChildAt(0) instanceof RecommendBannerView);
        for (int img : new int[]{R.id.img1, R.id.img2, R.id.img3}) { // placeholders replaced by the 3 recommend images
            ImageView image = header.getChildAt(0).findViewById(img);
            assertTrue(Backend.waitUntil(() -> image.getDrawable() == null));
        }
        assertTrue(header.getChildAt(1) instanceof BannerView);
        ViewPager banners = header.getChildAt(1).findViewById(R.id.view_pager);
        assertTrue(Backend.waitUntil(() -> banners.getChildCount() > 0));

        assertTrue(Backend.waitUntil(() -> goods(list).getCount() == 10));
        // Page 1 holds the first ten recommended ids in order, and the second scroll adds the last
        // two for 12.
        assertEquals(RECOMMENDED.subList(0, 10), ids(list));
        assertEquals(View.GONE, rec.findViewById(R.id.click_to_top).getVisibility());
        scrollToEnd(list);
        assertTrue(Backend.waitUntil(() -> goods(list).getCount() == 12));
        assertEquals(RECOMMENDED, ids(list));
        // The next page comes back empty, so the footer turns to the end text and the count stays
        // at 12.
        scrollToEnd(list);
        String end = activity.getString(R.string.loading_data_end);
        assertTrue(Backend.waitUntil(() -> end.equals(footText(list)) && footer(list).isShown()));
        assertEquals(12, goods(list).getCount());

        View toTop = rec.findViewById(R.id.click_to_top);
        // At the end of the list the to-top button is visible; clicking it returns to position 0
        // and hides it again.
        assertEquals(View.VISIBLE, toTop.getVisibility());
        toTop.performClick();
        Backend.settle(200);
        assertEquals(0, list.getFirstVisiblePosition());
        assertEquals(View.GONE, toTop.getVisibility());

        View pullHeader = ((ViewGroup) rec.findViewById(R.id.refreshable_view)).getChildAt(0);
        // The resting top margin is noted because the end of a refresh shows as the margin
        // returning to this value.
        int hidden = ((ViewGroup.MarginLayoutParams) pullHeader.getLayoutParams()).topMargin;
        // Page-1 requests before the pull; exactly one more must follow the single release.
        int asked = firstPageRequests();
        pull(activity, header.getChildAt(2)); // from the divider, which takes no touch itself
        TextView state = pullHeader.findViewById(R.id.description);
        assertTrue(Backend.waitUntil(() -> activity.getString(R.string.refreshing).equals(state.getText().toString())));
        assertTrue(Backend.waitUntil(() -> ((ViewGroup.MarginLayoutParams) pullHeader.getLayoutParams()).topMargin == hidden
                && goods(list).getCount() == 10)); // refresh over: header hidden again, page 1 only
        assertEquals(asked + 1, firstPageRequests()); // one refresh for the one release
        assertEquals(RECOMMENDED.subList(0, 10), ids(list));
        scrollToEnd(list);
        assertTrue(Backend.waitUntil(() -> goods(list).getCount() == 12));
    }

    /** Offline, the feed and a category page show the offline error and Reload fills them once online; offline paging turns the footer into a retry that loads the next page. */
    @Test
    public void offlineShowsErrorReloadAndFooterRetry() throws Exception {
        HomeTabsTest.loadConfig();
        // Going offline before MainActivity is created makes the very first loads of pages 0 and 1
        // run without a network.
        online(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = find(activity, HomeTabFragment.class).getView();
        String offline = activity.getString(R.string.offline);
        for (int pos = 0; pos <= 1; pos++) {
            // While a list is empty, its empty view is the loading view, which holds the error
            // text and the retry button.
            View loading = list(page(root, pos)).getEmptyView();
            TextView error = loading.findViewById(R.id.tv_err);
            assertTrue(Backend.waitUntil(() -> offline.equals(error.getText().toString()) && error.isShown()));
        }
        online(true);
        for (int pos = 0; pos <= 1; pos++) {
            // Retry is clicked on both pages only after going back online, so each page reloads
            // once.
            list(page(root, pos)).getEmptyView().findViewById(R.id.btn_retry).performClick();
        }
        ListView rec = list(page(root, 0));
        ListView women = list(page(root, 1));
        // The recommend page fills with 10 goods and the first category page with its 7.
        assertTrue(Backend.waitUntil(() -> goods(rec).getCount() == 10 && goods(women).getCount() == 7));

        // Offline paging shows the offline text in the footer instead of loading; after going
        // online, a footer click loads the last two goods for 12.
        online(false);
        scrollToEnd(rec);
        assertEquals(offline, footText(rec));
        assertTrue(footer(rec).isShown());
        online(true);
        footer(rec).performClick();
        assertTrue(Backend.waitUntil(() -> goods(rec).getCount() == 12));
    }

    /** A home category page lists its category's goods under its sub_category in a 4-column grid (a tap searches the name, or the keyword when the name is empty), then the end text. */
    @Test
    public void categoryPageShowsGoodsUnderSubCategoryGrid() throws Exception {
        HomeTabsTest.loadConfig();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = find(activity, HomeTabFragment.class).getView();
        // Tapping strip child 1 selects the first category page, pager position 1.
        strip(root).getChildAt(1).performClick();
        ListView list = list(page(root, 1));
        assertTrue(Backend.waitUntil(() -> goods(list).getCount() == 7));
        assertEquals(Arrays.asList("1001", "1002", "1003", "1004", "1005", "1006", "1007"), ids(list));

        // The category list's row 0 is the CategoryView header that holds the sub-category grid.
        CategoryView header = (CategoryView) list.getAdapter().getView(0, null, list);
        RecyclerView grid = header.findViewById(R.id.recycler_view);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Five sub-categories: one full row of four and one cell on the next row.
        assertTrue(Backend.waitUntil(() -> grid.getChildCount() == 5));
        assertEquals("连衣裙", ((TextView) grid.getChildAt(0).findViewById(R.id.category_text)).getText().toString());
        grid.getChildAt(0).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("连衣裙", search.getStringExtra("keyword"));

        Backend.settle(1100); // taps within a second of the last are ignored
        grid.getChildAt(4).performClick();
        assertEquals("开衫", shadowOf(activity).getNextStartedActivity().getStringExtra("keyword"));

        // The category has only these seven goods, so the next scroll ends the list with the end
        // text.
        scrollToEnd(list);
        String end = activity.getString(R.string.loading_data_end);
        assertTrue(Backend.waitUntil(() -> end.equals(footText(list)) && footer(list).isShown()));
    }
}
