package carhost.stt.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

import stt.aidl.callback.SttController;
import stt.aidl.client.SttClient;
import stt.aidl.client.SttService;

/**
 * One session with the STT service of the CAN apk (com.stt.canapk, carMode 3) for one source
 * (an app.source.Source ordinal). It binds the service, attaches its client for that source,
 * forwards dispatch to the service as sendMessage and hands the service's calls on to the
 * SttController. Messages dispatched before the service is connected are sent once it is.
 */
public class SttSession {
    public int source;
    private final Context context;
    private final SttController callback;
    private final int mode;
    private SttService service = null;
    private boolean bound = false;
    private final ArrayList<Object[]> pending = new ArrayList<>();

    private final SttClient.SttClientStub client = new SttClient.SttClientStub() {
        @Override
        public void setMode(int mode) {
            if (mode != 0) {
                callback.start();
            } else {
                callback.pause();
            }
        }

        @Override
        public int getStatus(int status) {
            return callback.getLevel(status);
        }

        @Override
        public Bundle sendCommand(boolean forUI, int command, Bundle val) {
            return callback.dispatch(forUI, command, val);
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = SttService.SttServiceStub.asInterface(binder);
            if (service == null) {
                return;
            }
            try {
                service.attachClient(source, mode, client);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            callback.connect();
            for (Object[] m : pending) {
                dispatch((Boolean) m[0], (Integer) m[1], (Bundle) m[2]);
            }
            pending.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            callback.disconnect();
        }
    };

    /**
     * active attaches the client as the active one (mode 1) for source.
     */
    public SttSession(Context context, int source, SttController callback, boolean active) {
        this.context = context;
        this.source = source;
        this.callback = callback;
        this.mode = active ? 1 : 0;
        Intent intent = new Intent("com.stt.cbmlib.aidl.ISttService");
        intent.setPackage("com.stt.canapk");
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends message unit with its data to the service for this session's source. Returns the
     * service's answer, or null while it is not connected (the message is then queued).
     */
    public Bundle dispatch(boolean ui, int unit, Bundle data) {
        if (service == null) {
            if (bound) {
                pending.add(new Object[]{ui, unit, data});
            }
            return null;
        }
        try {
            return service.sendMessage(ui, source, unit, data);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void close() {
        pending.clear();
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        service = null;
        callback.release();
    }
}
