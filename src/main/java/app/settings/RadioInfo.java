/*
 * Holds a snapshot of radio tuner state, decoded from a Parcel whose header is a length and a type
 * followed by that many bytes. For type 1 the bytes are a JSON object whose keys are mapped onto
 * the public fields, and keys missing from it give 0, false or an empty string. RegistManager
 * builds one for each radio event, and RadioProxy builds one from a query result.
 */
package app.settings;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioInfo implements Parcelable {
    public int freq;
    public int currentFreq;
    public int scanState;
    public int legalFreq;
    private int band;
    public int playState;
    public boolean stIndicator;
    public boolean searching;
    public boolean lrSearching;
    public boolean hasLegalFreq;
    public boolean locating;
    public int auxPlayState;
    public int signalLevel;
    public boolean stEnable;
    public int area;
    public int rdsPty;
    public String rdsPsInfo;
    public String rdsTpInfo;
    public boolean rdsTaMode;
    public boolean rdsEon;
    public boolean rdsTp;
    public boolean rdsTraffic;

    public int getBand() {
        return this.band;
    }

    public int getCurrentFreq() {
        return this.currentFreq;
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<RadioInfo> CREATOR = new Parcelable.Creator<RadioInfo>() {
        @Override
        public RadioInfo[] newArray(int size) {
            return new RadioInfo[size];
        }

        @Override
        public RadioInfo createFromParcel(Parcel in) {
            final int length = in.readInt();
            final int type = in.readInt();
            RadioInfo info = new RadioInfo();
            // A negative length, or one longer than the bytes left, returns an all-default info
            // without reading further.
            if (length < 0 || length > in.dataAvail()) {
                return info;
            }
            byte[] bytes = new byte[length];
            in.readByteArray(bytes);

            // Any other type leaves every field at its Java default, so strings stay null and
            // numbers stay 0.
            if (type == 1) {
                try {
                    // The bytes are decoded with the platform default charset. Only this
                    // constructor can throw here, since the opt getters return defaults, so
                    // malformed JSON yields an all-default info after the stack trace is printed.
                    JSONObject data = new JSONObject(new String(bytes));
                    info.freq = data.optInt("freq", 0);
                    // The wire keys differ from the field names: "getfreq" fills currentFreq while
                    // "freq" fills freq, and "LAGEL_FREG" and "HAVESIG" fill the legal-frequency
                    // fields.
                    info.currentFreq = data.optInt("getfreq", 0);
                    info.locating = data.optBoolean("loc");
                    info.stEnable = data.optBoolean("st");
                    info.stIndicator = data.optBoolean("stind");
                    info.searching = data.optBoolean("aps");
                    info.scanState = data.optInt("scan", 0);
                    info.legalFreq = data.optInt("LAGEL_FREG", 0);
                    info.signalLevel = data.optInt("signlevel", 0);
                    info.hasLegalFreq = data.optBoolean("HAVESIG");
                    info.area = data.optInt("RADIO_AREA", 0);
                    info.playState = data.optInt("RADIO_PLAYSTATE", 0);
                    info.auxPlayState = data.optInt("AUX_PLAYSTATE", 0);
                    info.lrSearching = data.optBoolean("RADIO_SREACH_STATE");
                    info.rdsTaMode = data.optBoolean("TA_MODE");
                    data.optInt("AF", 0);
                    info.rdsPty = data.optInt("PTY", 0);
                    // RADIO_NAME fills rdsPsInfo, and RDS_TA_MODE fills rdsTraffic, which is
                    // separate from TA_MODE filling rdsTaMode.
                    info.rdsPsInfo = data.optString("RADIO_NAME", "");
                    info.rdsTraffic = data.optBoolean("RDS_TA_MODE");
                    info.rdsTp = data.optBoolean("TP");
                    info.rdsTpInfo = data.optString("TP_INFO", "");
                    info.rdsEon = data.optBoolean("EON");
                    data.optString("RADIO_TEXT", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return info;
        }
    };

    /**
     * Log text uses its own labels; for example mFreq shows currentFreq and mIsStState shows
     * stIndicator. Match labels to fields by this list when reading logs.
     */
    @Override
    public String toString() {
        return "RadioInfo [mFreq=" +
                currentFreq +
                ", freq=" +
                freq +
                ", mScanState=" +
                scanState +
                ", mLegalFreq=" +
                legalFreq +
                ", mBand=" +
                band +
                ", mPlaystate=" +
                playState +
                ", mIsStState=" +
                stIndicator +
                ", mIsSearching=" +
                searching +
                ", mIsLRSeasrching=" +
                lrSearching +
                ", mHasLegalFreq=" +
                hasLegalFreq +
                ", mIsLoc=" +
                locating +
                ", auxPlaystate=" +
                auxPlayState +
                ", level=" +
                signalLevel +
                ", mArea=" +
                area +
                ", mIsRdsTaState=" +
                rdsTaMode +
                ", mRdsEon=" +
                rdsEon +
                ", mRdsPsInfo=" +
                rdsPsInfo +
                ", mRdsPty=" +
                rdsPty +
                ", mRdsTp=" +
                rdsTp +
                ", mRdsTpInfo=" +
                rdsTpInfo +
                ", mRdsTraffic=" +
                rdsTraffic +
                ", mStIsEnable=" +
                stEnable
                + "]";
    }

    /**
     * Writes six ints in this order: freq and scanState, then locating, stEnable, stIndicator and
     * searching as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(freq);
        dest.writeInt(scanState);
        dest.writeInt(locating ? 1 : 0);
        dest.writeInt(stEnable ? 1 : 0);
        dest.writeInt(stIndicator ? 1 : 0);
        dest.writeInt(searching ? 1 : 0);
    }
}
