/*
 * Gson model of the home config: search keywords as one string plus the bottom tab list.
 */
package com.evrovan.mai.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HomeConfig {
    @SerializedName("search_keywords")
    public String searchKeywords;

    @SerializedName("bottom_tabs")
    public List<BottomTab> bottomTabs;
}
