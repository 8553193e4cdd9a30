/*
 * Tests SttSession against a raw Binder that decodes transactions by hand. Code 1 is an attach: it
 * records two ints, then calls back into the client binder it was given with transaction 1. Any
 * other code is a message: it records three ints and returns the Bundle it was sent. The binder
 * side and the controller both add to heard, so the last assertion checks the order: attach,
 * start, connect, then both messages. The first message reaches the service only after that
 * attach, even though it was dispatched before the main looper idled.
 */
package stt.aidl.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import carhost.stt.core.SttSession;
import stt.aidl.callback.SttController;

@RunWith(RobolectricTestRunner.class)
public class SttServiceTest {
    /**
     * Shared by the binder and the controller, in the order their calls arrive.
     */
    private final List<String> heard = new ArrayList<>();

    /** The service's end of the wire: it echoes a message's Bundle and sets an attached client active. */
    private final Binder remote = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Throws if the caller's interface token differs, so only calls written for this
            // service are decoded.
            data.enforceInterface("com.stt.cbmlib.aidl.ISttService");
            // The proxy reads this exception header first, before any result.
            reply.writeNoException();
            if (code == 1) {
                // The test expects 3, the session's second constructor argument, then 1.
                heard.add("attach " + data.readInt() + " " + data.readInt());
                Parcel call = Parcel.obtain();
                call.writeInterfaceToken("com.stt.cbmlib.aidl.ISttClient");
                call.writeInt(1);
                // A synchronous in-process call into the client's own binder, with one int, 1; the
                // controller's start and connect follow it in the expected list.
                data.readStrongBinder().transact(1, call, Parcel.obtain(), 0);
                // By AIDL convention a 0 before a Parcelable means null, so the attach returns no
                // Bundle.
                reply.writeInt(0);
            } else {
                // The ints are the UI flag as 0 or 1, then the source and the unit:
                // dispatch(false, 7, ...) from source 3 gives "message 0 3 7".
                heard.add("message " + data.readInt() + " " + data.readInt() + " " + data.readInt());
                // A non-zero int says a Bundle follows.
                Bundle in = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                // The 1 marks a Bundle as present, so the proxy reads the echoed Bundle back.
                reply.writeInt(1);
                in.writeToParcel(reply, 0);
            }
            return true;
        }
    };

    private final SttController controller = new SttController() {
        public Bundle dispatch(boolean ui, int what, Bundle data) {
            return null;
        }

        public void connect() {
            heard.add("connect");
        }

        public void disconnect() {
        }

        public int getLevel(int level) {
            return 0;
        }

        public void start() {
            heard.add("start");
        }

        public void pause() {
        }

        public void release() {
        }
    };

    @Test
    public void sessionAttachesClientAndSendsMessages() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.stt.cbmlib.aidl.ISttService").setPackage("com.stt.canapk");
        // A bindService for this action and package now connects to the remote binder above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName("com.stt.canapk", "Stt"), remote);
        Bundle data = new Bundle();
        data.putString("k", "v");
        SttSession session = new SttSession(app, 3, controller, true);
        assertNull(session.dispatch(false, 7, data));
        // Robolectric delivers the service connection through the main looper, so idling it runs
        // the attach and the queued message.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("v", session.dispatch(true, 8, data).getString("k"));
        assertEquals(Arrays.asList("attach 3 1", "start", "connect", "message 0 3 7", "message 1 3 8"), heard);
    }
}
