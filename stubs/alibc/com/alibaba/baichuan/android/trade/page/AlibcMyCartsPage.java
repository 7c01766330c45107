// Stand-in for the Alibaba Baichuan trade SDK (not the real SDK): only what the app calls.
package com.alibaba.baichuan.android.trade.page;

public class AlibcMyCartsPage extends AlibcBasePage {

    public AlibcMyCartsPage() {
        super("myCarts", null);
    }
}
