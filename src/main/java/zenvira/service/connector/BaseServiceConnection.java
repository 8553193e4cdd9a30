package zenvira.service.connector;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import platform.service.connector.listener.ServiceListener;

/**
 * State for one connection. init keeps only the retry delay and the handler, not the context.
 */
abstract class BaseServiceConnection implements Releasable, ServiceConnection, IBinder.DeathRecipient {

    IBinder binder;
    ServiceListener connection;
    Runnable reconnectTask;
    Handler handler;
    int retryDelay;
    boolean dead;

    BaseServiceConnection(ServiceListener connection) {
        this.connection = connection;
    }

    public void init(Context context, int retryDelay, Handler handler) {
        this.retryDelay = retryDelay;
        this.handler = handler;
    }
}
