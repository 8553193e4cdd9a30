package standin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.zenvira.IMcuService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.settings.DataChangedListener;
import app.settings.McuService;

/**
 * Stand-in for the head unit's MCU service "zenvira.mcu" (a host these machines lack), test side
 * only. It keeps what it is sent, in the layout McuClient writes (byte count, format, bytes): JSON
 * merges into a snapshot per type, which queries answer; raw bytes are kept as the last data of
 * their type. A radio "freq" tunes: "getfreq" becomes that frequency without its band bits and the
 * radio listeners hear the new snapshot. pressKey and canData play a key press or a CAN frame to
 * the listeners of their type, through the listener's binder.
 */
public class McuStandIn extends McuService.Stub implements IMcuService {
    private static final int RADIO = 1;
    private static McuStandIn instance;
    private final Map<Integer, JSONObject> snapshots = new HashMap<>();
    private final Map<Integer, byte[]> raw = new HashMap<>();
    private final List<byte[]> rawSent = new ArrayList<>();
    private final Map<Integer, List<DataChangedListener>> listeners = new HashMap<>();

    /**
     * Registers the one stand-in of this process with ServiceManager, as the head unit does.
     */
    public static synchronized McuStandIn install() {
        if (instance == null) {
            instance = new McuStandIn();
        }
        ShadowServiceManager.addBinderService("zenvira.mcu", IMcuService.class, instance);
        return instance;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public synchronized int registerListener(int type, DataChangedListener listener) {
        listeners.computeIfAbsent(type, t -> new ArrayList<>()).add(listener);
        return 1;
    }

    @Override
    public synchronized boolean queryMcuInfo(int type, int mask, Parcel param, Parcel reply) {
        JSONObject snapshot = snapshots.get(type);
        if (snapshot == null) {
            return false;
        }
        write(reply, 1, snapshot.toString().getBytes());
        reply.setDataPosition(0);
        return true;
    }

    @Override
    public synchronized boolean sendMcuData(int type, int mask, Parcel param) {
        param.setDataPosition(0);
        int length = param.readInt();
        int format = param.readInt();
        if (length < 0 || length > param.dataAvail()) {
            return false;
        }
        byte[] bytes = new byte[length];
        param.readByteArray(bytes);
        if (format != 1) {
            raw.put(type, bytes);
            rawSent.add(bytes);
            return true;
        }
        try {
            JSONObject sent = new JSONObject(new String(bytes));
            JSONObject snapshot = snapshots.computeIfAbsent(type, t -> new JSONObject());
            for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
                String key = keys.next();
                snapshot.put(key, sent.get(key));
            }
            if (type == RADIO && sent.has("freq")) {
                snapshot.put("getfreq", sent.getInt("freq") & 0x3fff);
                report(RADIO, 1, snapshot.toString().getBytes());
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /** A key press: type 4, format 0, the key code and its second byte. */
    public void pressKey(int primary, int secondary) {
        report(4, 0, new byte[]{(byte) primary, (byte) secondary});
    }

    /** A CAN frame from the bus: type 5, format 0. */
    public void canData(byte[] frame) {
        report(5, 0, frame);
    }

    public synchronized JSONObject snapshot(int type) {
        return snapshots.get(type);
    }

    public synchronized byte[] raw(int type) {
        return raw.get(type);
    }

    /** Every raw write, in order. */
    public synchronized List<byte[]> rawSent() {
        return new ArrayList<>(rawSent);
    }

    public synchronized int listenerCount(int type) {
        List<DataChangedListener> list = listeners.get(type);
        return list == null ? 0 : list.size();
    }

    private static void write(Parcel p, int format, byte[] bytes) {
        p.writeInt(bytes.length);
        p.writeInt(format);
        p.writeByteArray(bytes);
    }

    private void report(int type, int format, byte[] bytes) {
        List<DataChangedListener> targets;
        synchronized (this) {
            targets = new ArrayList<>(listeners.getOrDefault(type, new ArrayList<>()));
        }
        for (DataChangedListener listener : targets) {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken("android.zenvira.IDataChangedListener");
            data.writeInt(type);
            data.writeInt(format);
            data.writeInt(0);
            write(data, format, bytes);
            try {
                listener.asBinder().transact(2, data, null, IBinder.FLAG_ONEWAY);
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                data.recycle();
            }
        }
    }
}
