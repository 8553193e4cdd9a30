/*
 * Holds head-unit settings that are decoded from a parcel carrying a JSON payload. The CREATOR
 * reads a byte count, a format code and the bytes, and for format 1 fills the instance fields and
 * the static version and ID arrays from named JSON keys. The static arrays are shared by every
 * instance, so each decode overwrites what all earlier objects see. writeToParcel emits a flat
 * sequence of ints, and toString and getMcuVersionString turn stored values into text, the latter
 * through formatVersion.
 */
package app.settings;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsInfo implements Parcelable {
    /**
     * Static, so one array backs every instance; createFromParcel fills it from canver, and slots
     * beyond the incoming JSON array's length keep whatever an earlier decode left.
     */
    public static int[] canVersion = new int[30];//can版本

    /**
     * Filled from mcu103ver; like the other static arrays it is shared and only overwritten up to
     * the incoming array's length.
     */
    public static int[] mcu103Version = new int[30];//mcu103ver 版本

    public static int[] mcuInsideVersion = new int[30];//MCU inside版本

    /**
     * Filled from PART_NUM_DATA in the same try block as productIdData, so a non-numeric element
     * in either one makes the decode return early.
     */
    public static int partNumData[] = new int[30];//PART_NUM_DATA
    public static int productIdData[] = new int[30];//PRODUCT_ID_DATA 产品id

    public static int tuidData[] = new int[30];// TUID_DATA
    /**
     * Filled from VIN_DATA and printed by toString as space-separated numbers after the vin:
     * label.
     */
    public static int vinData[] = new int[30];// VIN_DATA vin码


    /**
     * Feeds getMcuVersionString and is the only static array writeToParcel sends; with 30 slots it
     * passes the nine-entry check in formatVersion.
     */
    public static int mcuVersion[] = new int[30];//mcuver MCU版本
    public int fade;//声音渐变
    public int fmLimiter;//FM 限幅
    public int gpsVol;//gps音量
    public boolean loudEnabled;//Loud
    public boolean mute;//Mute
    public int productInfo;//ProductInfo
    public int rrsAutoLevel;//RRS_AUTO_LEVEL RRS  _AUTO自动模式等级
    public int rrsTurnEnable;//RRS_RTURN_EN RRS_RTURN是否启用
    public int speedAdjustVolumeLevel;//速度补偿音量
    public int flag;//flag的一个标志
    public int flag2;//flag2的一个标志
    public int sysLanguage;//语言
    public int systemVol;//媒体音量
    public int tboxVol;//Tbox音量
    public boolean tftOn;//Tft1
    public boolean time24H;//Time24H 12小时还是24小时
    public int ttsVol;//tts音量
    public int userBass;//用户低音
    public int userMid;//用户中音
    public int userTreb;//用户高音
    public int viceBacklight;//副驾驶屏幕亮度
    public int welcomeState;//welcome
    public int minute;//minute
    public int month;//month
    public int second;//seconds
    /**
     * Per instance, unlike the version arrays; keeps at most three values from wheelstudyflag.
     */
    public int wheelStudyFlags[] = new int[3]; // wheelstudyflag 方向盘学习的三个标志
    public int year;//year
    public int audioMode;//AUDIO_MODE 音效模式
    public int audioTreb;//音响treb 高音
    public int backlight;//背光
    public int balance;//音响bal 音量平衡
    public int beepVol;//SYS_BEEPVOL beep音量
    public int brightness;//屏幕亮度
    public int btVol;//btmusic音量
    public int canFactoryVer;//can原厂信息
    public int defaultVol;//默认音源音量
    public int day; // day
    public int hour;//hour
    public boolean audio3DEnabled;//3D_AUDIO_SW 3D音效开启
    public boolean beepEnabled;// SYS_BEEP 是否开启beep音效
    public int amLimiter;//AM 限幅
    public int armSave1;//ARM_SAVE1
    public int armSave2;//ARM_SAVE2
    public int armSave3;//ARM_SAVE3
    /**
     * The six EQ bands come from keys EQ40 through EQ16k and go to the parcel from low band to
     * high; -1 marks a band absent from the JSON.
     */
    public int eq16k;// EQ16k 高音
    public int eq1k;//EQ1k 中音
    public int eq40;//EQ40 低音
    public int eq500;//EQ500 中音
    public int eq5k; //EQ5k 高音
    public int eq80;// EQ80 低音
    public int audioBass;//音响bass 低音
    public int audioMid;//音响middle 中音

    /**
     * Builds the text from fixed slots: a number from slot 3 plus slot 4 shifted left by 8, then
     * slots 5 and 6 as two digits each, then slots 0 and 1 run together. For {3, 12, 0, 1, 2, 4,
     * 7, ...} that gives 1 + (2 << 8) = 513 and the text 513-04-07-0312. A null array or one with
     * fewer than nine entries gets the zero placeholder.
     */
    private String formatVersion(int[] iArr) {
        if (iArr != null && iArr.length >= 9) {
            // Because the two slots are added, a slot 3 value of 256 or more carries into the
            // upper part; %02d pads to two digits but does not cut longer values, so 123 prints as
            // 123.
            return (iArr[3] + (iArr[4] << 8)) + "-" + String.format("%02d", new Object[]{Integer.valueOf(iArr[5])}) + "-" + String.format("%02d", new Object[]{Integer.valueOf(iArr[6])}) + "-" + String.format("%02d%02d", new Object[]{Integer.valueOf(iArr[0]), Integer.valueOf(iArr[1])});
        }
        return "0000-00-00-0000";
    }

    /**
     * Returns the shared static array itself, so a caller that changes it changes what every
     * instance reads.
     */
    public int[] getCanVersion() {
        return canVersion;
    }

    public String getMcuVersionString() {
        return formatVersion(mcuVersion);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Builds a log line: each canVersion entry prefixed with c: and no separator, then the VIN
     * values, then the flags, the version and the audio fields. Each array loop has its own try,
     * so if the public static array has been set to null, the exception text is appended and the
     * rest of the string is still built.
     */
    public String toString() {
        String str = "";
        int[] canVersion = getCanVersion();
        try {
            for (int index = 0; index < canVersion.length; index++) {
                str = str + "c:" + canVersion[index];
            }
        } catch (Exception e2) {
            str = str + e2.toString();
        }
        String result;
        try {
            str = str + "\nvin: ";
            for (int index = 0; index < vinData.length; index++) {
                str = str + " " + vinData[index];
            }
            result = str + "\n";
        } catch (Exception e3) {
            result = str + e3.toString();
        }
        // The EQ bands, user tone values, limiters, armSave fields and every date part except year
        // are left out of this text.
        return result + " Flag:" + this.flag + " Flag2: " + this.flag2 + " ver: " + getMcuVersionString() + " year: " + this.year + " SettingsInfo [mGpsVol=" + this.gpsVol + ", mBacklight=" + this.backlight + ", mViceBackLight=" + this.viceBacklight + ", mCanFavtoryVer=" + this.canFactoryVer + ", mSysLanguage=" + this.sysLanguage + ", mWelcomeState=" + this.welcomeState + ", mBrightness=" + this.brightness + ", mRrsAudoLevel=" + this.rrsAutoLevel + ", mRrsTurnEnable=" + this.rrsTurnEnable + ", mAudioTreb=" + this.audioTreb + ", mAudioBass=" + this.audioBass + ", mAudioMid=" + this.audioMid + ", mIsLoudEnabled=" + this.loudEnabled + ", mFade=" + this.fade + ", mBal=" + this.balance + ", mSpeedAdjustVolumeLevel=" + this.speedAdjustVolumeLevel + ", is3DAudioEnabled=" + this.audio3DEnabled + ", isBeepEnabled=" + this.beepEnabled + ", mIsMute=" + this.mute + ", mBtVol=" + this.btVol + ", mBeepVol=" + this.beepVol + ", mSystemVol=" + this.systemVol + ", mTboxVol=" + this.tboxVol + ", mTtsVol=" + this.ttsVol + ", mAudioMode=" + this.audioMode + ", mProductInfo=" + this.productInfo + ", mTime24H=" + this.time24H + ", mTftOn=" + this.tftOn + "]";
    }

    /**
     * Writes a flat run of values in the fixed order below, with booleans as 1 or 0 and mcuVersion
     * through writeIntArray, which Parcel stores with a length prefix, so a reader has to consume
     * them in exactly this order. Some fields, such as ttsVol and tboxVol, and the other static
     * arrays are not written.
     */
    public void writeToParcel(Parcel parcel, int i2) {
        parcel.writeInt(this.year);
        parcel.writeInt(this.month);
        parcel.writeInt(this.day);
        parcel.writeInt(this.hour);
        parcel.writeInt(this.minute);
        parcel.writeInt(this.second);
        parcel.writeInt(this.systemVol);
        parcel.writeInt(this.eq40);
        parcel.writeInt(this.eq80);
        parcel.writeInt(this.eq500);
        parcel.writeInt(this.eq1k);
        parcel.writeInt(this.eq5k);
        parcel.writeInt(this.eq16k);
        parcel.writeInt(this.audioBass);
        parcel.writeInt(this.audioTreb);
        parcel.writeInt(this.audioMid);
        parcel.writeInt(this.fade);
        parcel.writeInt(this.balance);
        parcel.writeInt(this.audioMode);
        parcel.writeInt(this.brightness);
        parcel.writeInt(this.flag);
        parcel.writeInt(this.btVol);
        parcel.writeInt(this.gpsVol);
        parcel.writeInt(this.flag2);
        parcel.writeInt(this.defaultVol);
        parcel.writeInt(this.armSave1);
        parcel.writeInt(this.armSave2);
        parcel.writeInt(this.armSave3);
        parcel.writeInt(this.userBass);
        parcel.writeInt(this.userMid);
        parcel.writeInt(this.userTreb);
        parcel.writeInt(this.time24H ? 1 : 0);
        parcel.writeInt(this.mute ? 1 : 0);
        parcel.writeInt(this.beepEnabled ? 1 : 0);
        parcel.writeIntArray(mcuVersion);
        parcel.writeInt(this.backlight);
        parcel.writeInt(this.fmLimiter);
        parcel.writeInt(this.amLimiter);
        parcel.writeInt(this.speedAdjustVolumeLevel);
    }

    public static final Parcelable.Creator<SettingsInfo> CREATOR = new Parcelable.Creator<SettingsInfo>() {
        // Reads a byte count, a format code and a byte payload, and decodes the payload as JSON
        // only for format 1; any other format returns an instance with every field at its Java
        // default and leaves the static arrays untouched.
        public SettingsInfo createFromParcel(Parcel parcel) {
            int byteCount = parcel.readInt();
            int format = parcel.readInt();
            // A count that is negative or larger than the remaining data ends the read at once;
            // for example, a count of 500 with 200 bytes left returns an empty instance and leaves
            // the payload unread.
            if (byteCount < 0 || byteCount > parcel.dataAvail()) {
                return new SettingsInfo();
            }

            byte[] payload = new byte[byteCount];
            // Parcel.readByteArray reads its own length prefix, which has to match byteCount for the
            // bytes to be filled.
            parcel.readByteArray(payload);
            SettingsInfo settingsInfo = new SettingsInfo();

            if (format == 1) {
                try {
                    // The bytes become text with the default charset; a payload that is not a JSON
                    // object throws here, and the outer catch returns the still-empty instance.
                    JSONObject jsonObject = new JSONObject(new String(payload));
                    // optInt gives -1 for a missing or non-numeric key, so -1 in these fields
                    // means the payload did not supply the value.
                    settingsInfo.year = jsonObject.optInt("SYS_YEAR", -1);
                    settingsInfo.month = jsonObject.optInt("SYS_MONTH", -1);
                    settingsInfo.day = jsonObject.optInt("SYS_DAY", -1);
                    settingsInfo.hour = jsonObject.optInt("SYS_HOUR", -1);
                    settingsInfo.minute = jsonObject.optInt("SYS_MINUTE", -1);
                    settingsInfo.second = jsonObject.optInt("SYS_SECOND", -1);
                    settingsInfo.systemVol = jsonObject.optInt("SYS_VOL", -1);
                    settingsInfo.eq40 = jsonObject.optInt("EQ40", -1);
                    settingsInfo.eq80 = jsonObject.optInt("EQ80", -1);
                    settingsInfo.eq500 = jsonObject.optInt("EQ500", -1);
                    settingsInfo.eq1k = jsonObject.optInt("EQ1k", -1);
                    settingsInfo.eq5k = jsonObject.optInt("EQ5k", -1);
                    settingsInfo.eq16k = jsonObject.optInt("EQ16k", -1);
                    settingsInfo.audioBass = jsonObject.optInt("bass", -1);
                    settingsInfo.audioTreb = jsonObject.optInt("treb", -1);
                    settingsInfo.audioMid = jsonObject.optInt("SYS_MID", -1);
                    settingsInfo.fade = jsonObject.optInt("audiofade", -1);
                    settingsInfo.balance = jsonObject.optInt("audiobal", -1);
                    settingsInfo.audioMode = jsonObject.optInt("SYS_AUDIOMODE", -1);
                    settingsInfo.brightness = jsonObject.optInt("brightness", -1);
                    settingsInfo.flag = jsonObject.optInt("SYS_FLAG", -1);
                    settingsInfo.btVol = jsonObject.optInt("SYS_BTVOL", -1);
                    settingsInfo.gpsVol = jsonObject.optInt("SYS_GPSVOL", -1);
                    settingsInfo.ttsVol = jsonObject.optInt("SYS_TTSVOL", -1);
                    settingsInfo.flag2 = jsonObject.optInt("SYS_SYSFLAG2", -1);
                    settingsInfo.defaultVol = jsonObject.optInt("defvol", -1);
                    settingsInfo.armSave1 = jsonObject.optInt("SYS_ARMSAVE1", -1);
                    settingsInfo.armSave2 = jsonObject.optInt("SYS_ARMSAVE2", -1);
                    settingsInfo.armSave3 = jsonObject.optInt("SYS_ARMSAVE3", -1);
                    settingsInfo.userBass = jsonObject.optInt("SYS_USER_BASS", -1);
                    settingsInfo.userMid = jsonObject.optInt("SYS_USER_MID", -1);
                    settingsInfo.userTreb = jsonObject.optInt("SYS_USER_TREB", -1);
                    settingsInfo.time24H = jsonObject.optBoolean("SYS_TIME12H", false);
                    // Read and discarded, with no field receiving it; the same holds for TFT2,
                    // setautobrighton, RRS_AUTO_REQ and UNLOCK_STATE.
                    jsonObject.optBoolean("wheelislearning", false);
                    settingsInfo.mute = jsonObject.optBoolean("SYS_MUTE", false);
                    // Beep and TFT1 fall back to true when their keys are missing, while mute
                    // falls back to false.
                    settingsInfo.beepEnabled = jsonObject.optBoolean("SYS_BEEP", true);
                    settingsInfo.tftOn = jsonObject.optBoolean("TFT1", true);
                    jsonObject.optBoolean("TFT2", true);
                    jsonObject.optBoolean("setautobrighton", true);
                    JSONArray mcuVerArray = jsonObject.optJSONArray("mcuver");
                    if (mcuVerArray != null) {
                        // Stops at the shorter of the two arrays, so extra JSON elements are
                        // dropped and later slots keep old values; getInt throws on a non-numeric
                        // element, which jumps to the outer catch and keeps the fields read so
                        // far.
                        for (int i = 0; i < mcuVerArray.length() && i < mcuVersion.length; i++) {
                            mcuVersion[i] = mcuVerArray.getInt(i);
                        }
                    }
                    JSONArray insideArray = jsonObject.optJSONArray("mcuverinside");
                    if (insideArray != null) {
                        // This array has its own catch that returns early, so a bad element here
                        // leaves backlight, language and every later field at 0 or false instead
                        // of their optInt defaults.
                        try {
                            int length = insideArray.length();
                            for (int i2 = 0; i2 < length && i2 < mcuInsideVersion.length; i2++) {
                                mcuInsideVersion[i2] = insideArray.getInt(i2);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return settingsInfo;
                        }
                    }
                    JSONArray m103ver = jsonObject.optJSONArray("mcu103ver");
                    if (m103ver != null) {
                        for (int i2 = 0; i2 < m103ver.length() && i2 < mcu103Version.length; i2++) {
                            mcu103Version[i2] = m103ver.getInt(i2);
                        }
                    }
                    JSONArray wheelstudyflag = jsonObject.optJSONArray("wheelstudyflag");
                    if (wheelstudyflag != null) {
                        // Only three flags are stored per instance, so a longer wheelstudyflag
                        // array is cut after index 2.
                        for (int i2 = 0; i2 < wheelstudyflag.length() && i2 < settingsInfo.wheelStudyFlags.length; i2++) {
                            settingsInfo.wheelStudyFlags[i2] = wheelstudyflag.getInt(i2);
                        }
                    }

                    JSONArray canver = jsonObject.optJSONArray("canver");
                    if (canver != null) {
                        for (int i = 0; i < canver.length() && i < canVersion.length; i++) {
                            canVersion[i] = canver.getInt(i);
                        }
                    }

                    JSONArray vindata = jsonObject.optJSONArray("VIN_DATA");
                    if (vindata != null) {
                        for (int i = 0; i < vindata.length() && i < vinData.length; i++) {
                            vinData[i] = vindata.getInt(i);
                        }
                    }
                    // Both nested catches return early, with the same effect as the mcuverinside
                    // case: the scalar fields read after this point stay at Java defaults.
                    try {
                        JSONArray tuidata = jsonObject.optJSONArray("TUID_DATA");
                        if (tuidata != null) {
                            for (int i = 0; i < tuidata.length() && i < tuidData.length; i++) {
                                tuidData[i] = tuidata.getInt(i);
                            }
                        }
                        try {
                            JSONArray partNumArray = jsonObject.optJSONArray("PART_NUM_DATA");
                            if (partNumArray != null) {
                                for (int i = 0; i < partNumArray.length() && i < partNumData.length; i++) {
                                    partNumData[i] = partNumArray.getInt(i);
                                }
                            }

                            JSONArray productIdArray = jsonObject.optJSONArray("PRODUCT_ID_DATA");
                            if (productIdArray != null) {
                                for (int i = 0; i < productIdArray.length() && i < productIdData.length; i++) {
                                    productIdData[i] = productIdArray.getInt(i);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return settingsInfo;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return settingsInfo;
                    }

                    // These defaults differ from the -1 used above: backlight and vicebacklight
                    // fall back to 5, language to 1, and product and CAN company info to 0.
                    settingsInfo.backlight = jsonObject.optInt("backlight", 5);
                    settingsInfo.viceBacklight = jsonObject.optInt("vicebacklight", 5);
                    settingsInfo.loudEnabled = jsonObject.optBoolean("SYS_LOUD", false);
                    settingsInfo.sysLanguage = jsonObject.optInt("LANG_SEL", 1);
                    settingsInfo.productInfo = jsonObject.optInt("PRODUCT_INFO", 0);
                    settingsInfo.canFactoryVer = jsonObject.optInt("CAN_COMPANY", 0);
                    settingsInfo.tboxVol = jsonObject.optInt("SYS_TBOXVOL", -1);
                    settingsInfo.beepVol = jsonObject.optInt("SYS_BEEPVOL", -1);
                    settingsInfo.fmLimiter = jsonObject.optInt("FM_LIMITER", -1);
                    settingsInfo.amLimiter = jsonObject.optInt("AM_LIMITER", -1);

                    settingsInfo.speedAdjustVolumeLevel = jsonObject.optInt("carspeed_volume", -1);


                    settingsInfo.audio3DEnabled = jsonObject.optBoolean("3D_AUDIO_SW", false);
                    settingsInfo.welcomeState = jsonObject.optInt("WELCOME_REQ", -1);
                    settingsInfo.rrsAutoLevel = jsonObject.optInt("RRS_AUTO_LEVEL", -1);
                    settingsInfo.rrsTurnEnable = jsonObject.optInt("RRS_RTURN_EN", -1);
                    jsonObject.optInt("RRS_AUTO_REQ", -1);
                    jsonObject.optInt("UNLOCK_STATE", -1);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return settingsInfo;
        }

        public SettingsInfo[] newArray(int i) {
            return new SettingsInfo[i];
        }
    };
}
