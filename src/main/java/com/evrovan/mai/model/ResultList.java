/*
 * Gson envelope holding a list of result items under the key list.
 */
package com.evrovan.mai.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResultList{

    @SerializedName("list")
    public List<ResultItem> list;

}
