/*
 * Drives MainActivity through Host with each car link in turn (the head unit's MCU, the CAN apk
 * broadcasts and a serial MCU port) and checks three things: a speed frame reaches the menu-1
 * speed text, time and tuner commands are written back, and source switches are announced.
 * Host.starts returns the running activity after the given number of starts and looper time, and
 * Host.run advances the looper so that queued frames get handled. The last test skips the activity
 * and feeds a bare CanbusPanel through the two private helpers, one for CAN apk broadcasts and one
 * for serial bytes.
 */
package com.torbebex.wicardcl;

import static com.torbebex.wicardcl.Host.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

import app.source.Source;
import standin.CanApkStandIn;
import standin.LogicStandIn;
import standin.McuStandIn;
import standin.SerialMcuStandIn;

/** Jobs 21, 22, 23 and 30: the head unit, the CAN apk and the serial MCU as car links, and the voice session. */
@RunWith(RobolectricTestRunner.class)
public class CarLinksJobsTest {
    @Test
    public void headUnitCanDataTimeSyncAndSource() throws Exception {
        Host.starts(Host.HEAD_UNIT, 1, 4000);
        Host.exit();
        // Set after the first start has exited, so the restart below reads the flag and sends the
        // car time.
        Host.prefs().edit().putBoolean("bAutoSynch", true).commit(); // a locked start saves it off
        MainActivity app = Host.start().get();
        Host.run(6000);
        McuStandIn mcu = McuStandIn.install();
        // The shown 103 is the frame's 100 raised by 3 percent; the nine-byte frame that follows
        // must not replace it.
        mcu.canData(new byte[]{0x04, (byte) 0xC2, 9, 0, 0, 0, 0, 0, 100, 0, 0, 0, 0, 0}); // id 0x4C2: speed 100
        mcu.canData(new byte[]{0x04, (byte) 0xC2, 9, 0, 0, 0, 0, 0, 50}); // short frame: dropped
        app.findViewById(R.id.button1).performClick();
        assertEquals("103", text(app, R.id.tv_menu1_speed2));

        List<byte[]> sent = mcu.rawSent();
        // The time frame is the second-to-last raw write and is followed by the final {0xA8, 1},
        // so this order of writes is part of the check.
        byte[] time = sent.get(sent.size() - 2);
        Calendar car = Calendar.getInstance(); // the car's clock runs timeOffset ahead
        car.setTimeInMillis(System.currentTimeMillis() + app.appState.timeOffset);
        // Only the first five bytes are compared: the year is sent as its distance from 1970 and
        // the month is shifted from Calendar's zero-based value, all read from the car's offset
        // clock.
        assertArrayEquals(new byte[]{(byte) 0xA8, 2, (byte) (car.get(Calendar.YEAR) - 1970), (byte) (car.get(Calendar.MONTH) + 1), (byte) car.get(Calendar.DAY_OF_MONTH)},
                java.util.Arrays.copyOf(time, 5));
        assertArrayEquals(new byte[]{(byte) 0xA8, 1}, sent.get(sent.size() - 1));

        LogicStandIn logic = LogicStandIn.install();
        assertEquals("0", logic.getProperty("getSourceId", null)); // the radio
        mcu.pressKey(15, 0); // play alone: kept only 200-1000 ms (clock time) after another key
        // Thread.sleep passes wall-clock time, which the key window is measured in; 500 ms sits
        // inside the 200 to 1000 ms range, so the second press is kept.
        Thread.sleep(500);
        mcu.pressKey(15, 0);
        Host.run(1000);
        assertEquals("4099", logic.getProperty("getSourceId", null));
    }

    @Test
    public void canApkBroadcastsDecodedAndReturnSent() {
        Host.link(Host.CAN_APK);
        CanApkStandIn apk = new CanApkStandIn();
        MainActivity app = Host.starts(Host.CAN_APK, 2, 6000);
        // Right after start the last value returned to the apk is the ordinal of SOURCE_NONE.
        assertEquals(Source.SOURCE_NONE.ordinal(), (int) apk.returned.get(apk.returned.size() - 1));
        app.findViewById(R.id.button1).performClick();
        apk.speed(100, 1500, 50);
        // The Canbusdata extra has no CanbusLen, so the frame is dropped and the speed of 100 from
        // apk.speed still reads 103.
        Host.context().sendBroadcast(new Intent("com.stt.canbus.readdata").putExtra("Canbusdata", new byte[]{(byte) 0xE6, 0, 0, 0, 0x28, 0, 30})); // no length: dropped
        Host.run(500);
        assertEquals("103", text(app, R.id.tv_menu1_speed2));

        apk.radio(999, 1, "STATION", "News at nine");
        app.findViewById(R.id.button3).performClick();
        Host.run(1500);
        assertEquals("999", text(app, R.id.tv_menu3_radio_freq));
        assertEquals("AM", text(app, R.id.btn_menu3_radio_wave));
        assertEquals("STATION", text(app, R.id.tv_menu3_radio_name));
        assertEquals("News at nine", text(app, R.id.tv_menu3_radio_string));
    }

