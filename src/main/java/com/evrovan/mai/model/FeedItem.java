/*
 * Holds one goods item as Gson fills it from JSON, with each field bound to the key in its
 * SerializedName, so imageUrl reads "image". Fields whose keys are absent keep Java defaults:
 * null, 0 or 0.0.
 */
package com.evrovan.mai.model;

import com.google.gson.annotations.SerializedName;

/**
 * One goods entry of a list page.
 */
public class FeedItem {

    @SerializedName("id")
    public String id;

    @SerializedName("title")
    public String title;

    @SerializedName("image")
    public String imageUrl;

    @SerializedName("url")
    public String url;

    // 1 天猫, otherwise 淘宝
    @SerializedName("shop_type")
    public int shopType;

    @SerializedName("coupon_value")
    public int couponValue;

    @SerializedName("final_price")
    public double finalPrice;

    @SerializedName("price")
    public double price;

    @SerializedName("sold_count")
    public int soldCount;
}
