package app.settings;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import app.service.connector.callback.ConnectionCallback;
import zenvira.service.connector.ServiceConnector;

/**
 * Process-wide client of the head unit's MCU service "zenvira.mcu", found by name through
 * ServiceConnector. Data goes out, and snapshots come back, in the layout the info classes decode:
 * a byte count, a format (1 JSON, 0 raw bytes), then the bytes. While the service is missing,
 * sends return false, registerListener -1 and reads their default.
 */
public class McuClient implements ConnectionCallback {
    private static McuClient instance;
    private final ServiceConnector connector = new ServiceConnector(null);
    private McuService service;

    public static synchronized McuClient getInstance() {
        if (instance == null) {
            instance = new McuClient();
        }
        return instance;
    }

    // Looked up on first use and again while the service is gone; the connector then retries.
    private McuService service() {
        if (service == null) {
            connector.getServiceByName("zenvira.mcu", this);
        }
        return service;
    }

    @Override
    public void onConnected(IBinder binder, boolean reconnect) {
        service = McuService.Stub.asInterface(binder);
        // A service that was restarted or late knows none of the subscriptions made before.
        RegistManager.getInstance().resubscribeAll();
    }

    @Override
    public void onDisconnected() {
        service = null;
    }

    public int registerListener(int type, DataChangedListener listener) {
        McuService mcu = service();
        try {
            return mcu == null ? -1 : mcu.registerListener(type, listener);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public boolean sendJsonData(int type, byte[] data) {
        return send(type, 1, data);
    }

    public boolean sendRawData(int type, byte[] data) {
        return send(type, 0, data);
    }

    // Its caller (SettingsProxy.setVol) sends JSON.
    public boolean sendData(int type, byte[] data) {
        return sendJsonData(type, data);
    }

    public boolean sendCommand(int type, int mask, int value) {
        Parcel param = Parcel.obtain();
        param.writeInt(value);
        return send(type, mask, param);
    }

    private boolean send(int type, int format, byte[] data) {
        Parcel param = Parcel.obtain();
        param.writeInt(data.length);
        param.writeInt(format);
        param.writeByteArray(data);
        return send(type, format, param);
    }

    private boolean send(int type, int mask, Parcel param) {
        McuService mcu = service();
        try {
            return mcu != null && mcu.sendMcuData(type, mask, param);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        } finally {
            param.recycle();
        }
    }

    /**
     * Fills reply with the service's snapshot of type, read from its start.
     */
    public boolean queryInfo(int type, int mask, Parcel reply) {
        McuService mcu = service();
        try {
            return mcu != null && mcu.queryMcuInfo(type, mask, null, reply);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The JSON snapshot of type, or null when there is none.
     */
    public JSONObject getJson(int type, int mask) {
        Parcel p = Parcel.obtain();
        try {
            byte[] bytes = queryInfo(type, mask, p) ? ParcelUtils.readBytes(p) : null;
            return bytes == null ? null : new JSONObject(new String(bytes));
        } catch (JSONException e) {
            return null;
        } finally {
            p.recycle();
        }
    }

    public int getInt(int type, int mask, String key, int defaultValue) {
        JSONObject json = getJson(type, mask);
        return json == null ? defaultValue : json.optInt(key, defaultValue);
    }
}
