/*
 * Receives page events from JavaScript and hands them to one JsCallback on the main thread. Each
 * call is re-posted through a Handler on the main looper, so the callback may touch views. The
 * callback field is read when the posted task runs, not when the page makes the call.
 */
package com.evrovan.mai.webview;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * Object the page calls as window.ShoppingJsBridge. Calls arrive on a WebView thread and are
 * passed to the callback on the main thread.
 */
public class ShoppingJsBridge {
    private Handler handler = new Handler(Looper.getMainLooper());
    private JsCallback callback;

    public void setCallback(JsCallback callback) {
        this.callback = callback;
    }

    // 页面进入
    @JavascriptInterface
    public void enterPage(final String source) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // If the callback was cleared before the task runs, the event is dropped.
                if (callback != null) {
                    callback.onEnterPage(source);
                }
            }
        });
    }

    // 商品点击
    @JavascriptInterface
    public void commodityClick(final String id, final String source, final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCommodityClick(id, source, url);
                }
            }
        });
    }

    public interface JsCallback {
        void onEnterPage(String source);

        void onCommodityClick(String id, String source, String url);
    }
}
