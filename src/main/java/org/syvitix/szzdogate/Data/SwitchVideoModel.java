/*
 * Pairs a title with a URL and implements Android's Parcelable, so instances can be passed between
 * components. writeToParcel and the Parcel constructor must use the same field order, and CREATOR
 * rebuilds instances through that constructor. toString returns only the title, so any string
 * conversion shows the title, not the URL.
 */
package org.syvitix.szzdogate.Data;

import android.os.Parcel;
import android.os.Parcelable;

public class SwitchVideoModel implements Parcelable {

    private String title;
    private String url;

    public SwitchVideoModel(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return title;
    }

    public SwitchVideoModel(Parcel in) {
        title = in.readString();
        url = in.readString();
    }

    /**
     * 0 means the parcel holds no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // same order as read in SwitchVideoModel(Parcel)
        dest.writeString(title);
        dest.writeString(url);
    }

    /**
     * Android locates this static field by the name CREATOR. It is a raw Creator, so its
     * Object-typed methods hand the work to the typed helpers createModel and createArray.
     */
    public static final Parcelable.Creator<SwitchVideoModel> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return createModel(in);
        }

        @Override
        public Object[] newArray(int size) {
            // Returns a SwitchVideoModel[] filled with nulls, so callers can cast the Object[]
            // result to the real element type.
            return createArray(size);
        }

        public SwitchVideoModel createModel(Parcel in) {
            return new SwitchVideoModel(in);
        }

        public SwitchVideoModel[] createArray(int size) {
            return new SwitchVideoModel[size];
        }
    };

    public String getTitle() {
        return title;
    }
}
