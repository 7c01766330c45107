// Stand-in for the Alibaba Baichuan trade SDK (not the real SDK): only what the app calls.
package com.alibaba.baichuan.android.trade.page;

public class AlibcMyOrdersPage extends AlibcBasePage {

    public final int status;
    public final boolean allOrder;

    public AlibcMyOrdersPage(int status, boolean allOrder) {
        super("myOrders", null);
        this.status = status;
        this.allOrder = allOrder;
    }
}
