package app.service.connector.callback;

import android.os.IBinder;

/**
 * Listener of one ServiceConnector connection: told when the named service's binder is found
 * (reconnect is true once an earlier binder has died) and when that binder dies.
 */
public interface ConnectionCallback {
    void onConnected(IBinder binder, boolean reconnect);

    void onDisconnected();
}