    @Test
    public void serialFramesDecodedAndTunerCommandsWritten() throws Exception {
        // Try-with-resources closes the serial port object, and finally puts the default port path
        // back for other tests.
        try (SerialMcuStandIn mcu = new SerialMcuStandIn()) {
            LauncherDetector.serialPort = mcu.path();
            MainActivity app = Host.starts(Host.SERIAL, 2, 6000);
            assertEquals(2, app.carMode);
            app.findViewById(R.id.button1).performClick();
            mcu.canFrame(1218, 9, 0, 0, 0, 0, 100); // id 0x4C2: speed 100
            mcu.raw(new byte[]{126, 2, 0x23, 9, 0, 127}); // previous, bad checksum: dropped
            mcu.key(8); // next: preset 2, 90.00 MHz
            Thread.sleep(300);
            Host.run(500);
            assertEquals("103", text(app, R.id.tv_menu1_speed2));
            Host.run(500);
            List<byte[]> sent = mcu.sent();
            // The last write is 0xA8 (signed -88) followed by 9000 in two big-endian bytes, 0x23
            // and 0x28.
            assertArrayEquals(new byte[]{-88, 9000 >> 8, 9000 & 0xff}, sent.get(sent.size() - 1));

            mcu.status(1, 9350, 0, 0, "RADIO X", 0);
            app.findViewById(R.id.button3).performClick();
            Thread.sleep(300);
            Host.run(1500);
            assertEquals("93.50", text(app, R.id.tv_menu3_radio_freq));
            assertEquals("RADIO X", text(app, R.id.tv_menu3_radio_name));
        } finally {
            LauncherDetector.serialPort = "/dev/ttyS0";
        }
    }

    @Test
    public void sourceSwitchesAnnouncedToSttService() {
        Host.link(Host.CAN_APK);
        CanApkStandIn apk = new CanApkStandIn();
        MainActivity app = Host.starts(Host.CAN_APK, 2, 6000);
        // A key sent before any voice source leaves attached empty; only the later button clicks
        // produce entries.
        apk.key(13); // next before any voice source: nothing is announced
        Host.run(1000);
        assertTrue(apk.attached.isEmpty());
        app.findViewById(R.id.button3).performClick();
        Host.run(1000);
        app.findViewById(R.id.btn_menu3_radio_nn).performClick();
        Host.run(500);
        app.findViewById(R.id.btn_menu3_aux_cable).performClick();
        Host.run(500);
        app.findViewById(R.id.btn_menu3_aux_off).performClick();
        Host.run(500);
        // The last three announcements follow the click order (radio, aux, off), each as the
        // source ordinal followed by " 1".
        assertEquals(List.of(Source.SOURCE_RADIO.ordinal() + " 1", Source.SOURCE_AUX.ordinal() + " 1", Source.SOURCE_NONE.ordinal() + " 1"),
                apk.attached.subList(apk.attached.size() - 3, apk.attached.size()));
        assertTrue(apk.messages.contains(Source.SOURCE_RADIO.ordinal() + " 1")); // the tuner state of the radio session
    }

    /**
     * Builds a 14-byte 0xE6 frame and calls canReceiver.onReceive directly, so it is decoded at
     * once without running the looper; data may hold at most 8 values, because index 6 + i must
     * stay below 14.
     */
    private static void apk(CanbusPanel panel, int code, int... data) {
        byte[] frame = new byte[14];
        frame[0] = (byte) 0xE6;
        frame[4] = (byte) code;
        for (int i = 0; i < data.length; i++) {
            frame[6 + i] = (byte) data[i];
        }
        panel.canReceiver.onReceive(Host.context(), new Intent("com.stt.canbus.readdata").putExtra("Canbusdata", frame).putExtra("CanbusLen", 14));
    }

    /**
     * Appends each frame's raw bytes to panel.cbuf2 at qindex, moves qindex past them, then
     * returns whatever readKey decodes; cbuf2 must already exist and have room, or arraycopy
     * throws.
     */
    private static int serial(CanbusPanel panel, byte[]... frames) {
        for (byte[] frame : frames) {
            System.arraycopy(frame, 0, panel.cbuf2, panel.qindex, frame.length);
            panel.qindex += frame.length;
        }
        return panel.readKey();
    }

