package standin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.logic.common.aidl.ILogicInterface;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.logic.aidl.LogicCallback;
import app.logic.aidl.LogicInterface;

/**
 * Stand-in for the head unit's logic service "_logic_service" (a host these machines lack), test
 * side only. setProperty("setX", v) keeps v as X and getProperty("getX") answers it; there is no
 * source (4096) and no focus (0) at first. A new source id is told to the source callbacks
 * (type 2) as onSourceChanged(new, old). event plays a state (type 1) or key (type 3) event to the
 * callbacks of its type, through the callback's binder.
 */
public class LogicStandIn extends LogicInterface.Stub implements ILogicInterface {
    private static LogicStandIn instance;
    private final Map<String, String> properties = new HashMap<>();
    private final Map<Integer, List<LogicCallback>> callbacks = new HashMap<>();

    private LogicStandIn() {
        properties.put("SourceId", "4096");
        properties.put("FocusState", "0");
    }

    /**
     * Registers the one stand-in of this process with ServiceManager, as the head unit does.
     */
    public static synchronized LogicStandIn install() {
        if (instance == null) {
            instance = new LogicStandIn();
        }
        ShadowServiceManager.addBinderService("_logic_service", ILogicInterface.class, instance);
        return instance;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public synchronized String getProperty(String name, String argument) {
        return properties.get(name.substring(3));
    }

    @Override
    public void setProperty(String name, String value, String extraValue) {
        String old;
        synchronized (this) {
            old = properties.put(name.substring(3), value);
        }
        if ("setSourceId".equals(name) && !value.equals(old)) {
            event(2, "onSourceChanged", value, old);
        }
    }

    @Override
    public synchronized void registerCallback(int type, LogicCallback callback) {
        callbacks.computeIfAbsent(type, t -> new ArrayList<>()).add(callback);
    }

    public void event(int type, String event, String value, String extraValue) {
        List<LogicCallback> targets;
        synchronized (this) {
            targets = new ArrayList<>(callbacks.getOrDefault(type, new ArrayList<>()));
        }
        for (LogicCallback callback : targets) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            data.writeInterfaceToken("com.logic.common.aidl.ILogicCallback");
            data.writeString(event);
            data.writeString(value);
            data.writeString(extraValue);
            try {
                callback.asBinder().transact(1, data, reply, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
