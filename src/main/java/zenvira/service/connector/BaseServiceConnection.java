/*
 * Holds the state shared by service connections: the current binder, the client callback, the
 * retry task with its handler and delay, and the died flag. init must run before any retry,
 * because retries are posted only when a handler is set.
 */
package zenvira.service.connector;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import app.service.connector.callback.ConnectionCallback;

abstract class BaseServiceConnection implements Releasable, ServiceConnection, IBinder.DeathRecipient {

    IBinder binder;
    ConnectionCallback connection;
    Runnable reconnectTask;
    Handler handler;
    int retryDelay;
    boolean dead;

    BaseServiceConnection(ConnectionCallback connection) {
        this.connection = connection;
    }

    public void init(Context context, int retryDelay, Handler handler) {
        this.retryDelay = retryDelay;
        this.handler = handler;
    }
}
