/*
 * Hands out binders for named system services and keeps at most one tracked connection per name.
 * All connections share one background handler thread, created on the first valid request, and
 * their retry lookups run on it.
 */
package zenvira.service.connector;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.service.connector.callback.ConnectionCallback;

public class ServiceConnector {

    /**
     * Delay in milliseconds between lookup retries, passed to every connection.
     */
    private final int reconnectInterval;
    private Context context;

    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * Tracks connections so that a second request for the same name can release the first.
     */
    Set<Releasable> connections = new HashSet<>();

    public ServiceConnector(Context context) {
        this(context, 2000);
    }

    public ServiceConnector(Context context, int interval) {
        this.context = context;
        // For example, 300 becomes 2000, while 500 and above pass through unchanged.
        if (interval < 500) {
            // 小于500ms时使用默认间隔2000ms
            interval = 2000;
        }
        this.reconnectInterval = interval;
    }

    public IBinder getServiceByName(String serviceName, ConnectionCallback listener) {
        if (TextUtils.isEmpty(serviceName)) {
            Log.w("ServiceConnector", "getServiceByName but serviceName is empty");
            return null;
        }

        Log.i("ServiceConnector", "getServiceByName serviceName = " + serviceName);

        // Created lazily on the first valid request; every later connection reuses this looper.
        if (null == handlerThread) {
            handlerThread = new HandlerThread("zh_service_connector");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        NamedServiceConnection connectionNS = new NamedServiceConnection(listener, serviceName);
        connectionNS.init(this.context, this.reconnectInterval, this.handler);

        Iterator<Releasable> i = connections.iterator();
        while (i.hasNext()) {
            Releasable compat = i.next();

            if (compat instanceof NamedServiceConnection) {
                NamedServiceConnection tmpConn = (NamedServiceConnection) compat;
                if (serviceName.equals(tmpConn.getServiceName())) {
                    tmpConn.release();
                    connections.remove(tmpConn);
                    // Stopping right after remove is required, because continuing to iterate a
                    // HashSet after removing through the set throws
                    // ConcurrentModificationException. Only the first match is released.
                    break;
                }
            }
        }

        connections.add(connectionNS);
        // Returns the binder found now, or null if the service is missing. With a callback, a
        // later find is reported through onConnected.
        return connectionNS.getBinder();
    }
}
