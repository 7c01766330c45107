/*
 * Carries an update's download URL and local file path as a Parcelable, which is how
 * SelfUpdateService.startUpdate passes it inside an Intent.
 */
package com.evrovan.mai.update;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 版本更新信息
 */
public class UpdateItem implements Parcelable {
    public String url;
    public String filePath;

    public UpdateItem(String url, String filePath) {
        this.url = url;
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getUrl() {
        return url;
    }


    public static final Creator<UpdateItem> CREATOR = new Creator<UpdateItem>() {
        @Override public UpdateItem createFromParcel(Parcel parcel) {
            return new UpdateItem(parcel);
        }

        @Override public UpdateItem[] newArray(int size) {
            return new UpdateItem[size];
        }
    };


    /**
     * Reads url first, then filePath, the same order writeToParcel writes them; changing one order
     * without the other swaps the two values.
     */
    public UpdateItem(Parcel parcel) {
        url = parcel.readString();
        filePath = parcel.readString();
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(url);
        parcel.writeString(filePath);
    }
}
