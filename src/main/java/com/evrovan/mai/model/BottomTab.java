/*
 * Gson model of one bottom navigation tab from the home config; the icons and position have no
 * annotation, so Gson maps them only by their field names.
 */
package com.evrovan.mai.model;

import com.google.gson.annotations.SerializedName;

public class BottomTab {

    @SerializedName("title")
    public String title;

    @SerializedName("type")
    public String type;

    @SerializedName("code")
    public String code;

    @SerializedName("keyword")
    public String keyword;

    @SerializedName("url")
    public String url;

    public int selectedIcon;
    public int normalIcon;
    public int position;
}
