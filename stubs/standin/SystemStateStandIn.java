package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the head unit's system state service (intent
 * "com.zenvira.aidlserver.service.SystemStateService2", a host these machines lack), test side
 * only. It is the one service that answers the intent (Robolectric's package manager) and what
 * bindService returns for it (ShadowApplication). Its binder takes SystemStateInterface2's
 * registerCallback (code 1: interface token, id, callback binder). report() keeps the phone's
 * Bluetooth, battery and signal states in the head unit's Settings.System keys and tells every
 * registered StateCallback through its binder (code 2, onVolumeChanged: id 2001 and the
 * Bluetooth state).
 */
public class SystemStateStandIn extends Binder {
    public static final String ACTION = "com.zenvira.aidlserver.service.SystemStateService2";
    public final Map<Integer, IBinder> callbacks = new LinkedHashMap<>();
    private static SystemStateStandIn instance;

    /** Registers the one stand-in of this process for the intent, as the head unit does. */
    public static synchronized SystemStateStandIn install() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName("com.zenvira.aidlserver", ACTION);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(ACTION));
        if (instance == null) {
            instance = new SystemStateStandIn();
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION).setComponent(name), name, instance);
        return instance;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface("com.zenvira.aidlib.state.SystemStateInterface2");
        int id = data.readInt();
        callbacks.put(id, data.readStrongBinder());
        reply.writeNoException();
        return true;
    }

    /** Bluetooth 0-1 not connected, 2 connected; battery and signal 0-5. */
    public void report(int bluetooth, int battery, int signal) throws RemoteException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.System.putInt(resolver, "key_bluetooth_state", bluetooth);
        Settings.System.putInt(resolver, "key_battery_state", battery);
        Settings.System.putInt(resolver, "key_signal_state", signal);
        for (IBinder callback : callbacks.values()) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.zenvira.aidlib.state.StateCallback");
                data.writeInt(2001);
                data.writeInt(bluetooth);
                callback.transact(2, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
