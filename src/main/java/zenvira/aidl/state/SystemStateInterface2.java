/*
 * Lets a client register a StateCallback for an id with a remote state service. asInterface
 * returns the service object directly when it lives in this process. Otherwise it wraps the binder
 * in a proxy whose registerCallback writes the token, the id and the callback binder, sends code 1
 * and rethrows remote errors.
 */
package zenvira.aidl.state;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SystemStateInterface2 extends IInterface {

    void registerCallback(int id, StateCallback callback) throws RemoteException;

    abstract class SystemStateInterface2Stub extends Binder implements SystemStateInterface2 {

        public static SystemStateInterface2 asInterface(IBinder b) {
            // A null binder gives null rather than a proxy.
            if (b == null) {
                return null;
            }
            IInterface i = b.queryLocalInterface("com.zenvira.aidlib.state.SystemStateInterface2");
            if (null != i && i instanceof SystemStateInterface2) {
                return (SystemStateInterface2) i;
            }
            return new SystemStateInterface2Proxy(b);
        }

        private static class SystemStateInterface2Proxy implements SystemStateInterface2 {

            private IBinder remote;

            SystemStateInterface2Proxy(IBinder b) {
                this.remote = b;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerCallback(int id, StateCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenvira.aidlib.state.SystemStateInterface2");
                    _data.writeInt(id);
                    // The callback goes as its Binder so the service can invoke it later; a null
                    // callback is sent as a null binder.
                    _data.writeStrongBinder(null != callback ? callback.asBinder() : null);
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both Parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
