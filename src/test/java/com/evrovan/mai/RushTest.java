/*
 * Drives the flash-sale tab of MainActivity under Robolectric by clicking the third tab, finding
 * its RushFragment, and checking the WebView, the error overlay and the JavaScript bridge. The
 * WebView's own client is called by hand to fake a failed load and then a finished one, so the
 * fragment's error handling runs without a real network. Bridge calls run on a separate thread,
 * and their effects (a trade page opening and pingbacks at the test server) are polled for rather
 * than expected at once.
 */
package com.evrovan.mai;

import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebViewClient;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.evrovan.mai.fragment.RushFragment;
import com.evrovan.mai.webview.ShoppingJsBridge;
import com.evrovan.mai.webview.ShoppingWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import server.CouponServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RushTest {

    private static final String PAGE = "https://shop.example/tejia/m/miaosha?type=app";
    private CouponServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    /** Tab 2 loads the flash-sale page; a load error shows the error layout and Refresh reloads; bridge calls send enterPage and open items. */
    @Test
    public void rushTabLoadsPageRecoversFromErrorAndHandlesBridgeCalls() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((android.view.ViewGroup) main.findViewById(R.id.nav_tab_bar)).getChildAt(2).performClick();
        Backend.settle(100);
        View root = rush(main).getView();
        ShoppingWebView webView = root.findViewById(R.id.shopping_webview);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(PAGE, shadow.getLastLoadedUrl());

        View error = root.findViewById(R.id.net_error_layout);
        WebViewClient client = shadow.getWebViewClient();
        // Error code -2 with a name-resolution message imitates an offline load. The layout is
        // only asserted visible after both this call and onPageFinished have run and the backend
        // has settled.
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", PAGE);
        client.onPageFinished(webView, PAGE);
        Backend.settle(300);
        assertEquals(View.VISIBLE, error.getVisibility());
        // The Refresh click must reload exactly once. The second onPageFinished then stands in for
        // a successful reload, which has to hide the error layout.
        root.findViewById(R.id.refresh_layout).performClick();
        assertEquals(1, shadow.getReloadInvocations());
        client.onPageFinished(webView, PAGE);
        Backend.settle(300);
        assertEquals(View.GONE, error.getVisibility());

        // The page calls the bridge from the WebView's JavaScript thread.
        ShoppingJsBridge bridge = (ShoppingJsBridge) shadow.getJavascriptInterface("ShoppingJsBridge");
        // Pingbacks from earlier steps stay in the list, so the searches below look only at
        // entries from this index onward.
        int before = server.pingbacks.size();
        AlibcTrade.lastPage = null;
        Thread js = new Thread(() -> {
            bridge.enterPage("_today");
            bridge.commodityClick("1008", "_today", "https://shop.example/item?id=1008");
        });
        js.start();
        // join only waits until both bridge calls return. Their work may finish later, hence the
        // waitUntil polls.
        js.join();
        assertTrue(Backend.waitUntil(() -> AlibcTrade.lastPage != null
                && "https://shop.example/item?id=1008".equals(AlibcTrade.lastPage.url)));
        assertEquals(OpenType.H5, AlibcTrade.lastOpenType);
        // Both pingbacks must name the page "page_rush_today", built from the "_today" argument
        // the bridge received.
        assertTrue(Backend.waitUntil(() -> server.pingbacks.subList(before, server.pingbacks.size()).stream()
                .anyMatch(p -> "enterPage".equals(p.get("event")) && "page_rush_today".equals(p.get("page")))));
        assertTrue(Backend.waitUntil(() -> server.pingbacks.subList(before, server.pingbacks.size()).stream()
                .anyMatch(p -> "commodity_click".equals(p.get("event")) && "1008".equals(p.get("commodityid"))
                        && "page_rush_today".equals(p.get("page")))));
    }

    private static RushFragment rush(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof RushFragment) return (RushFragment) f;
        }
        throw new AssertionError("no rush fragment");
    }
}
