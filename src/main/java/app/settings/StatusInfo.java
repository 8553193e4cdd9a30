/*
 * Holds vehicle and MCU status decoded from a parcel. The CREATOR reads a byte count, a format
 * code and a byte payload, and for format 1 parses the payload as JSON, mapping named keys onto
 * the fields and a nested object onto the 30-byte reservedBlock. writeToParcel writes the fields
 * as ints and longs followed by reservedBlock, and toString lists them for logs.
 */
package app.settings;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusInfo implements Parcelable {
    /**
     * Per-instance 30 bytes, filled from the BLOCK_NO keys of RESERVED_BLOCK and written last by
     * writeToParcel.
     */
    public byte[] reservedBlock = new byte[30];
    public boolean accState;//AccState
    public boolean illState;//Illstatus
    public boolean carRunning;//IsCarRunning
    public boolean parking;//IsParking
    public int lastDevice;//lastDevice
    public int mcuSource;//MCU音源
    public int mcuState;//MCU状态
    public long mcuTime;//MCU时间
    public boolean powerState;//Power_State
    public int sourceValidFlag;// Source_vaild_flag
    public long sysTime;//系统时间

    public int describeContents() {
        return 0;
    }

    public String toString() {
        return "mSysTime:" + this.sysTime + "," + "mMcuTime:" + this.mcuTime + "," + "mMcuState:" + this.mcuState + "," + "mMcuSource:" + this.mcuSource + "," + "mLastDevice:" + this.lastDevice + "," + "mSourceVaildFlag:" + this.sourceValidFlag + "," + "mPowerState" + this.powerState + "," + "mIllState" + this.illState + "," + "mIsCarRunning:" + this.carRunning + "," + "mIsParking:" + this.parking + "," + "mAccState:" + this.accState;
    }

    /**
     * Booleans go out as 1 or 0, the two times as longs, and reservedBlock as a length-prefixed
     * byte array, in this order.
     */
    public void writeToParcel(Parcel parcel, int i2) {
        parcel.writeInt(this.parking ? 1 : 0);
        parcel.writeInt(this.accState ? 1 : 0);
        parcel.writeInt(this.carRunning ? 1 : 0);
        parcel.writeInt(this.illState ? 1 : 0);
        parcel.writeInt(this.powerState ? 1 : 0);
        parcel.writeInt(this.sourceValidFlag);
        parcel.writeInt(this.lastDevice);
        parcel.writeInt(this.mcuSource);
        parcel.writeInt(this.mcuState);
        parcel.writeLong(this.mcuTime);
        parcel.writeLong(this.sysTime);
        parcel.writeByteArray(this.reservedBlock);
    }

    public static final Parcelable.Creator<StatusInfo> CREATOR = new Parcelable.Creator<StatusInfo>() {
        public StatusInfo createFromParcel(Parcel parcel) {
            // Same framing as SettingsInfo: a negative or too-large count, or a format other than
            // 1, returns an instance at Java defaults, which leaves accState, carRunning and
            // powerState false although the JSON path defaults them to true.
            int byteCount = parcel.readInt();
            int format = parcel.readInt();
            if (byteCount < 0 || byteCount > parcel.dataAvail()) {
                return new StatusInfo();
            }
            byte[] payload = new byte[byteCount];
            parcel.readByteArray(payload);
            StatusInfo statusInfo = new StatusInfo();
            if (format == 1) {
                try {
                    JSONObject jsonObject = new JSONObject(new String(payload));
                    statusInfo.parking = jsonObject.optBoolean("BACK_SIGNAL", false);
                    // Read and discarded, as are BPOWER_ON through RADAR_BEEP below.
                    jsonObject.optBoolean("SYSREADY", true);
                    statusInfo.accState = jsonObject.optBoolean("ACC_STATE", true);
                    statusInfo.carRunning = jsonObject.optBoolean("CAR_RUN", true);
                    statusInfo.illState = jsonObject.optBoolean("ILL_STATE", false);
                    statusInfo.powerState = jsonObject.optBoolean("POWER_STATE", true);
                    statusInfo.sourceValidFlag = jsonObject.optInt("SOURCE_VAILFLAG", 0);
                    statusInfo.lastDevice = jsonObject.optInt("LAST_DEVEICE", 0);
                    statusInfo.mcuSource = jsonObject.optInt("MCU_SOURCE", 0);
                    statusInfo.mcuState = jsonObject.optInt("MCU_STATE", 0);
                    statusInfo.mcuTime = jsonObject.optLong("MCU_TIME", 0);
                    statusInfo.sysTime = jsonObject.optLong("SYS_TIME", 0);
                    jsonObject.optBoolean("BPOWER_ON", false);
                    jsonObject.optInt("BRIGHT_TURNER", 100);
                    jsonObject.optBoolean("VICEDIRVER_HEADPHONE", false);
                    jsonObject.optInt("CAR_SPEED", 0);
                    jsonObject.optInt("NEED_SHOWDIALOG", 0);
                    jsonObject.optInt("RADAR_BEEP", 0);
                    // getJSONObject throws when RESERVED_BLOCK is missing or not an object, so
                    // reservedBlock stays all zero while the fields set above are kept.
                    JSONObject jsonObject2 = jsonObject.getJSONObject("RESERVED_BLOCK");
                    if (jsonObject2 != null) {
                        // The loop runs once per key in the nested object, capped at 30, and index
                        // i reads key BLOCK_NO plus i, with 0 for a missing key; an object holding
                        // only BLOCK_NO5 and BLOCK_NO6 reads indices 0 and 1 and stores zeros.
                        for (int i = 0; i < jsonObject2.length() && i < statusInfo.reservedBlock.length; i++) {
                            // The cast keeps the low 8 bits, so 300 is stored as 44 and 200 as
                            // -56.
                            statusInfo.reservedBlock[i] = (byte) jsonObject2.optInt("BLOCK_NO" + i, 0);
                        }
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            }
            return statusInfo;
        }

        public StatusInfo[] newArray(int i) {
            return new StatusInfo[i];
        }
    };
}
