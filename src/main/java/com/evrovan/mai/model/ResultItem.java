/*
 * Gson model of one result entry: title, image, url, type, code and keyword, all read as strings
 * under matching JSON keys.
 */
package com.evrovan.mai.model;

import com.google.gson.annotations.SerializedName;

public class ResultItem {

      @SerializedName("title")
      public String title;

      @SerializedName("image")
      public String image;

      @SerializedName("url")
      public String url;

      @SerializedName("type")
      public String type;

      @SerializedName("code")
      public String code;

      @SerializedName("keyword")
      public String keyword;
}
