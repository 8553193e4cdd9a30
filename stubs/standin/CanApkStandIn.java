package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stt.aidl.client.SttClient;
import stt.aidl.client.SttService;

/**
 * Stand-in for the CAN apk com.stt.canapk (carMode 3; an app these machines lack), test side
 * only. It broadcasts the car state it is given as the apk does: CAN frames on
 * com.stt.canbus.readdata (type 0xE6: the frame code at byte 4, its data from byte 6), keys on
 * com.stt.SERVICE_TO_CLIENT and the tuner on
 * com.stt.radio.action. It hears the program's com.stt.action.APK_RETURN, and serves the STT
 * service (com.stt.cbmlib.aidl.ISttService) that SttSession binds: it keeps the source each
 * client attaches for and the messages sent, and makes an active client's mode 1.
 */
public class CanApkStandIn extends SttService.SttServiceStub {
    private final Application app = RuntimeEnvironment.getApplication();
    /** "source mode" of each attach, in order. */
    public final List<String> attached = new ArrayList<>();
    /** The messages sent to the service: "source unit". */
    public final List<String> messages = new ArrayList<>();
    /** The sources the program returned with APK_RETURN. */
    public final List<Integer> returned = new ArrayList<>();

    public CanApkStandIn() {
        attachInterface(this, "com.stt.cbmlib.aidl.ISttService");
        Intent intent = new Intent("com.stt.cbmlib.aidl.ISttService").setPackage("com.stt.canapk");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName("com.stt.canapk", "SttService"), this);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                returned.add(intent.getIntExtra("source", -1));
            }
        }, new IntentFilter("com.stt.action.APK_RETURN"));
    }

    /** A 0xE6 frame: code at byte 4, data from byte 6. */
    public void frame(int code, int... data) {
        byte[] frame = new byte[6 + Math.max(data.length, 8)];
        frame[0] = (byte) 0xE6;
        frame[1] = (byte) (frame.length - 2);
        frame[4] = (byte) code;
        for (int i = 0; i < data.length; i++) {
            frame[6 + i] = (byte) data[i];
        }
        canbus(frame);
    }

    public void canbus(byte[] frame) {
        app.sendBroadcast(new Intent("com.stt.canbus.readdata").putExtra("Canbusdata", frame).putExtra("CanbusLen", frame.length));
    }

    /** Speed in km/h (code 0x28, byte 6) with the engine's 16-bit count and the fuel sample. */
    public void speed(int kmh, int count, int fuel) {
        frame(0x28, kmh, count & 0xff, count >> 8, 0, fuel);
    }

    /** Door bits (code 0x24, byte 6: 0x80, 0x40, 0x20, 0x10, 0x08 set for an open door). */
    public void doors(int open) {
        frame(0x24, open, 0, 0, 0);
    }

    /** Tyre pressures (code 0x42, bytes 6-9) and temperatures (bytes 10-13). */
    public void tpms(int... values) {
        frame(0x42, values);
    }

    /** A key of the head unit, as onKey with its id. */
    public void key(int id) {
        app.sendBroadcast(new Intent("com.stt.SERVICE_TO_CLIENT").putExtra("action_fuction", "onKey").putExtra("id", id));
    }

    /** The tuner: frequency with its band in bits 16-23, then the RDS station name and text. */
    public void radio(int frequency, int band, String name, String text) {
        app.sendBroadcast(new Intent("com.stt.radio.action").putExtra("msgtype", 1).putExtra("data", band << 16 | frequency));
        app.sendBroadcast(new Intent("com.stt.radio.action").putExtra("msgtype", 2).putExtra("rsd_name", name));
        app.sendBroadcast(new Intent("com.stt.radio.action").putExtra("msgtype", 8).putExtra("rsd_msg", text));
    }

    @Override
    public android.os.IBinder asBinder() {
        return this;
    }

    @Override
    public void setRange(int start, int range) {
    }

    @Override
    public Bundle attachClient(int source, int mode, SttClient client) throws RemoteException {
        attached.add(source + " " + mode);
        if (client != null) {
            client.setMode(mode);
        }
        return null;
    }

    @Override
    public Bundle attachClientByName(String engine, int mode, SttClient client) throws RemoteException {
        return attachClient(-1, mode, client);
    }

    @Override
    public Bundle sendMessage(boolean forUI, int source, int unit, Bundle data) {
        messages.add(source + " " + unit);
        return data;
    }

    @Override
    public Bundle sendRequest(boolean forUI, String engine, int request, Bundle data) {
        return null;
    }

    @Override
    public void setProperty(String key, int value) {
    }
}
