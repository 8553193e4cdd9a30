/*
 * Wraps a CAN init request as the JSON object {"REQ_CAN_INIT_INFO": type} and sends it through
 * McuClient on channel 5, returning false if building the JSON throws.
 */
package app.settings;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CanProxy {
	private static final int CAN = 5;

	public boolean requestCanInit(int type) {
		Log.i("CanProxy", "reqCanInitInfo type = " + type);
		JSONObject data = new JSONObject();
		try {
			data.put("REQ_CAN_INIT_INFO", type);
			return McuClient.getInstance().sendJsonData(CAN, data.toString().getBytes());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
}
