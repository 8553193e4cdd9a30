/*
 * Decodes a key event into two unsigned values from a Parcel laid out as a length, a type and a
 * byte array; only the creator does any work.
 */
package app.settings;

import android.os.Parcel;
import android.os.Parcelable;

public class McuKeyInfo implements Parcelable {
    public int primary;
    public int secondary;

    public static final Parcelable.Creator<McuKeyInfo> CREATOR = new Parcelable.Creator<McuKeyInfo>() {
        @Override
        public McuKeyInfo[] newArray(int size) {
            return new McuKeyInfo[size];
        }

        @Override
        public McuKeyInfo createFromParcel(Parcel in) {
            final int length = in.readInt();
            final int type = in.readInt();
            McuKeyInfo info = new McuKeyInfo();
            // A negative length, or one larger than the data left, yields an info with both values
            // 0 instead of reading past the end.
            if (length < 0 || length > in.dataAvail()) {
                return info;
            }
            byte[] bytes = new byte[length];
            in.readByteArray(bytes);
            // Only type 0 with at least two bytes is decoded. The & 0xff keeps each value in
            // 0..255, so byte -1 becomes 255.
            if (type == 0 && bytes.length >= 2) {
                info.secondary = (bytes[1] & 0xff);
                info.primary = (bytes[0] & 0xff);
            } else {
                info.secondary = 0;
                info.primary = 0;
            }
            return info;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
