/*
 * Sends through RadioProxy, SettingsProxy, CanWriter and CanProxy, then reads the results back
 * from the MCU service that McuStandIn.install puts in place.
 */
package app.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.McuStandIn;

@RunWith(RobolectricTestRunner.class)
public class ProxiesTest {
    @Test
    public void commandsAndQueriesReachMcuService() {
        McuStandIn mcu = McuStandIn.install();
        RadioProxy radio = new RadioProxy();
        assertTrue(radio.setFreq(3, 1710));
        assertEquals(1710, radio.getRadioInfo().getCurrentFreq());
        // The raw freq field holds 1710 with the first argument 3 shifted left 14 bits, so 1710 |
        // 49152 = 50862, while getCurrentFreq returns only the 1710.
        assertEquals(1710 | 3 << 14, radio.getRadioInfo().freq);
        assertEquals(1710, radio.getFreq());
        // A refused setFreq returns false and leaves the stored frequency as it was.
        assertFalse(radio.setFreq(1, 9000));
        assertEquals(1710, radio.getFreq());

        SettingsProxy settings = new SettingsProxy();
        assertTrue(settings.setVol((byte) 12));
        assertEquals(12, settings.getVol());

        assertTrue(new CanWriter().write(new byte[]{0x2e, 1}));
        assertArrayEquals(new byte[]{0x2e, 1}, mcu.raw(6));
        assertTrue(new CanProxy().requestCanInit(2));
        assertEquals(2, mcu.snapshot(5).optInt("REQ_CAN_INIT_INFO"));
    }
}
