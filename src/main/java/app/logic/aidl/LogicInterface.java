/*
 * Declares the logic service's binder API, property reads and writes plus callback registration,
 * and the Stub.asInterface that wraps a binder for the client. When the binder lives in another
 * process, calls go through Proxy, which writes the descriptor token and the arguments into a
 * Parcel, sends them with a fixed transaction code, and reads back any remote exception before
 * returning.
 */
package app.logic.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LogicInterface extends IInterface {
   String getProperty(String name, String argument) throws RemoteException;

   void registerCallback(int type, LogicCallback callback) throws RemoteException;

   void setProperty(String name, String value, String extraValue) throws RemoteException;

   public abstract static class Stub extends Binder implements LogicInterface {
      public static LogicInterface asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("com.logic.common.aidl.ILogicInterface");
            // queryLocalInterface returns the object itself when the binder is in this process, so
            // no Parcel is used; otherwise a Proxy marshals each call.
            return (LogicInterface)(localInterface != null && localInterface instanceof LogicInterface?(LogicInterface)localInterface:new Stub.Proxy(binder));
         }
      }

      private static class Proxy implements LogicInterface {
         private IBinder remote;

         Proxy(IBinder remote) {
            this.remote = remote;
         }

         @Override
         public IBinder asBinder() {
            return this.remote;
         }

         @Override
         public String getProperty(String name, String argument) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String result;
            try {
               data.writeInterfaceToken("com.logic.common.aidl.ILogicInterface");
               data.writeString(name);
               data.writeString(argument);
               // Code 4 with flags 0 is a blocking call that waits for the service's reply.
               this.remote.transact(4, data, reply, 0);
               // Rethrows any exception the service wrote into the reply, before the result string
               // is read.
               reply.readException();
               result = reply.readString();
            } finally {
               // Both parcels go back to the pool in finally, even when transact or readException
               // throws.
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         @Override
         public void registerCallback(int type, LogicCallback callback) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.logic.common.aidl.ILogicInterface");
               data.writeInt(type);
               // A null callback is sent as a null binder instead of failing on the client side.
               data.writeStrongBinder(callback != null ? callback.asBinder() : null);
               this.remote.transact(1, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         @Override
         public void setProperty(String name, String value, String extraValue) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.logic.common.aidl.ILogicInterface");
               data.writeString(name);
               data.writeString(value);
               data.writeString(extraValue);
               // Code 3 carries the three strings in name, value, extraValue order, matching the
               // order the service reads them.
               this.remote.transact(3, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }
      }
   }
}
