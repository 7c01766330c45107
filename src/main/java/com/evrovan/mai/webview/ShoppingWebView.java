/*
 * Lets hosts learn of page navigation and load progress through two optional listeners instead of
 * installing their own clients. init installs a WebViewClient and a WebChromeClient once, at
 * construction. A later setWebViewClient or setWebChromeClient call replaces them and silences
 * these listeners. Each listener is read when its callback fires, so it can be set or swapped at
 * any time, and a null listener drops the event.
 */
package com.evrovan.mai.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView with JavaScript on that reports navigation and load progress to its listeners.
 */
public class ShoppingWebView extends WebView {
    private NavigationListener navigationListener;
    private WebLoadProgressListener progressListener;

    public ShoppingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (navigationListener != null) {
                    navigationListener.onPageStarted();
                }
            }

            // WebView only calls onPageCommitVisible from API 23 on, so onPageCommitted never
            // fires on older systems.
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                if (navigationListener != null) {
                    navigationListener.onPageCommitted();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (navigationListener != null) {
                    navigationListener.onPageFinished();
                }
            }

            // 主框架加载失败
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (navigationListener != null) {
                    navigationListener.onLoadError(description);
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressListener != null) {
                    progressListener.onProgressChanged(view, newProgress);
                }
            }
        });
    }

    public void setNavigationListener(NavigationListener listener) {
        navigationListener = listener;
    }

    public void setOnWebLoadProgressListener(WebLoadProgressListener listener) {
        progressListener = listener;
    }

    public interface NavigationListener {
        void onPageStarted();

        void onPageCommitted();

        void onPageFinished();

        void onLoadError(String description);
    }

    public interface WebLoadProgressListener {
        void onProgressChanged(WebView view, int newProgress);
    }
}
