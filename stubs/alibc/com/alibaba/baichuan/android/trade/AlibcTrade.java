// Stand-in for the Alibaba Baichuan trade SDK (not the real SDK): only what the app calls.
package com.alibaba.baichuan.android.trade;

import android.app.Activity;

import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.page.AlibcBasePage;

import java.util.Map;

public class AlibcTrade {

    /** 最近一次 show 的请求，供运行时读取 */
    public static volatile AlibcBasePage lastPage;
    public static volatile OpenType lastOpenType;
    public static volatile Map<String, String> lastParams;

    /**
     * 不打开任何页面，也不交易：记下请求，并像未付款一样回调 onFailure。
     */
    public static void show(Activity activity, AlibcBasePage page, AlibcShowParams showParams,
                            Object taokeParams, Map<String, String> exParams,
                            AlibcTradeCallback callback) {
        lastPage = page;
        lastOpenType = showParams.openType;
        lastParams = exParams;
        callback.onFailure(-1, "未付款");
    }
}
