/*
 * Gson model wrapping the list of recommended image results.
 */
package com.evrovan.mai.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RecommendImages {

    @SerializedName("rec_images")
    public List<ResultItem> recImages;
}
