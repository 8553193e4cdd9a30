/*
 * Carries no data across a parcel: writeToParcel writes nothing, and the creator reads three ints,
 * discards them, and returns a new empty instance, which moves the parcel's read position past
 * those three values.
 */
package app.settings;

import android.os.Parcel;
import android.os.Parcelable;

public class ReservedInfo implements Parcelable {
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
    }

    public static final Parcelable.Creator<ReservedInfo> CREATOR = new Parcelable.Creator<ReservedInfo>() {
        public ReservedInfo createFromParcel(Parcel parcel) {
            ReservedInfo reservedInfo = new ReservedInfo();
            parcel.readInt();
            parcel.readInt();
            parcel.readInt();
            return reservedInfo;
        }

        public ReservedInfo[] newArray(int i) {
            return new ReservedInfo[i];
        }
    };
}
