// Stand-in for the Alibaba Baichuan trade SDK (not the real SDK): only what the app calls.
package com.alibaba.baichuan.android.trade.callback;

public interface AlibcTradeInitCallback {

    void onSuccess();

    void onFailure(int code, String msg);
}
