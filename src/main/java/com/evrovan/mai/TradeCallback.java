/*
 * Implements the Alibaba Baichuan trade callback with empty bodies, so trade success and failure
 * results are received and ignored.
 */
package com.evrovan.mai;

import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult;

public class TradeCallback implements AlibcTradeCallback
{
    @Override
    public void onTradeSuccess(AlibcTradeResult alibcTradeResult)
    {

    }

    @Override
    public void onFailure(int code, String msg)
    {

    }
}
