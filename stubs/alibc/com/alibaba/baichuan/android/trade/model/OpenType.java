// Stand-in for the Alibaba Baichuan trade SDK (not the real SDK): only what the app calls.
package com.alibaba.baichuan.android.trade.model;

public enum OpenType {
    H5, Native
}
