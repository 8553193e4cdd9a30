/*
 * Keeps a system service, looked up by name in ServiceManager, connected across its absence and
 * death. getBinder does the first lookup; a found binder is reported through onConnected and
 * linked for death notice, while a miss schedules reconnectTask on the shared handler after
 * retryDelay. The task repeats the lookup and reschedules itself on each miss or error, until a
 * binder is found or release sets released. binderDied unlinks and clears the binder, schedules a
 * retry and calls onDisconnected.
 */
package zenvira.service.connector;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Method;

import app.service.connector.callback.ConnectionCallback;

class NamedServiceConnection extends BaseServiceConnection {

    public String serviceName;

    /**
     * This is volatile because release and getBinder set it on the caller's thread while
     * reconnectTask reads it on the handler thread.
     */
    private volatile boolean released;

    NamedServiceConnection(ConnectionCallback connection, final String serviceName) {
        super(connection);
        this.serviceName = serviceName;
        // Without a callback no retry task exists, and getBinder neither notifies anyone nor
        // schedules retries.
        if (null != connection) {
            reconnectTask = new Runnable() {
                @Override
                public void run() {
                    // This locks the same monitor as release, so a task that starts after release
                    // has returned sees released and stops instead of looking the service up
                    // again.
                    synchronized (NamedServiceConnection.this) {
                        if (released) {
                            return;
                        }
                        try {
                            // ServiceManager is a hidden API, so it is reached through reflection
                            Class c = Class.forName("android.os.ServiceManager");
                            Method get = c.getMethod("getService", String.class);
                            binder = (IBinder) get.invoke(null, NamedServiceConnection.this.serviceName);
                            if (null != binder) {
                                // dead is true only after an earlier death, and it is never
                                // cleared, so every onConnected after the first death reports
                                // true.
                                NamedServiceConnection.this.connection.onConnected(binder, dead);
                                if (null != handler) {
                                    // Drops any retry still queued, so a service that has been
                                    // found is not looked up again.
                                    handler.removeCallbacks(reconnectTask);
                                }
                                try {
                                    binder.linkToDeath(NamedServiceConnection.this, 0);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                    // linkToDeath throws when the binder is already dead, so the
                                    // death path runs at once and schedules a retry.
                                    binderDied();
                                }
                            } else {
                                reconnect();
                            }
                        } catch (Exception e) {
                            Log.e("GetConnector", "lookup failed mServiceName = " + serviceName, e);
                            reconnect();
                        }
                    }
                }
            };
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    @Override
    public synchronized void release() {
        Log.i("GetConnector", "onDestroy mServiceName = " + serviceName);
        released = true;
        if (null != handler && null != reconnectTask) {
            handler.removeCallbacks(reconnectTask);
        }
        if (null != binder) {
            try {
                binder.unlinkToDeath(this, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            binder = null;
        }
    }

    @Override
    public void binderDied() {
        Log.i("GetConnector", "binderDied mServiceName = " + serviceName);
        // Setting this first makes the next onConnected report that the connection is a
        // reconnection.
        dead = true;
        if (null != binder) {
            try {
                binder.unlinkToDeath(this, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            binder = null;
        }
        reconnect();
        if (null != connection) {
            connection.onDisconnected();
        }
    }

    public IBinder getBinder() {
        Log.i("GetConnector", "getIBinder mServiceName = " + serviceName);
        // Clearing released lets a connection that was released earlier start retrying again.
        released = false;
        try {
            Class<?> c = Class.forName("android.os.ServiceManager");
            Method get = c.getMethod("getService", String.class);
            binder = (IBinder) get.invoke(null, serviceName);
            if (null != connection) {
                if (null != binder) {
                    connection.onConnected(binder, dead);
                    try {
                        binder.linkToDeath(this, 0);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        binderDied();
                    }
                } else {
                    reconnect();
                }
            }
        } catch (Exception e) {
        }
        return binder;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void reconnect() {
        Log.i("GetConnector", "reConnect mServiceName = " + serviceName);
        if (null != handler) {
            handler.removeCallbacks(reconnectTask);
            // Removing before posting keeps at most one pending retry. For example, with
            // retryDelay 2000, each miss schedules exactly one lookup 2000 ms later instead of
            // stacking tasks.
            handler.postDelayed(reconnectTask, retryDelay);
        }
    }
}
