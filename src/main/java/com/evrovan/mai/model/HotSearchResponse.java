/*
 * Gson model of the hot search list, where each hot word carries its search word, a title and a
 * text color kept as a string.
 */
package com.evrovan.mai.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HotSearchResponse {

    @SerializedName("hotsearch")
    public List<HotWord> hotSearch;

    public class HotWord {

        @SerializedName("word")
        public String word;

        @SerializedName("title")
        public String title;

        @SerializedName("txtcolor")
        public String textColor;
    }
}
