/*
 * Defines the one-method binder callback through which the logic service reports events as three
 * strings, and a Stub base class that receives it. The Stub attaches itself under the interface
 * descriptor, and onTransact unpacks transaction 1 into onEventChanged.
 */
package app.logic.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LogicCallback extends IInterface {
   void onEventChanged(String event, String value, String extraValue);

   public abstract static class Stub extends Binder implements LogicCallback {
      public Stub() {
         this.attachInterface(this, "com.logic.common.aidl.ILogicCallback");
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      @Override
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         switch (code) {
            case 1:
               data.enforceInterface("com.logic.common.aidl.ILogicCallback");
               // The three strings are read in order as event, value and extraValue, so the sender
               // must write them in that same order.
               this.onEventChanged(data.readString(), data.readString(), data.readString());
               reply.writeNoException();
               return true;
            case 1598968902:
               reply.writeString("com.logic.common.aidl.ILogicCallback");
               return true;
            default:
               return super.onTransact(code, data, reply, flags);
         }
      }
   }
}
