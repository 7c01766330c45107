// Stand-in for the Alibaba Baichuan trade SDK (not the real SDK): only what the app calls.
package com.alibaba.baichuan.android.trade.page;

/**
 * 页面的公共父类：商品页带 url，其余页面只有类型。
 */
public class AlibcBasePage {

    public final String kind;
    public final String url;

    protected AlibcBasePage(String kind, String url) {
        this.kind = kind;
        this.url = url;
    }
}
