package com.evrovan.mai.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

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

    private transient boolean nameDecoded;

    /**
     * URL-decodes name in place, once: every tab page reads the same categories of the shared
     * config again, and a second decode would turn "+" into a space or throw on "%".
     */
    public void decodeName() throws UnsupportedEncodingException {
        if (!nameDecoded) {
            name = URLDecoder.decode(name, "UTF-8");
            nameDecoded = true;
        }
    }

    @Override
    public String toString() {
        // Leaves out title and keyword.
        return "id:"+categoryId+" name:"+name+"image:"+image+"code:"+code;
    }
}
