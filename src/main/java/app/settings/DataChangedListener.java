/*
 * Server side of a Binder callback. A remote caller transacts code 2 with three ints and an
 * optional trailing payload, and Stub unpacks them and calls onEvent on the local implementation.
 * Implementers extend Stub and hand the instance over as a binder, as RegistManager's
 * ServiceCallback does.
 */
package app.settings;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DataChangedListener extends IInterface {

    void onEvent(int type, int mask, int msg, Parcel p);

    abstract class Stub extends Binder implements DataChangedListener {
        static final int TRANSACTION_onEvent = 2;

        public Stub() {
            attachInterface(this, "android.zenvira.IDataChangedListener");
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("android.zenvira.IDataChangedListener");
                    return true;
                }
                case TRANSACTION_onEvent: {
                    data.enforceInterface("android.zenvira.IDataChangedListener");
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    // The payload is whatever follows the three ints. It is copied into a fresh
                    // Parcel and rewound to 0 so onEvent can read it from the start. It stays null
                    // when nothing follows.
                    Parcel _arg3 = null;
                    if (data.dataAvail() > 0) {
                        _arg3 = Parcel.obtain();
                        _arg3.appendFrom(data, data.dataPosition(), data.dataSize() - data.dataPosition());
                        _arg3.setDataPosition(0);
                    }
                    onEvent(_arg0, _arg1, _arg2, _arg3);
                    return true;
                }
            }

            return super.onTransact(code, data, reply, flags);
        }
    }
}
