/*
 * Robolectric tests of the home feed's banners and goods rows against the test server. setUp runs
 * the splash until the application caches banner items, then opens MainActivity. It waits for the
 * recommend feed to show more than two rows and settles so both banner requests are answered. The
 * tests click banner pages and recommend images and check the started intents, open the search
 * screen for a code, and tap goods rows to check the trade call and the commodity_click pingback.
 * The helpers reach views by walking fragments and view trees, including ListView headers.
 */
package com.evrovan.mai;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.evrovan.mai.fragment.RecommendFragment;
import com.evrovan.mai.model.FeedItem;
import com.evrovan.mai.search.SearchResultActivity;
import com.evrovan.mai.view.BannerView;
import com.evrovan.mai.view.RecommendBannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.CouponServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BannerAndGoodsTest {

    /**
     * The same server instance Backend keeps; its pingbacks list only grows, so a test notes its
     * size before acting and looks only at later entries.
     */
    private CouponServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // The splash fetches the banner list the home feed shows on top.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // MainActivity is only built once cachedItems is non-empty.
        assertTrue(Backend.waitUntil(() -> !MainApplication.getInstance().cachedItems.isEmpty()));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // More than two adapter rows means the header plus at least two goods rows, which the
        // goods test needs when it taps rows 1 and 2.
        assertTrue(Backend.waitUntil(() -> feed() != null && feed().getAdapter().getCount() > 2));
        // The 3-image banner's own request was sent before the feed's.
        Backend.settle(500);
    }

    /** Banner type 1 searches the keyword, type 2 opens WebActivity, type 3 searches by code; the same for the 3-image banner. */
    @Test
    public void bannerClicksOpenSearchOrWebPage() throws Exception {
        BannerView banner = find(main.getWindow().getDecorView(), BannerView.class);
        ViewPager pager = find(banner, ViewPager.class);
        pager.setCurrentItem(1); // swipe once so the third banner page is built
        Backend.settle(200);
        Intent intent = clickPage(pager, 0);
        assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("连衣裙", intent.getStringExtra("keyword"));
        intent = clickPage(pager, 1);
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://app.example/page/newuser.html", intent.getStringExtra("extra_url"));
        assertEquals("新人福利", intent.getStringExtra("extra_title"));
        intent = clickPage(pager, 2);
        assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("9kuai9", intent.getStringExtra("key_code"));
        // The code's screen lists the penny goods the backend answers for it, not every good.
        SearchResultActivity byCode = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        // A short settle lets the search fragment attach and create its view before it is looked
        // up.
        Backend.settle(100);
        // The first fragment of the search screen holds result_list; waiting on isShown and a
        // non-null adapter covers the time until the reply arrives.
        ListView results = byCode.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.result_list);
        assertTrue(Backend.waitUntil(() -> results.isShown() && results.getAdapter() != null));
        // Only FeedItem rows are counted, so any other adapter rows are skipped; exactly 10 goods
        // must be present, each priced at 9.9 or less.
        int goods = 0;
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            if (results.getAdapter().getItem(i) instanceof FeedItem) {
                assertTrue(((FeedItem) results.getAdapter().getItem(i)).finalPrice <= 9.9);
                goods++;
            }
        }
        assertEquals(10, goods);

        // The 3-image banner sits in the feed header, which find reaches through ListView headers.
        RecommendBannerView rec = find(main.getWindow().getDecorView(), RecommendBannerView.class);
        rec.findViewById(R.id.img3).performClick();
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("手机壳", intent.getStringExtra("keyword"));
        rec.findViewById(R.id.img2).performClick();
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://app.example/page/guide.html", intent.getStringExtra("extra_url"));
        assertEquals("领券攻略", intent.getStringExtra("extra_title"));
    }

    /** A goods tap opens the item through the trade SDK (H5 without Taobao, Native with it) and sends commodity_click. */
    @Test
    public void goodsClickOpensItemPageAndSendsClick() throws Exception {
        int before = server.pingbacks.size();
        // Row 0 is the banner header, so row 1 is the first goods item.
        shadowOf(feed()).performItemClick(1);
        // These fields are checked without waiting, so the trade call happens synchronously inside
        // performItemClick.
        assertEquals("page", AlibcTrade.lastPage.kind);
        assertEquals("https://shop.example/item?id=1001", AlibcTrade.lastPage.url);
        // No package with that name is installed yet, so H5 is expected.
        assertEquals(OpenType.H5, AlibcTrade.lastOpenType);
        // subList from the earlier size keeps pingbacks sent during setUp out of the match, and
        // one pingback must carry the event, item id, page name and url together.
        assertTrue(Backend.waitUntil(() -> server.pingbacks.subList(before, server.pingbacks.size()).stream()
                .anyMatch(p -> "commodity_click".equals(p.get("event")) && "1001".equals(p.get("commodityid"))
                        && "page_shouye.精选".equals(p.get("page"))
                        && "https://shop.example/item?id=1001".equals(p.get("url")))));

        // Registering a package with that name in the shadow PackageManager changes the expected
        // open type to Native for the next tap.
        PackageInfo taobao = new PackageInfo();
        taobao.packageName = "com.taobao.taobao";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(taobao);
        // Row 2 is the second goods row, item 1003.
        shadowOf(feed()).performItemClick(2);
        assertEquals("https://shop.example/item?id=1003", AlibcTrade.lastPage.url);
        assertEquals(OpenType.Native, AlibcTrade.lastOpenType);
    }

    /**
     * Pages are matched by their Integer tag, not by child index, because the pager holds only the
     * pages it has built and not necessarily in page order. The intent comes from the activity's
     * started-activity queue. It throws if no built page has the tag, which is why the test first
     * moves the pager to item 1.
     */
    private Intent clickPage(ViewGroup pager, int index) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (Integer.valueOf(index).equals(page.getTag())) {
                page.performClick();
                return shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError("no banner page " + index);
    }

    /**
     * Walks each top fragment's child fragments for the RecommendFragment that has a view. It
     * returns null until that view exists, which the wait in setUp tolerates.
     */
    private ListView feed() {
        for (Fragment home : main.getSupportFragmentManager().getFragments()) {
            for (Fragment page : home.getChildFragmentManager().getFragments()) {
                if (page instanceof RecommendFragment && page.getView() != null) {
                    return page.getView().findViewById(R.id.listView);
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search that returns the first view of the type, root included. A ListView's
     * headers are also searched through the shadow, so a header is found even when it is not a
     * laid-out child.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        if (root instanceof ListView) {
            for (View header : shadowOf((ListView) root).getHeaderViews()) {
                T found = find(header, type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
