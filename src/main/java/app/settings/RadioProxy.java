/*
 * Sends radio commands to the MCU as one-key JSON objects over McuClient and reads radio state
 * back through it. Setters build the JSON, send it on channel 1 (or channel 4 for the seek
 * commands) and return McuClient's result, or false when building the JSON throws. Getters
 * delegate to McuClient's getInt, getJson or queryInfo with channel 1 and 1 as the second
 * argument.
 */
package app.settings;

import android.os.Parcel;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioProxy {
    private static final String TAG = "RadioProxy";
    private static final int RADIO = 1;
    /**
     * Cached once in the constructor, so every call from this proxy goes through the same
     * McuClient object.
     */
    private McuClient mcu;

    public RadioProxy() {
        mcu = McuClient.getInstance();
    }

    public boolean setPlayState(int state) {
        Log.i("RadioProxy", "setPlayState " + state);
        JSONObject data = new JSONObject();
        try {
            data.put("RADIO_PLAYSTATE", state);
            return mcu.sendJsonData(RADIO, data.toString().getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean setAuxPlayState(int state) {
        JSONObject data = new JSONObject();
        try {
            data.put("AUX_PLAYSTATE", state);
            byte[] bytes = data.toString().getBytes();
            Log.i("RadioProxy", "setAuxPlayState:" + state);
            return mcu.sendJsonData(RADIO, bytes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns nothing, so the send result is not reported to the caller.
     */
    public void setRdsOnOff(boolean state) {
        JSONObject data = new JSONObject();
        try {
            data.put("RDS_ON_OFF", state);
            mcu.sendJsonData(RADIO, data.toString().getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean setScan() {
        Log.i("RadioProxy", "setScan");
        JSONObject data = new JSONObject();
        try {
            // Sends {"scan":0}; stop_scan and the two seek commands follow the same key-with-0
            // form.
            data.put("scan", 0);
            return mcu.sendJsonData(RADIO, data.toString().getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public int getFreq() {
        return mcu.getInt(RADIO, 1, "getfreq", 0);
    }

    public int getScanState() {
        return mcu.getInt(RADIO, 1, "scan", 0);
    }

    public int getStopScan() {
        return mcu.getInt(RADIO, 1, "stop_scan", 0);
    }

    public boolean setStopScan() {
        Log.i("RadioProxy", "setStopScan");
        JSONObject data = new JSONObject();
        try {
            data.put("stop_scan", 0);
            return mcu.sendJsonData(RADIO, data.toString().getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean setSearchLeft() {
        Log.i("RadioProxy", "setSearchLeft");
        JSONObject data = new JSONObject();
        try {
            data.put("RADIO_SREACH_L", 0);
            // Seek commands go to channel 4 rather than the RADIO channel.
            return mcu.sendJsonData(4, data.toString().getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean setSearchRight() {
        Log.i("RadioProxy", "setSearchRight");
        JSONObject data = new JSONObject();
        try {
            data.put("RADIO_SREACH_R", 0);
            return mcu.sendJsonData(4, data.toString().getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean setFreq(int band, int freq) {
        Log.i("RadioProxy", "setFreq band = " + band + " freq " + freq);
        // Only bands 0 and 3 are accepted; any other band is logged and rejected without sending.
        if (band != 3 && band != 0) {
            Log.w(TAG, " Error band!");
            return false;
        }

        // The low 14 bits carry the frequency and bits 14-15 carry the band. Band 3 with freq 1000
        // gives 1000 | 49152 = 50152. A freq above 16383 is truncated, so 20000 becomes 3616.
        int data = freq & 16383 | band << 14; // 0x3fff
        JSONObject info = new JSONObject();
        try {
            info.put("freq", data);
            byte[] bytes = info.toString().getBytes();
            Log.i("RadioProxy", "2 setFraq band = " + band + " freq = " + freq);
            return mcu.sendJsonData(RADIO, bytes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public JSONObject getRadioJson() {
        return mcu.getJson(RADIO, 1);
    }

    /**
     * Fills a fresh Parcel through queryInfo and decodes it with RadioInfo's creator. The Parcel
     * is recycled only after decoding, since the creator reads from it.
     */
    public RadioInfo getRadioInfo() {
        Parcel p = Parcel.obtain();
        mcu.queryInfo(RADIO, 1, p);
        RadioInfo info = RadioInfo.CREATOR.createFromParcel(p);
        p.recycle();
        return info;
    }
}
