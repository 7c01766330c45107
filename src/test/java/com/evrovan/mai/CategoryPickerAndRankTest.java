/*
 * Robolectric tests of CategoryActivity, the picker started for a result from the home tab arrow
 * and from the penny tab's title bar, and of RankActivity opened from the recommend banner. Each
 * test starts the shared server and loads the category config through HomeTabsTest. The tests then
 * drive activities built from the intents the app recorded, using HomeTabsTest helpers for tab
 * titles, list pages, paging and footer text. touchDown sends a single ACTION_DOWN to check that
 * the picker closes on a tap below its panel but not on one inside it.
 */
package com.evrovan.mai;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.mai.fragment.HomeTabFragment;
import com.evrovan.mai.fragment.FirstCategoryTabFragment;
import com.evrovan.mai.model.CategoryConfig;
import com.evrovan.mai.nav.ShoppingNavManager;
import com.evrovan.mai.view.RecommendBannerView;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.URLEncoder;
import java.util.Arrays;

import server.CouponServer;

import static com.evrovan.mai.HomeTabsTest.HOME_TABS;
import static com.evrovan.mai.HomeTabsTest.find;
import static com.evrovan.mai.HomeTabsTest.footText;
import static com.evrovan.mai.HomeTabsTest.footer;
import static com.evrovan.mai.HomeTabsTest.goods;
import static com.evrovan.mai.HomeTabsTest.list;
import static com.evrovan.mai.HomeTabsTest.page;
import static com.evrovan.mai.HomeTabsTest.scrollToEnd;
import static com.evrovan.mai.HomeTabsTest.tabTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CategoryPickerAndRankTest {

    private CouponServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // The config is loaded before every test; pennyTabListsCheapGoods swaps it in the shared
        // ShoppingNavManager and puts the fetched one back at the end.
        HomeTabsTest.loadConfig();
    }

    /**
     * Only ACTION_DOWN is sent, at x 10, and no up follows, so the picker must decide to close on
     * the down event itself.
     */
    private static void touchDown(CategoryActivity picker, int y) {
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
    }

    /**
     * Waits until one grid cell per home tab is laid out, so later getChildAt calls reach every
     * item.
     */
    private static RecyclerView grid(CategoryActivity picker) throws Exception {
        RecyclerView grid = picker.findViewById(R.id.recycler_view);
        assertTrue(Backend.waitUntil(() -> grid.getChildCount() == HOME_TABS.size()));
        return grid;
    }

    /** The home arrow opens CategoryActivity with the tabs as an image grid; a tap returns bundle_cid (result 100) and the home pager moves there; a tap below the panel closes it. */
    @Test
    public void homePickerReturnsTappedTabAndPagerMoves() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = find(activity, HomeTabFragment.class).getView();
        root.findViewById(R.id.arrow_layout).performClick();
        // The intent is recorded together with its request code, and that intent is needed later
        // to deliver the result back.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CategoryActivity.class.getName(), request.intent.getComponent().getClassName());

        // The picker is built from the recorded intent, so it gets the extras the home tab put in.
        CategoryActivity picker = Robolectric.buildActivity(CategoryActivity.class, request.intent).setup().get();
        RecyclerView grid = grid(picker);
        // Child 2 is the third tab, and its cell has both a label and an image, which marks the
        // home picker's image grid.
        View item = grid.getChildAt(2);
        assertEquals("数码配件", ((TextView) item.findViewById(R.id.category_text)).getText().toString());
        assertNotNull(item.findViewById(R.id.category_image));
        item.performClick();
        assertTrue(picker.isFinishing());
        // Result code 100, with bundle_cid equal to the tapped position: tapping index 2 returns
        // 2.
        assertEquals(100, shadowOf(picker).getResultCode());
        assertEquals(2, shadowOf(picker).getResultIntent().getIntExtra("bundle_cid", -1));

        // receiveResult hands the picker's result to MainActivity under the recorded request,
        // after which the home pager must be on item 2.
        shadowOf(activity).receiveResult(request.intent, 100, shadowOf(picker).getResultIntent());
        assertEquals(2, ((ViewPager) root.findViewById(R.id.nesting_pager)).getCurrentItem());

        // A second picker from the same intent checks the outside-tap rule: white_bottom's bottom
        // edge is the boundary, so one pixel above keeps it open and one below closes it.
        CategoryActivity again = Robolectric.buildActivity(CategoryActivity.class, request.intent).setup().get();
        grid(again);
        int panelBottom = again.findViewById(R.id.white_bottom).getBottom();
        touchDown(again, panelBottom - 1);
        assertFalse(again.isFinishing());
        touchDown(again, panelBottom + 1);
        assertTrue(again.isFinishing());
    }

    /** The penny bottom tab shows 9kuai9 titled with the cheap tab name: tabs 9块9 then category_tabs (names decoded once, though the home tabs read them first), goods at 9.9 or less; the loading view is gone and stays still; its picker is a text grid closed by a tap below it. */
    @Test
    public void pennyTabListsCheapGoods() throws Exception {
        Backend.settle(500); // the app's own start-up catTab reply lands first
        ShoppingNavManager nav = ShoppingNavManager.getInstance();
        // The fetched config is kept so it can be restored, since ShoppingNavManager is a shared
        // singleton.
        CategoryConfig fetched = nav.config;
        Gson gson = new Gson();
        // A Gson round trip makes a deep copy, so renaming a tab leaves the fetched config
        // untouched.
        CategoryConfig config = gson.fromJson(gson.toJson(fetched), CategoryConfig.class);
        // Stored URL-encoded, so the space becomes + and % becomes %25. The tab shows the original
        // text only when the name is decoded exactly once; a second decode would meet a bare %.
        config.categoryTabs.get(0).name = URLEncoder.encode("女装 100%", "UTF-8");
        nav.config = config;
        // MainActivity is created after the swap, so its home tabs also read the encoded names
        // before the penny tab does.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The later enterPage check looks only at pingbacks past this index.
        int sent = server.pingbacks.size();
        // Child 1 of the bottom bar is the penny tab.
        activity.<ViewGroup>findViewById(R.id.nav_tab_bar).getChildAt(1).performClick();
        assertTrue(Backend.waitUntil(() -> find(activity, FirstCategoryTabFragment.class) != null));
        View root = find(activity, FirstCategoryTabFragment.class).getView();
        String cheap = activity.getString(R.string.cheap_tab_name);
        // The penny fragment shows its own title bar with the cheap tab name and hides the
        // ordinary title bar frame.
        assertTrue(root.findViewById(R.id.title_bar_penny).isShown());
        assertEquals(cheap, ((TextView) root.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, root.findViewById(R.id.title_bar_frame).getVisibility());
        // Five tabs: the cheap tab first, then the four category_tabs names in config order.
        assertTrue(Backend.waitUntil(() -> tabTitles(root).size() == 5));
        assertEquals(cheap, tabTitles(root).get(0));
        assertEquals(Arrays.asList("女装 100%", "数码配件", "居家日用", "零食美食"), tabTitles(root).subList(1, 5));
        View loading = root.findViewById(R.id.loading_view);
        assertEquals(View.GONE, loading.getVisibility());
        for (int i = 0; i < 4; i++) { // the start it had asked for before the tabs came does not run later
            Backend.settle(400);
            // left_ball's scale stays 0 over 1.6 s of looper time (4 × 400 ms); frames move only
            // with the clock, so this shows no loading animation started.
            assertEquals(0f, loading.findViewById(R.id.left_ball).getScaleX(), 0f);
        }

        // Page 0 is the cheap tab; its first page must hold ten goods, each priced at 9.9 or less.
        ListView list = list(page(root, 0));
        assertTrue(Backend.waitUntil(() -> goods(list).getCount() == 10));
        for (int i = 0; i < 10; i++) assertTrue(goods(list).getGood(i).finalPrice <= 9.9);
        // The page name in the enterPage pingback is page_penny. followed by the cheap tab name.
        assertTrue(Backend.waitUntil(() -> HomeTabsTest.sentSince(server, sent, "enterPage", "page_penny." + cheap)));

        root.findViewById(R.id.arrow_layout).performClick();
        CategoryActivity picker = Robolectric.buildActivity(CategoryActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        // The penny picker shows the cheap tab name in its rank title bar.
        assertEquals(cheap, ((TextView) picker.findViewById(R.id.title_bar_rank).findViewById(R.id.title)).getText().toString());
        RecyclerView grid = grid(picker);
        // A cell without category_image marks the text grid, unlike the home picker's image cells.
        assertNull(grid.getChildAt(0).findViewById(R.id.category_image));
        // Here the boundary is the grid's own bottom: a tap inside keeps the picker open, and the
        // window's last pixel row closes it.
        touchDown(picker, grid.getBottom() - 1);
        assertFalse(picker.isFinishing());
        touchDown(picker, picker.getWindow().getDecorView().getHeight() - 1);
        assertTrue(picker.isFinishing());
        nav.config = fetched;
    }

    /** The left recommend image opens RankActivity: hotsale goods by sales with icons for the top 3 and numbers from 4; the end of the list leads on to the next tab; the back arrow closes. */
    @Test
    public void rankScreenFromRecommendBanner() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        new RecommendBannerView(activity).findViewById(R.id.img1).performClick(); // before its images came: opens nothing
        assertNull(shadowOf(activity).getNextStartedActivity());
        ListView feed = list(page(find(activity, HomeTabFragment.class).getView(), 0));
        // Row 0 of the feed is the header, and its child 0 is the RecommendBannerView, taken from
        // a fresh getView of that row.
        RecommendBannerView banner = (RecommendBannerView) ((ViewGroup) feed.getAdapter().getView(0, null, feed)).getChildAt(0);
        ImageView left = banner.findViewById(R.id.img1);
        assertTrue(Backend.waitUntil(() -> left.getDrawable() == null)); // placeholder gone: the recommend images are set
        left.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(RankActivity.class.getName(), open.getComponent().getClassName());

        RankActivity rank = Robolectric.buildActivity(RankActivity.class, open).setup().get();
        View root = find(rank, FirstCategoryTabFragment.class).getView();
        assertEquals(View.GONE, root.findViewById(R.id.title_bar_penny).getVisibility());
        assertTrue(Backend.waitUntil(() -> tabTitles(root).size() == 5));
        assertEquals("热销榜", tabTitles(root).get(0));
        ListView list = list(page(root, 0));
        assertTrue(Backend.waitUntil(() -> goods(list).getCount() == 10));
        // Ordered by sales, the first three hotsale goods are 1015, 1020 and 1023.
        assertEquals(Arrays.asList("1015", "1020", "1023"), Arrays.asList(goods(list).getGood(0).id,
                goods(list).getGood(1).id, goods(list).getGood(2).id));
        // Positions 0 to 2 show only rank_icon; from position 3 the number layout shows pos + 1,
        // so position 3 reads 4.
        for (int pos = 0; pos < 5; pos++) {
            View row = goods(list).getView(pos, null, list);
            assertEquals(pos < 3, row.findViewById(R.id.rank_icon).getVisibility() == View.VISIBLE);
            assertEquals(pos >= 3, row.findViewById(R.id.layout_rank).getVisibility() == View.VISIBLE);
            if (pos >= 3) assertEquals("" + (pos + 1), ((TextView) row.findViewById(R.id.text_rank)).getText().toString());
        }

        // Each scroll to the end loads one more page: 10, then 20, then 28, so the third page
        // holds 8.
        for (int count : new int[]{20, 28}) {
            scrollToEnd(list);
            assertTrue(Backend.waitUntil(() -> goods(list).getCount() == count));
        }
        // A fourth scroll finds no more goods, so the footer offers the next category, named in
        // the footer text.
        scrollToEnd(list);
        String next = rank.getString(R.string.next_category, "女装");
        assertTrue(Backend.waitUntil(() -> next.equals(footText(list))));
        // Clicking the footer moves the pager from tab 0 to tab 1.
        footer(list).performClick();
        Backend.settle(100);
        assertEquals(1, ((ViewPager) root.findViewById(R.id.nesting_pager)).getCurrentItem());

        rank.findViewById(R.id.back_layout).performClick();
        assertTrue(rank.isFinishing());
    }
}
