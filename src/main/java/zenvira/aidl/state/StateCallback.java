/*
 * Receives state-change notifications from another process and dispatches them to onFlagChanged,
 * onVolumeChanged and onNameChanged. A subclass of the stub supplies the three handlers. For each
 * call, onTransact checks the descriptor token, reads the id and the value in the caller's order,
 * calls the handler and writes a no-exception reply.
 */
package zenvira.aidl.state;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface StateCallback extends IInterface {

    void onFlagChanged(int id, boolean flag);

    void onNameChanged(int id, String name);

    void onVolumeChanged(int id, int volume);

    abstract class StateCallbackStub extends Binder implements StateCallback {

        public StateCallbackStub() {
            // Binding the descriptor lets this object be sent as a callback binder and be
            // recognised locally within the same process.
            this.attachInterface(this, "com.zenvira.aidlib.state.StateCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int _code, Parcel _data, Parcel _reply, int _flags) throws RemoteException {
            switch (_code) {
                case INTERFACE_TRANSACTION:
                    _reply.writeString("com.zenvira.aidlib.state.StateCallback");
                    return true;

                case 1:
                    _data.enforceInterface("com.zenvira.aidlib.state.StateCallback");
                    int _id = _data.readInt();
                    // Booleans arrive as ints, and any nonzero value counts as true.
                    boolean _flag = 0 != _data.readInt();
                    this.onFlagChanged(_id, _flag);
                    _reply.writeNoException();
                    return true;

                // Codes do not follow declaration order: 2 is volume and 3 is name, so a sender
                // must use these numbers.
                case 2:
                    _data.enforceInterface("com.zenvira.aidlib.state.StateCallback");
                    int _id_2 = _data.readInt();
                    int _vol = _data.readInt();
                    this.onVolumeChanged(_id_2, _vol);
                    _reply.writeNoException();
                    return true;

                case 3:
                    _data.enforceInterface("com.zenvira.aidlib.state.StateCallback");
                    int _id_3 = _data.readInt();
                    String _name = _data.readString();
                    this.onNameChanged(_id_3, _name);
                    _reply.writeNoException();
                    return true;

                default:
                    return super.onTransact(_code, _data, _reply, _flags);
            }
        }
    }
}
