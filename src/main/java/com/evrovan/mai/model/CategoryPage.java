/*
 * Gson model of one category page: its sub-categories and the feed items listed under it.
 */
package com.evrovan.mai.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CategoryPage {

    @SerializedName("sub_category")
    public List<Category> subCategories;

    @SerializedName("list")
    public List<FeedItem> list;
}
