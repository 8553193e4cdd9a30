/*
 * Wraps the shared McuClient for the system volume: getVol asks it for SYS_VOL with -1 as
 * fallback, and setVol sends a one-key JSON object as bytes and returns false if building the JSON
 * fails.
 */
package app.settings;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsProxy {
    private McuClient link = McuClient.getInstance();

    public int getVol() {
        return link.getInt(2, 1, "SYS_VOL", -1);
    }

    public boolean setVol(byte vol) {
        Log.i("SettingsProxy", "setVol " + vol);
        JSONObject obj = new JSONObject();
        try {
            obj.put("SYS_VOL", vol);
            return link.sendData(2, obj.toString().getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
