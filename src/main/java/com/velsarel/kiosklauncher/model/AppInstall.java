/*
 * Pairs a download URL with a package name and makes the pair a Parcelable, so it can be passed
 * inside an Intent or Bundle.
 */
package com.velsarel.kiosklauncher.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AppInstall implements Parcelable {
    private String url;
    private String packageName;

    public AppInstall(String url, String packageName) {
        this.url = url;
        this.packageName = packageName;
    }

    /**
     * Fields are read in the same order writeToParcel writes them. Swapping either side would put
     * the URL into packageName.
     */
    protected AppInstall(Parcel in) {
        url = in.readString();
        packageName = in.readString();
    }

    /**
     * The Android framework calls this to rebuild single instances and typed arrays from a Parcel.
     */
    public static final Creator<AppInstall> CREATOR = new Creator<AppInstall>() {
        @Override
        public AppInstall createFromParcel(Parcel in) {
            return new AppInstall(in);
        }

        @Override
        public AppInstall[] newArray(int size) {
            return new AppInstall[size];
        }
    };

    public String getUrl() {
        return url;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(packageName);
    }
}
