/*
 * Defines a remote speech service interface and the client side that calls it over Binder.
 * asInterface picks the path: a local SttService object found under the descriptor is used as is,
 * and any other IBinder is wrapped in a proxy that turns each method into one transact call. Each
 * proxy method obtains two Parcels, writes the interface token and its arguments, and sends a
 * fixed code. It then rethrows any remote exception through readException, unpacks an optional
 * Bundle reply, and recycles both Parcels in finally. The codes and the write order form the wire
 * contract with the receiving side.
 */
package stt.aidl.client;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SttService extends IInterface {

    void setRange(int start, int range) throws RemoteException;

    Bundle attachClient(int engine, int mode, SttClient client) throws RemoteException;

    Bundle attachClientByName(String engine, int mode, SttClient client) throws RemoteException;

    Bundle sendMessage(boolean forUI, int engine, int message, Bundle data) throws RemoteException;

    Bundle sendRequest(boolean forUI, String engine, int request, Bundle data) throws RemoteException;

    void setProperty(String key, int value) throws RemoteException;

    abstract class SttServiceStub extends Binder implements SttService {

        /**
         * A null binder gives null, so callers must check the result before use.
         */
        public static SttService asInterface(IBinder b) {
            if (b == null) {
                return null;
            }

            IInterface i = b.queryLocalInterface("com.stt.cbmlib.aidl.ISttService");
            // A local hit means the service runs in this process, so calls skip parceling
            // entirely. The instanceof check rejects a different interface registered under the
            // same descriptor.
            if (i != null && i instanceof SttService) {
                return (SttService) i;
            } else {
                return new SttServiceProxy(b);
            }
        }

        private static class SttServiceProxy implements SttService {

            /**
             * This is the proxy's only state: every method transacts on this binder, and asBinder
             * hands it back so the proxy can itself be passed across processes.
             */
            private IBinder remote;

            SttServiceProxy(IBinder b) {
                this.remote = b;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void setRange(int start, int range) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.stt.cbmlib.aidl.ISttService");
                    data.writeInt(start);
                    data.writeInt(range);
                    // Codes are attachClient 1, setRange 2, sendMessage 3, attachClientByName 4,
                    // setProperty 5 and sendRequest 6, which is not the declaration order. Flag 0
                    // makes the call synchronous, so this thread blocks until the reply arrives.
                    this.remote.transact(2, data, reply, 0);
                    // This must come before any reply read: it consumes the exception header and
                    // rethrows a remote failure here, while the finally block still recycles both
                    // Parcels.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle attachClient(int engine, int mode, SttClient client) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.stt.cbmlib.aidl.ISttService");
                    data.writeInt(engine);
                    data.writeInt(mode);
                    // A null client is written as a null binder rather than skipped, which keeps
                    // the field count fixed. A non-null client is sent as its Binder so the
                    // service can call back into it.
                    data.writeStrongBinder(null != client ? client.asBinder() : null);
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    Bundle dataInner = null;
                    // The reply carries a 1/0 marker before the Bundle. A 0 means the service
                    // returned null, and this method then returns null.
                    if (reply.readInt() != 0) {
                        dataInner = Bundle.CREATOR.createFromParcel(reply);
                    }
                    return dataInner;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle attachClientByName(String engine, int mode, SttClient client) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.stt.cbmlib.aidl.ISttService");
                    // Same layout as attachClient, except that the engine is sent as a String and
                    // the code is 4.
                    data.writeString(engine);
                    data.writeInt(mode);
                    data.writeStrongBinder(null != client ? client.asBinder() : null);
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                    Bundle dataInner = null;
                    if (reply.readInt() != 0) {
                        dataInner = Bundle.CREATOR.createFromParcel(reply);
                    }
                    return dataInner;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle sendRequest(boolean forUI, String engine, int request, Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.stt.cbmlib.aidl.ISttService");
                    // The boolean travels as an int: 1 for true, 0 for false.
                    _data.writeInt(forUI ? 1 : 0);
                    _data.writeString(engine);
                    _data.writeInt(request);
                    // An optional Bundle is written as a 1 marker followed by its contents, or as
                    // a lone 0 for null, so the two cases stay distinguishable.
                    if (null != data) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.remote.transact(6, _data, _reply, 0);
                    _reply.readException();
                    Bundle dataInner = null;
                    if (_reply.readInt() != 0) {
                        dataInner = Bundle.CREATOR.createFromParcel(_reply);
                    }
                    return dataInner;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Bundle sendMessage(boolean forUI, int engine, int message, Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.stt.cbmlib.aidl.ISttService");
                    // Same layout as sendRequest, but with an int engine and code 3.
                    _data.writeInt(forUI ? 1 : 0);
                    _data.writeInt(engine);
                    _data.writeInt(message);
                    if (null != data) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    Bundle dataInner = null;
                    if (_reply.readInt() != 0) {
                        dataInner = Bundle.CREATOR.createFromParcel(_reply);
                    }
                    return dataInner;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setProperty(String key, int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.stt.cbmlib.aidl.ISttService");
                    _data.writeString(key);
                    _data.writeInt(value);
                    this.remote.transact(5, _data, _reply, 0);
                    // There is no reply payload, so readException alone reports whether the remote
                    // call failed.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
