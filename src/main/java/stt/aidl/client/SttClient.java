/*
 * Describes a callback interface whose Binder stub receives calls from another process and turns
 * them into setMode, sendCommand and getStatus. The stub registers itself under a fixed
 * descriptor, so the token checks on both sides match. onTransact reads each argument from the
 * Parcel in the exact order the caller wrote it. Every reply starts with a no-exception header,
 * and a Bundle reply then carries a 1 or 0 marker for present or null.
 */
package stt.aidl.client;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SttClient extends IInterface {

    void setMode(int mode);

    int getStatus(int status);

    Bundle sendCommand(boolean forUI, int command, Bundle val);

    abstract class SttClientStub extends Binder implements SttClient {

        public SttClientStub() {
            // Registering the descriptor lets queryLocalInterface return this object directly when
            // the caller lives in the same process.
            this.attachInterface(this, "com.stt.cbmlib.aidl.ISttClient");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.stt.cbmlib.aidl.ISttClient");
                    return true;

                case 1:
                    data.enforceInterface("com.stt.cbmlib.aidl.ISttClient");
                    int mode = data.readInt();
                    setMode(mode);
                    reply.writeNoException();
                    return true;

                case 2:
                    data.enforceInterface("com.stt.cbmlib.aidl.ISttClient");
                    // The wire order is forUI as an int (nonzero means true), then command, then a
                    // 1/0 marker before the optional Bundle. Reordering these reads breaks every
                    // caller.
                    boolean forUI = data.readInt() != 0;
                    int command = data.readInt();
                    Bundle value = null;
                    if (data.readInt() != 0) {
                        value = Bundle.CREATOR.createFromParcel(data);
                    }
                    Bundle feedback = this.sendCommand(forUI, command, value);
                    reply.writeNoException();
                    if (null != feedback) {
                        reply.writeInt(1);
                        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which marks the
                        // Bundle as a return value.
                        feedback.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;

                case 3:
                    data.enforceInterface("com.stt.cbmlib.aidl.ISttClient");
                    int engine = data.readInt();
                    int status = this.getStatus(engine);
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;

                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
