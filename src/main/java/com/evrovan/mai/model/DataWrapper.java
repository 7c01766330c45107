/*
 * Gson envelope whose data field holds the update info.
 */
package com.evrovan.mai.model;

import com.google.gson.annotations.SerializedName;

public class DataWrapper{

    @SerializedName("data")
    public UpdateInfo data;
}
