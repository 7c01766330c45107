/*
 * Carries an update's description and download link. Gson reads it from JSON, and it moves between
 * components through a Parcel. writeToParcel and the Parcel constructor must write and read the
 * two strings in the same order, or the fields swap.
 */
package com.evrovan.mai.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * 版本更新信息, passed to UpdateDialogFragment as a Parcelable.
 */
public class UpdateInfo implements Parcelable {

    @SerializedName("description")
    public String description;

    @SerializedName("download_url")
    public String downloadUrl;

    public UpdateInfo() {
    }

    public UpdateInfo(Parcel parcel) {
        description = parcel.readString();
        downloadUrl = parcel.readString();
    }

    // 有下载地址即有更新
    public boolean hasUpdate() {
        // An empty or null downloadUrl means no update, whatever description holds.
        return !TextUtils.isEmpty(downloadUrl);
    }

    /**
     * Required by Parcelable; it rebuilds instances through the Parcel constructor.
     */
    public static final Creator<UpdateInfo> CREATOR = new Creator<UpdateInfo>() {
        @Override public UpdateInfo createFromParcel(Parcel parcel) {
            return new UpdateInfo(parcel);
        }

        @Override public UpdateInfo[] newArray(int size) {
            return new UpdateInfo[size];
        }
    };

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(description);
        parcel.writeString(downloadUrl);
    }
}
