package app.settings;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Display event (type 4864) of the MCU service. No listener reads a field of it, so it carries
 * none; decoding reads nothing.
 */
public class DisplayInfo implements Parcelable {
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
    }

    public static final Parcelable.Creator<DisplayInfo> CREATOR = new Parcelable.Creator<DisplayInfo>() {
        public DisplayInfo createFromParcel(Parcel parcel) {
            return new DisplayInfo();
        }

        public DisplayInfo[] newArray(int i) {
            return new DisplayInfo[i];
        }
    };
}
