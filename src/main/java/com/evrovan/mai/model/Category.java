package com.evrovan.mai.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Serializable, so instances can be put whole into a Bundle or Intent extra.
 */
public class Category implements Serializable {

    @SerializedName("cname")
    public String name;

    @SerializedName("title")
    public String title;

    @SerializedName("cid")
    public int categoryId;

    @SerializedName("cimage")
    public String image;


    @SerializedName("code")
    public String code;

    @SerializedName("keyword")
    public String keyword;

    @Override
    public String toString() {
        // Leaves out title and keyword.
        return "id:"+categoryId+" name:"+name+"image:"+image+"code:"+code;
    }
}