    @Test
    public void frameDecodersFillTheCarState() {
        CanbusPanel panel = new CanbusPanel();
        // CAN apk 0xE6 frames: code at byte 4, data from byte 6
        apk(panel, 0x71, 0, 0, 0, 0, 0x10, 0x27, 0, 0); // odometer, little-endian
        // The data bytes start at index 6, so 0x10 and 0x27 land at bytes 10 and 11; read
        // little-endian that is 0x2710 = 10000.
        assertEquals(10000, panel.readOdometer());
        apk(panel, 0x28, 100, 0xDC, 0x05, 0, 60); // speed, engine count 1500, fuel sample
        assertEquals(100, panel.frameData[40][6]);
        // Engine bytes 0xDC, 0x05 read little-endian give 0x05DC = 1500, and the fuel byte 60 is
        // stored unchanged as calibratedMid.
        assertEquals(1500, panel.speedRaw);
        assertEquals(60, panel.calibratedMid);
        apk(panel, 0x21, 0, 0, 0, 0, 0, 40); // coolant: raw * 2 + 80
        // The & 0xff reads the byte as unsigned, because 40 * 2 + 80 = 160 is above the signed
        // byte range.
        assertEquals(160, panel.frameData[15][1] & 0xff);
        apk(panel, 0x24, 0xC0, 0x01); // front doors open, lights bit
        assertEquals(0x1C, panel.frameData[5][2]);
        assertEquals(0x04, panel.frameData[30][1] & 0x05);
        apk(panel, 0x43, 0, 0, 30, 31, 32, 33); // TPMS faults before ignition: ignored
        assertEquals(0, panel.frameData[36][0]);
        apk(panel, 0x42, 94, 33, 34, 35); // TPMS frame, 94 turns ignition on
        assertEquals("ON", panel.ignitionState);
        apk(panel, 0x43, 0, 0, 30, 4, 32, 33); // faults: 4 and the slot showing 94 clear
        assertArrayEquals(new byte[]{9, 0, 0, 32, 33}, java.util.Arrays.copyOf(panel.frameData[36], 5));
        apk(panel, 0x42, 255);
        assertEquals("OFF", panel.ignitionState);

        // serial frames: 126, length, payload, checksum, 127; 125 escapes 125..127
        panel.buffer = new byte[1024];
        // The panel was built bare, so the serial buffers, the started flag and the link have to
        // be set by hand before serial() and readKey can run.
        panel.cbuf2 = new byte[4096];
        panel.started = true;
        panel.serialLink = new SerialSender();
        byte[] speed = SerialMcuStandIn.frame(0x30, 6, 0x04, 0x47, 0, 0, 0, 0, 0x7E, 0x01); // id 0x447: row 39, 126 escaped
        serial(panel, speed);
        // 0x017E comes from bytes 0x7E and 0x01, so the escaped 126 was restored before the speed
        // was read.
        assertEquals(0x017E, panel.speedRaw);
        byte[] bad = SerialMcuStandIn.frame(0x30, 6, 0x04, 0x47, 0, 0, 0, 0, 0x10, 0x00);
        bad[bad.length - 2]++; // wrong checksum: dropped
        byte[] cut = java.util.Arrays.copyOf(SerialMcuStandIn.frame(0x23, 8), 3); // no end: the next 126 restarts
        // The 19 comes from the only whole valid frame, the final one; the bad-checksum frame and
        // the truncated frame add nothing.
        assertEquals(19, serial(panel, bad, cut, SerialMcuStandIn.frame(0x23, 9)));
        // The speed is still 0x017E, so the bad frame's 0x10 was never applied.
        assertEquals(0x017E, panel.speedRaw);
        serial(panel, SerialMcuStandIn.frame(0x24, 0x21, 0x24, 0x86, 0x05, 40, 'F', 'M', '1', 0, 0, 0, 0, 0, 7));
        // The channel bytes 0x24, 0x86 read big-endian give 0x2486 = 9350; the text and the two
        // pending values come from later positions in the same frame.
        assertEquals(9350, panel.serialLink.channel);
        assertEquals("FM1", panel.serialLink.readed);
        assertTrue(panel.serialLink.flagC && panel.serialLink.flagH && !panel.serialLink.flagD);
        assertTrue(panel.serialLink.flagJ && panel.serialLink.flagL && !panel.serialLink.flagK);
        assertEquals(40, panel.serialLink.pendingQ);
        assertEquals(7, panel.serialLink.pendingR);
    }
}
