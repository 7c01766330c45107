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

    public int maxCount;
    public int minCount;
    public int position;
}
