/*
 * Tests how RegistManager delivers MCU service events to its listeners, decoded from the layout
 * McuClient also writes: a byte count, a format, then the bytes. The manager is the process-wide
 * instance. Each test object installs a new McuStandIn in a field initialiser, before it fetches
 * the manager.
 */
package app.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.McuStandIn;

@RunWith(RobolectricTestRunner.class)
public class RegistManagerTest {
    private final McuStandIn mcu = McuStandIn.install();
    private final RegistManager manager = RegistManager.getInstance();

    @Test
    public void mcuKeysAndCanFramesReachListenersDecoded() {
        List<McuKeyInfo> keys = new ArrayList<>();
        List<byte[]> frames = new ArrayList<>();
        manager.addMcuKeyInfoChangedListener(keys::add);
        manager.addCanInfoChangedListener(frames::add);
        mcu.pressKey(0x85, 1);
        mcu.canData(new byte[]{0x11, (byte) 0xff});
        assertEquals(0x85, keys.get(0).primary);
        assertEquals(1, keys.get(0).secondary);
        assertArrayEquals(new byte[]{0x11, (byte) 0xff}, frames.get(0));
    }

    @Test
    public void firstListenerSubscribesOnceAndDuplicateIsNotAdded() {
        List<byte[]> frames = new ArrayList<>();
        RegistManager.CanDataListener listener = frames::add;
        assertTrue(manager.addCanInfoChangedListener(listener));
        // Adding the same listener again still returns true. It is not held twice, though, because
        // only one frame reaches it.
        assertTrue(manager.addCanInfoChangedListener(listener));
        assertTrue(manager.addCanInfoChangedListener(frame -> { }));
        // A null listener is refused with false.
        assertFalse(manager.addCanInfoChangedListener(null));
        mcu.canData(new byte[]{1});
        // Three adds result in a single subscription for type 5 with the service.
        assertEquals(1, mcu.listenerCount(5));
        assertEquals(1, frames.size());
    }

    @Test
    public void badLengthDecodesToNothing() {
        List<byte[]> frames = new ArrayList<>();
        manager.addCanInfoChangedListener(frames::add);
        // A byte count that disagrees with the 2-byte array, 9 here or -1 below, yields no frame.
        manager.dispatch(5, parcel(9, 0, new byte[]{1, 2}));
        manager.dispatch(5, parcel(-1, 0, new byte[]{1, 2}));
        assertEquals(0, frames.size());
        McuKeyInfo key = McuKeyInfo.CREATOR.createFromParcel(parcel(9, 0, new byte[]{7, 8}));
        // McuKeyInfo and RadioInfo leave their fields at 0 when they get such a parcel.
        assertEquals(0, key.primary + key.secondary);
        RadioInfo radio = RadioInfo.CREATOR.createFromParcel(parcel(-1, 1, "{\"freq\":8750}".getBytes()));
        assertEquals(0, radio.freq);
    }

    private static Parcel parcel(int length, int type, byte[] bytes) {
        Parcel p = Parcel.obtain();
        p.writeInt(length);
        p.writeInt(type);
        p.writeByteArray(bytes);
        // Rewinds so that the decoder reads the count first.
        p.setDataPosition(0);
        return p;
    }
}
