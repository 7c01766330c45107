/*
 * Exercises SearchResultActivity for a keyword: its pager of sort pages, load-more by scrolling,
 * footer states, the no-result recommendations and the offline error. Each page is an
 * AppSearchResultFragment, and pages are told apart only by their sort and order arguments.
 * Helpers find a page's list, read FeedItems out of any adapter, and fake a fling to the end by
 * selecting the last row and firing the idle scroll state. Another helper cuts the network by
 * rebuilding ApiClient's service while a proxy that cannot connect is the default. Ids, counts and
 * titles asserted here come from the test backend's data.
 */
package com.evrovan.mai.search;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.mai.Backend;
import com.evrovan.mai.R;
import com.evrovan.mai.model.FeedItem;
import com.evrovan.mai.network.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToDoubleFunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchResultTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    /** Each sort tab shows its own page of results (default, sales, discount, price up, price down); the prompt leads back to search. */
    @Test
    public void sortTabsShowSortedPages() throws Exception {
        SearchResultActivity activity = open("包邮");
        TextView prompt = activity.findViewById(R.id.search_prompt);
        assertEquals("包邮", prompt.getText().toString());
        // The default page has an empty sort and "down" order. It follows no field, so only its
        // first id is checked.
        assertEquals("1001", items(list(activity, "", "down")).get(0).id);
        // The tab row is the first child of sortTabView; child 0 is the default tab and children 1
        // to 3 are the sort tabs.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sortTabView)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        // Keys are negated for descending orders so one ascending comparator checks both
        // directions. For example, sold counts 80 and 50 give keys -80 and -50, so 80 sorts first.
        assertPage(activity, 1, "vol", "down", g -> -g.soldCount);
        tabs.getChildAt(2).performClick();
        assertPage(activity, 2, "discount", "down", g -> -g.couponValue);
        tabs.getChildAt(3).performClick();
        assertPage(activity, 3, "price", "up", g -> g.finalPrice);
        // A second click on the price tab flips the order from up to down and moves the pager to
        // page 4. One tab therefore maps to two pages.
        tabs.getChildAt(3).performClick();
        assertPage(activity, 4, "price", "down", g -> -g.finalPrice);

        // The prompt click must start SearchActivity with the current keyword and finish this
        // activity.
        prompt.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("包邮", next.getStringExtra("keyword"));
        assertTrue(activity.isFinishing());
    }

    /** Scrolling loads more pages; a failed page gives the retry footer; an empty page ends the list with the end text and stops loading. */
    @Test
    public void morePagesRetryFooterAndEndText() throws Exception {
        ListView list = list(open("包邮"), "", "down");
        // The first page holds 10 items and the second adds 2, so the list reaches 12.
        assertEquals(10, items(list).size());
        scrollToEnd(list);
        assertTrue(Backend.waitUntil(() -> items(list).size() == 12));
        // Going offline before this scroll makes the next page request fail, which shows the retry
        // footer. Restoring in finally keeps the network up for later steps even if the wait
        // fails.
        network(false);
        try {
            scrollToEnd(list);
            assertTrue(Backend.waitUntil(() -> "加载失败，上拉重试".equals(footer(list))));
        } finally {
            network(true);
        }
        // Once online again, the retried request gets an empty page, which turns the footer into
        // the end text.
        scrollToEnd(list);
        assertTrue(Backend.waitUntil(() -> "没有更多了".equals(footer(list))));
        // After the end text, another scroll to the end must not load anything: the count stays 12
        // and the footer is unchanged.
        scrollToEnd(list);
        Backend.settle(300);
        assertEquals(12, items(list).size());
        assertEquals("没有更多了", footer(list));
    }

    /** A search with no results shows the recommendations instead, page by page up to the end text. */
    @Test
    public void noResultsShowRecommendations() throws Exception {
        SearchResultActivity activity = open("不存在的商品");
        Backend.settle(300);
        View page = fragment(activity, "", "down").getView();
        // The recommendation list lives in the default page's view, beside the result list that is
        // hidden when there are no results.
        ListView recommend = page.findViewById(R.id.mSearchRecommendView);
        assertTrue(Backend.waitUntil(() -> recommend.getVisibility() == View.VISIBLE && items(recommend).size() == 10));
        assertEquals(View.GONE, page.findViewById(R.id.result_list).getVisibility());
        assertEquals("夏季雪纺连衣裙女 包邮", items(recommend).get(0).title);
        scrollToEnd(recommend);
        assertTrue(Backend.waitUntil(() -> items(recommend).size() == 12));
        scrollToEnd(recommend);
        // The empty page ends the list; the end text shows on the next fling at the end.
        assertTrue(Backend.waitUntil(() -> {
            // The idle state is fired again on every poll, so the check keeps retrying until the
            // empty page has arrived.
            rest(recommend);
            return "没有更多了".equals(footer(recommend));
        }));
    }

    /** When the first page cannot be fetched the full-screen offline error shows, and Reload fetches it. */
    @Test
    public void offlineFirstPageShowsErrorAndReloads() throws Exception {
        SearchResultActivity activity;
        // The first request is made while the proxy is dead, and the long settle gives it time to
        // fail before the network comes back.
        network(false);
        try {
            activity = open("包邮");
            Backend.settle(1500);
        } finally {
            network(true);
        }
        View page = fragment(activity, "", "down").getView();
        TextView error = page.findViewById(R.id.tv_err);
        assertTrue(Backend.waitUntil(() -> error.isShown() && "网络不给力，请检查网络设置".equals(error.getText().toString())));
        // Retry runs with the network restored, so the result list fills with the first page of
        // 10.
        page.findViewById(R.id.btn_retry).performClick();
        assertTrue(Backend.waitUntil(() -> items(page.findViewById(R.id.result_list)).size() == 10));
    }

    private static SearchResultActivity open(String keyword) {
        // The extras mirror what SearchActivity sends; SearchTest expects action 1 for a search
        // made by Enter or the button.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class)
                .putExtra("keyword", keyword).putExtra("search_app_action", 1);
        return Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
    }

    /** The result list of the page for this sort, once its first page has arrived. */
    private static ListView list(SearchResultActivity activity, String sort, String order) throws Exception {
        Backend.settle(100);
        ListView list = fragment(activity, sort, order).getView().findViewById(R.id.result_list);
        // The wait needs the list both shown and non-empty, so callers get a list that already
        // holds its first page; a timeout fails the test.
        assertTrue(Backend.waitUntil(() -> list.isShown() && !items(list).isEmpty()));
        return list;
    }

    private static Fragment fragment(SearchResultActivity activity, String sort, String order) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Both arguments must match because the two price pages share key_sort_type "price"
            // and differ only in key_sort_order.
            if (f instanceof AppSearchResultFragment && sort.equals(f.getArguments().getString("key_sort_type"))
                    && order.equals(f.getArguments().getString("key_sort_order"))) {
                return f;
            }
        }
        throw new AssertionError("no page " + sort + " " + order);
    }

    private static List<FeedItem> items(ListView list) {
        List<FeedItem> items = new ArrayList<>();
        // A null adapter, before any data, gives an empty result. Rows of any other type are
        // skipped, so counts include FeedItems only.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof FeedItem) items.add((FeedItem) list.getAdapter().getItem(i));
        }
        return items;
    }

    /** The pager shows page index, whose list holds the first 10 results in the order of key. */
    private static void assertPage(SearchResultActivity activity, int index, String sort, String order,
                                   ToDoubleFunction<FeedItem> key) throws Exception {
        assertEquals(index, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        List<FeedItem> items = items(list(activity, sort, order));
        List<FeedItem> sorted = new ArrayList<>(items);
        // List.sort is stable, so items with equal keys keep their shown order. The equality check
        // below therefore passes only if the list is already ordered by key.
        sorted.sort(Comparator.comparingDouble(key));
        assertEquals(10, items.size());
        assertEquals(sorted, items);
    }

    /** The text of the footer row the list shows, or null without one. */
    private static String footer(ListView list) {
        // foot_text is searched among the list's attached child views, so null means no footer row
        // is currently shown.
        TextView text = list.findViewById(R.id.foot_text);
        return text == null ? null : text.getText().toString();
    }

    /** Scrolls the list to its last row and lets it come to rest, as a fling would. */
    private static void scrollToEnd(ListView list) throws Exception {
        list.setSelection(list.getCount() - 1);
        // The settle lets the selection be laid out before the idle scroll state is fired.
        Backend.settle(100);
        rest(list);
    }

    private static void rest(ListView list) {
        // Robolectric never moves through scroll states on its own, so the list's own
        // OnScrollListener is called directly with SCROLL_STATE_IDLE to run its at-rest check.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Takes the app off the network (its HTTP client is rebuilt to connect through a dead proxy) or back on. */
    private static void network(boolean up) throws Exception {
        // The current selector is saved first and restored in finally. The dead proxy is therefore
        // the default only while getApiService runs.
        ProxySelector normal = ProxySelector.getDefault();
        if (!up) {
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                }
            });
        }
        try {
            Field service = ApiClient.class.getDeclaredField("apiService");
            service.setAccessible(true);
            // Clearing the static apiService makes getApiService build a new one while the chosen
            // selector is the default. Calling with up true rebuilds the service under the normal
            // selector.
            service.set(null, null);
            ApiClient.getApiService();
        } finally {
            ProxySelector.setDefault(normal);
        }
    }
}
