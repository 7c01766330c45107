// Stand-in for the Alibaba Baichuan trade SDK (not the real SDK): only what the app calls.
package com.alibaba.baichuan.trade.biz.context;

/** 交易结果（替身中从不产生） */
public class AlibcTradeResult {
}
