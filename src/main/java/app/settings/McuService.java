/*
 * Client side of a Binder service that talks to the MCU. asInterface turns an IBinder into a
 * McuService, and Proxy marshals each call as the interface token, ints and an appended caller
 * Parcel, then transacts with code 3, 4 or 5. Results come back in the reply Parcel as an int,
 * where 1 means success for the boolean calls. Each call obtains its own data and reply Parcels
 * and recycles both in finally, so neither outlives the call.
 */
package app.settings;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface McuService extends IInterface {
    int registerListener(int type, DataChangedListener listener) throws RemoteException;

    boolean queryMcuInfo(int type, int mask, Parcel param, Parcel reply) throws RemoteException;

    boolean sendMcuData(int type, int mask, Parcel param) throws RemoteException;

    abstract class Stub extends Binder implements McuService {
        static final int TRANSACTION_queryMcuInfo = 3;
        static final int TRANSACTION_sendMcuData = 4;
        static final int TRANSACTION_registerListener = 5;

        /**
         * Returns null for a null binder. When the binder lives in this process and already
         * implements McuService it is used directly; otherwise calls are wrapped in a Proxy.
         */
        public static McuService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface("android.zenvira.IMcuService");
            if (iface != null && iface instanceof McuService) {
                return (McuService) iface;
            }
            return new Proxy(obj);
        }

        private static class Proxy implements McuService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public boolean sendMcuData(int type, int mask, Parcel info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.zenvira.IMcuService");
                    data.writeInt(type);
                    data.writeInt(mask);
                    // The caller's Parcel bytes are appended raw after type and mask, so the
                    // service reads them as a continuation of the same stream. A null or empty
                    // Parcel adds nothing.
                    if (info != null && info.dataSize() > 0) {
                        data.appendFrom(info, 0, info.dataSize());
                    }
                    remote.transact(TRANSACTION_sendMcuData, data, reply, 0);
                    return reply.readInt() == 1;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int registerListener(int type, DataChangedListener listener)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.zenvira.IMcuService");
                    data.writeInt(type);
                    // Sends the listener's binder so the service can call back into it; a null
                    // listener is sent as a null binder.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_registerListener, data, reply, 0);
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean queryMcuInfo(int type, int mask, Parcel info, Parcel param)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.zenvira.IMcuService");
                    data.writeInt(type);
                    data.writeInt(mask);
                    if (info != null && info.dataSize() > 0) {
                        data.appendFrom(info, 0, info.dataSize());
                    }
                    remote.transact(TRANSACTION_queryMcuInfo, data, reply, 0);
                    // the reply holds the payload followed by a trailing int result flag
                    if (reply != null && reply.dataSize() > 4) {
                        param.appendFrom(reply, 0, reply.dataSize() - 4);
                        param.setDataPosition(0);
                    }
                    reply.setDataPosition(reply.dataSize() - 4);
                    return reply.readInt() == 1;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
