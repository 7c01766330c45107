/*
 * Tests the home tab of MainActivity: category tabs built from the cached category config, the
 * rotating search hint, the offline error with reload, and the pager's fragment cache across
 * recreation. The static helpers are shared with other test classes, so they take the root view or
 * the list as an argument and keep no state. They walk from the tab strip and the nested pager to
 * each page fragment, its ListView, the GoodsAdapter inside the header wrapper and the footer row.
 * ShoppingNavManager is a singleton whose config outlives tests, so tests set or refetch it before
 * building the activity.
 */
package com.evrovan.mai;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.mai.adapter.GoodsAdapter;
import com.evrovan.mai.fragment.CategoryFragment;
import com.evrovan.mai.fragment.HomeTabFragment;
import com.evrovan.mai.fragment.RecommendFragment;
import com.evrovan.mai.model.CategoryConfig;
import com.evrovan.mai.nav.ShoppingNavManager;
import com.evrovan.mai.search.SearchActivity;
import com.evrovan.mai.view.RetainedFragmentPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.CouponServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

    /**
     * Expected titles in strip order. Index 0 is the recommend page, and each other index is the
     * category id its page receives, as the check on tab 2 shows.
     */
    static final List<String> HOME_TABS = Arrays.asList("精选", "女装", "数码配件", "居家日用", "零食美食");

    private CouponServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    // ---- helpers shared by the feed, picker and rank tests ----

    /** The category config as the app caches it at start (fetched again if that start ran before the backend). */
    static void loadConfig() throws Exception {
        ShoppingNavManager nav = ShoppingNavManager.getInstance();
        // Refetches only when the singleton holds no categories, which is the case when the app's
        // start ran before the backend was up.
        if (nav.config == null || nav.config.firstCategory == null || nav.config.firstCategory.isEmpty()) {
            nav.fetchConfig();
        }
        // Whichever path ran, this waits until the list is filled, so callers can build the
        // activity right after.
        assertTrue(Backend.waitUntil(() -> nav.config.firstCategory != null && !nav.config.firstCategory.isEmpty()));
    }

    /**
     * Returns the first fragment of the given type in the activity's support manager, or null when
     * none is attached.
     */
    static <T extends Fragment> T find(android.support.v4.app.FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    static ViewGroup strip(View root) {
        // The strip is the first child of the fragments_tab container, and each tab title is a
        // TextView child of the strip.
        return (ViewGroup) ((ViewGroup) root.findViewById(R.id.fragments_tab)).getChildAt(0);
    }

    static List<String> tabTitles(View root) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip(root).getChildCount(); i++) {
            titles.add(((TextView) strip(root).getChildAt(i)).getText().toString());
        }
        return titles;
    }

    static RetainedFragmentPagerAdapter pagerAdapter(View root) {
        return (RetainedFragmentPagerAdapter) ((ViewPager) root.findViewById(R.id.nesting_pager)).getAdapter();
    }

    /** The live page fragment at pos of a tab pager, once it has its view. */
    static Fragment page(View root, int pos) throws Exception {
        // Both conditions are needed because the adapter can cache a fragment before its view
        // exists, and list() dereferences getView().
        assertTrue(Backend.waitUntil(() -> pagerAdapter(root).getCachedFragment(pos) != null
                && pagerAdapter(root).getCachedFragment(pos).getView() != null));
        return pagerAdapter(root).getCachedFragment(pos);
    }

    static ListView list(Fragment page) {
        return page.getView().findViewById(R.id.listView);
    }

    static GoodsAdapter goods(ListView list) {
        // The ListView wraps the goods adapter in a HeaderViewListAdapter because it has header or
        // footer rows, so the goods are reached through getWrappedAdapter.
        return (GoodsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        // Collects goods ids in adapter order, so tests can compare pages of results by identity.
        for (int i = 0; i < goods(list).getCount(); i++) ids.add(goods(list).getGood(i).id);
        return ids;
    }

    static View footer(ListView list) {
        // The footer is the last row of the wrapping adapter. It is built with a null convert
        // view, so its text reflects the adapter's current state.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    static String footText(ListView list) {
        return ((TextView) footer(list).findViewById(R.id.foot_text)).getText().toString();
    }

    /** Scrolls to the last goods row, which lets the list's scroll listener ask for more. */
    static void scrollToEnd(ListView list) throws Exception {
        // getCount includes the footer row, so count minus 2 is the row just above it.
        list.setSelection(list.getCount() - 2);
        // The pause lets the scroll listener's request and its reply run before the caller checks
        // the list.
        Backend.settle(200);
    }

    static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing null network info makes the app see no active connection; the connected mobile
        // info makes it see one.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Whether the backend got the event for the page after the first {@code from} pingbacks (the list outlives tests). */
    static boolean sentSince(CouponServer server, int from, String event, String page) {
        // Reads under the list's monitor so that a pingback arriving meanwhile cannot change the
        // list during the subList scan.
        synchronized (server.pingbacks) {
            // from is a size taken earlier, so only events after that point count; for example,
            // from 12 scans entries 12 onward.
            return server.pingbacks.subList(from, server.pingbacks.size()).stream()
                    .anyMatch(p -> event.equals(p.get("event")) && page.equals(p.get("page")));
        }
    }

    // ---- home category tabs ----

    /** Hint rotates through search_keywords; tabs come from catTab (shouye, then category_tabs); page 0 recommend, others category pages; entering a tab reports it; the search bar opens SearchActivity. */
    @Test
    public void homeShowsCategoryTabsRotatingHintAndSearch() throws Exception {
        ShoppingNavManager nav = ShoppingNavManager.getInstance();
        // Fetches only when an earlier test left no keywords in the singleton.
        if (nav.searchKeywords.isEmpty()) nav.fetchTabs();
        assertTrue(Backend.waitUntil(() -> nav.searchKeywords.size() >= 3));
        assertTrue(nav.searchKeywords.containsAll(Arrays.asList("连衣裙", "手机壳", "包邮零食")));
        Backend.settle(500); // the app's own start-up replies land first
        nav.config = new CategoryConfig(); // not fetched yet: the home tab asks for catTab itself
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = find(activity, HomeTabFragment.class).getView();
        TextView hint = root.findViewById(R.id.search_prompt);
        String first = hint.getHint().toString();
        // keywordIndex is the manager's current position, so the shown hint must be the keyword it
        // points at.
        assertEquals(nav.searchKeywords.get(nav.keywordIndex), first);
        // Moving the main looper's clock two seconds lets the rotation timer fire at least once
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(nav.searchKeywords.get(nav.keywordIndex), hint.getHint().toString());
        assertNotEquals(first, hint.getHint().toString());
        String second = hint.getHint().toString();
        // Six more seconds must change the hint again, showing that the rotation repeats rather
        // than firing once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(nav.searchKeywords.get(nav.keywordIndex), hint.getHint().toString());
        assertNotEquals(second, hint.getHint().toString());

        assertTrue(Backend.waitUntil(() -> tabTitles(root).equals(HOME_TABS)));
        assertEquals(View.GONE, root.findViewById(R.id.loading_view).getVisibility()); // its error, shown until the reply, is gone
        assertTrue(page(root, 0) instanceof RecommendFragment);
        assertTrue(page(root, 1) instanceof CategoryFragment);
        // sentSince will skip pingbacks already received, so only the report caused by this click
        // counts.
        int sent = server.pingbacks.size();
        strip(root).getChildAt(2).performClick();
        assertEquals(2, ((ViewPager) root.findViewById(R.id.nesting_pager)).getCurrentItem());
        Fragment digital = page(root, 2);
        assertTrue(digital instanceof CategoryFragment);
        // The page arguments carry the position as the category id and shouye as the code. The
        // reported page name is page_ plus that code, a dot and the tab title.
        assertEquals(2, digital.getArguments().getInt("key_category_id"));
        assertEquals("shouye", digital.getArguments().getString("key_category_code"));
        assertTrue(Backend.waitUntil(() -> sentSince(server, sent, "enterPage", "page_shouye.数码配件")));

        ((View) hint.getParent()).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(hint.getHint().toString(), search.getStringExtra("search_hint"));
    }

    /** A config without categories shows the offline error with no tab strip; Reload refetches catTab and shows the tabs. */
    @Test
    public void emptyConfigShowsOfflineErrorAndReloadBringsTabs() throws Exception {
        CategoryConfig empty = new CategoryConfig();
        empty.firstCategory = new ArrayList<>();
        empty.categoryTabs = new ArrayList<>();
        Backend.settle(500); // the app's own start-up catTab reply lands first
        ShoppingNavManager.getInstance().config = empty;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = find(activity, HomeTabFragment.class).getView();
        TextView error = root.findViewById(R.id.tv_err);
        // The error appears asynchronously, so the test waits for it to be shown before reading
        // its text.
        assertTrue(Backend.waitUntil(() -> error.isShown()));
        assertEquals(activity.getString(R.string.offline), error.getText().toString());
        assertEquals(View.GONE, root.findViewById(R.id.home_tab_layout).getVisibility());

        // Retry has to refetch the categories from the server, because the empty config the
        // singleton holds has none.
        root.findViewById(R.id.btn_retry).performClick();
        assertTrue(Backend.waitUntil(() -> tabTitles(root).equals(HOME_TABS)));
        assertEquals(View.VISIBLE, root.findViewById(R.id.home_tab_layout).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.loading_view).getVisibility());
        assertTrue(page(root, 0) instanceof RecommendFragment);
    }

    /** Pager adapter rule: pages scrolled away are dropped from the position map; saveState/restoreState bring the live pages back under their positions after the activity is recreated. */
    @Test
    public void pagerKeepsPositionMapAcrossRecreate() throws Exception {
        // The categories must exist before the activity is built, because the pager is filled from
        // the cached config.
        loadConfig();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View root = find(controller.get(), HomeTabFragment.class).getView();
        // Jumping straight to tab 3 and settling lets the test check that pages 0 and 1 have then
        // left the adapter's position map.
        strip(root).getChildAt(3).performClick();
        page(root, 3);
        Backend.settle(200);
        assertNull(pagerAdapter(root).getCachedFragment(0));
        assertNull(pagerAdapter(root).getCachedFragment(1));

        Bundle state = new Bundle();
        // The bundle receives the saved state before teardown and seeds the new activity, as on a
        // real recreation.
        controller.saveInstanceState(state).pause().stop().destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        Backend.settle(200);
        HomeTabFragment restored = find(again, HomeTabFragment.class);
        RetainedFragmentPagerAdapter adapter = pagerAdapter(restored.getView());
        List<Fragment> pages = restored.getChildFragmentManager().getFragments();
        // Pages 2 to 4 are those kept around tab 3. Each must come back under its own position and
        // be the very fragment the child manager restored, not a new one.
        for (int pos = 2; pos <= 4; pos++) {
            Fragment f = adapter.getCachedFragment(pos);
            assertTrue(f instanceof CategoryFragment);
            assertEquals(pos, f.getArguments().getInt("key_category_id"));
            assertTrue(pages.contains(f));
        }
    }
}
