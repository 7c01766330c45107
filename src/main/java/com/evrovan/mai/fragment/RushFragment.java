/*
 * Shows a flash-sale web page inside a fragment and sends product taps from that page to an
 * external trade flow. onCreateView inflates the layout once, and initViews wires up the web view.
 * A JavaScript bridge reports page entry and product clicks, and both are logged through Pingback;
 * product clicks also call openTaobao. The navigation listener and the refresh button share the
 * pageLoaded flag to decide when the network error layout is shown or hidden. A main-thread
 * handler delays the hide, and its pending work is dropped in onDestroy.
 */
package com.evrovan.mai.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.page.AlibcPage;
import com.evrovan.mai.AppContextHolder;
import com.evrovan.mai.R;
import com.evrovan.mai.TradeCallback;
import com.evrovan.mai.webview.ShoppingJsBridge;
import com.evrovan.mai.webview.ShoppingWebView;
import com.evrovan.pingbacktool.Pingback;

import java.util.HashMap;
import java.util.Map;

public class RushFragment extends BaseFragment  {
    public static String TAG = "RushFragment";
    private View rootView;

    private ShoppingWebView webView;
    private ProgressBar progressBar;
    private LinearLayout netErrorLayout;
    private LinearLayout refreshLayout;
    /**
     * Set true by a load error and cleared by the refresh button; while it is true, the delayed
     * hide in onPageFinished leaves the error layout visible.
     */
    private boolean pageLoaded = false;
    private String homeUrl = "https://shop.example/tejia/m/miaosha?type=app";

    private AlibcShowParams showParams;
    private Map<String, String> taobaoParams;
    /**
     * Bound to the main looper so the delayed runnable touches views on the UI thread; its queue
     * is cleared in onDestroy.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across calls, so initViews and the first loadUrl run only once
        // per fragment instance, and later calls return the same view with its page state.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_fragment_rush, container, false);
            initViews(rootView);
        }
        return rootView;
    }

    public void initViews(View root) {
        root.findViewById(R.id.back_icon).setVisibility(View.GONE);
        ((TextView)(root.findViewById(R.id.main_title))).setText(R.string.miaosha);
        webView = (ShoppingWebView) root.findViewById(R.id.shopping_webview);
        progressBar = (ProgressBar) root.findViewById(R.id.progress_bar);
        netErrorLayout = (LinearLayout) root.findViewById(R.id.net_error_layout);
        refreshLayout = (LinearLayout) root.findViewById(R.id.refresh_layout);
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag before the reload lets onPageFinished hide the error layout if
                // the reload succeeds.
                pageLoaded = false;
                webView.reload();
            }
        });

        ShoppingJsBridge jsBridge = new ShoppingJsBridge();
        jsBridge.setCallback(new ShoppingJsBridge.JsCallback() {
            @Override
            public void onEnterPage(String pageSource) {
                HashMap<String,String> map = new HashMap<>();
                // The page source is appended with no separator, e.g. a source of "_list" gives
                // "page_rush_list".
                map.put("page","page_rush"+pageSource);
                Pingback.sendEvent("enterPage",map);
            }

            @Override
            public void onCommodityClick(String commodityId, String pageSource, String url) {
                // The trade page is opened before the click is logged; an empty url only shows a
                // toast, but the event is still sent.
                openTaobao(url);
                HashMap<String,String> map = new HashMap<>();
                map.put("page","page_rush"+pageSource);
                map.put("commodityid",commodityId);
                Pingback.sendEvent("commodity_click",map);
            }
        });
        // Page scripts reach the bridge under the name ShoppingJsBridge, so this string must match
        // the name the page calls.
        webView.addJavascriptInterface(jsBridge, "ShoppingJsBridge");
        webView.setNavigationListener(new ShoppingWebView.NavigationListener() {
            @Override
            public void onPageStarted() {

            }

            @Override
            public void onPageCommitted() {

            }

            @Override
            public void onPageFinished() {
                // Acts only after a refresh has cleared the flag while the error layout is still
                // up; the runnable checks the flag again after 200 ms, so an error reported in
                // that window keeps the layout visible.
                if (!pageLoaded && netErrorLayout.getVisibility() == View.VISIBLE) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!pageLoaded){
                                netErrorLayout.setVisibility(View.GONE);
                            }
                        }
                    },200);
                }
            }

            @Override
            public void onLoadError(String str) {
                // Marks the error so that a later onPageFinished for the failed load does not hide
                // the layout again.
                pageLoaded = true;
                netErrorLayout.setVisibility(View.VISIBLE);
            }
        });
        webView.setOnWebLoadProgressListener(new ShoppingWebView.WebLoadProgressListener() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });
        webView.loadUrl(homeUrl);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending hide runnable so it cannot run against the views after the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    public void openTaobao(String taobaoUrl) {
        if (TextUtils.isEmpty(taobaoUrl)) {
            Toast.makeText(AppContextHolder.getAppContext(),"URL为空",Toast.LENGTH_SHORT).show();
            return;
        }

        PackageInfo packageInfo = null;
        try {
            // A package that is not installed throws NameNotFoundException, which leaves
            // packageInfo null and selects the H5 mode below; an installed package selects Native.
            packageInfo = AppContextHolder.getAppContext().getPackageManager().getPackageInfo("com.taobao.taobao", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            //使用H5的方式打开
            showParams = new AlibcShowParams(OpenType.H5, false);
        } else {
            showParams = new AlibcShowParams(OpenType.Native, false);
        }
        // showParams and taobaoParams are rebuilt on every call, so they only ever hold the latest
        // request.
        taobaoParams = new HashMap<>();
        taobaoParams.put("isv_code","appisvcode");
        taobaoParams.put("alibaba","阿里巴巴");//自定义参数部分，可任意增删改 ，是一个Map
        AlibcTrade.show(getActivity(), new AlibcPage(taobaoUrl), showParams, null, taobaoParams, new TradeCallback());

    }
}
