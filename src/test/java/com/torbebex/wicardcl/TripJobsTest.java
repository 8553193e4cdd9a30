package com.torbebex.wicardcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.SerialMcuStandIn;

/** Jobs 25 (GPS), 29 (trip log) and 31 (back press and long press on button 5), and the trip log records. */
@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {
    static File log() {
        return new File(Environment.getExternalStorageDirectory(), "qsdlogs.qsd");
    }

    /** A GPS fix at 35.7 N 51.4 E with the given speed (m/s) and accuracy (m), one a second. */
    static void fix(float speed, float accuracy) {
        Host.gps(35.7, 51.4, speed, accuracy);
        Host.run(1000);
    }

    static String speed(MainActivity app) {
        return Host.text(app, R.id.tv_menu1_speed2);
    }

    /** The record codes of a 1024-byte trip block, walked by each code's length, up to the closing 0. */
    static List<Integer> codes(byte[] block) {
        List<Integer> codes = new ArrayList<>();
        for (int at = 0; block[at] != 0; ) {
            int code = block[at] & 0xff;
            codes.add(code);
            at += code == 0x01 || code == 0x1A ? 9 : code == 0x1E || code == 0x1F ? 10 : code == 0x02 || code == 0x19 ? 17
                    : code == 0x03 || code == 0x0C || code == 0x0D ? 2 : code == 0x0E ? 13 : code == 0x10 ? 16 : 3;
        }
        return codes;
    }

    static double coordinate(byte[] block, int at) {
        return ByteBuffer.wrap(block, at, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    }

    @Test
    public void gpsGivesSpeedAndOdometer() {
        Host.prefs().edit().putLong("lGPSOdo", 1234500000L).commit(); // 12345 km, as the odometer dialog stores it
        MainActivity app = DevicesJobsTest.unlocked(Host.NONE);
        fix(20, 50); // 50 m: no usable fix
        assertEquals(0.6f, app.engine.speedText.getAlpha(), 0.01);
        assertFalse(speed(app).equals("72"));
        for (int i = 0; i < 4; i++) {
            fix(25, 5);
        }
        assertEquals("90", speed(app));
        assertEquals(1f, app.engine.speedText.getAlpha(), 0.01);

        fix(0, 5); // stopped; the app goes to the background: ignition off saves the odometer
        app.onPause();
        fix(0, 5);
        assertTrue(Host.prefs().getLong("lGPSOdo", 0) > 1234500000L);
    }

    @Test
    public void tripLogRecordsIgnitionEventsAndGps() throws Exception {
        Host.prefs().edit().putBoolean("bsavehis", true).putBoolean("baccchg", true).commit();
        MainActivity app = DevicesJobsTest.unlocked(Host.NONE); // on car power: ACC
        for (int i = 0; i < 3; i++) {
            fix(36, 5); // 129 km/h: ignition on, speed alarm
        }
        fix(10, 5);
        fix(10, 5);
        assertFalse(log().exists());
        Host.context().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED)); // ignition off
        Host.run(1000);
        assertEquals("OFF", Host.text(app, R.id.tv_menu1_sw));
        byte[] block = Files.readAllBytes(log().toPath());
        assertEquals(1024, block.length);
        assertEquals(List.of(0x01, 0x1E, 0x02, 0x1F, 0x1A, 0x19, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D),
                codes(block));
        assertEquals(1, block[9 + 9]); // the event: speed alarm
        assertEquals(51.4, coordinate(block, 19 + 1), 1e-9); // GPS: longitude, latitude
        assertEquals(35.7, coordinate(block, 19 + 9), 1e-9);
    }

    @Test
    public void tripLogRecordRules() throws Exception {
        MainActivity app = DevicesJobsTest.unlocked(Host.NONE);
        AppState trip = app.appState;
        trip.appendRecord((byte) 0x01);
        trip.appendRecord((byte) 0x01); // a new ignition on starts the record again
        assertEquals(9, trip.logLength);
        trip.appendEventRecord((byte) 7);
        trip.appendTripleRecord((byte) 0x04, (byte) 1, (byte) 2);
        assertEquals(22, trip.logLength);
        assertEquals(0x1E, trip.logBuffer[9]);
        assertEquals(7, trip.logBuffer[18]);
        assertEquals(0, trip.logBuffer[22]); // closed by a 0
        for (int i = 0; i < 110; i++) {
            trip.appendEventRecord((byte) 1); // up to the end of the 1024-byte block
        }
        assertEquals(1022, trip.logLength);
        trip.appendGpsRecord((byte) 2, 1, 2); // past the block: dropped
        assertEquals(1022, trip.logLength);

        trip.saveHistory = false;
        trip.saveSettings(true); // history off: nothing is written
        assertFalse(log().exists());
        trip.flushLogFile();
        trip.flushLogFile(); // once written the record is closed: nothing more
        assertEquals(1024, log().length());
        trip.appendEventRecord((byte) 1); // no open record: not added
        assertEquals(0, trip.logLength);

        app.engine.activeMode = 1; // below the trial's level nothing is recorded
        trip.appendRecord((byte) 0x01);
        assertEquals(0, trip.logBuffer[0]);
    }

    @Test
    public void backPressSavesAndExits() {
        MainActivity app = DevicesJobsTest.unlocked(Host.NONE);
        Host.prefs().edit().remove("lastCurrentTime").remove("iTheme").commit();
        app.onBackPressed();
        assertTrue(Host.prefs().contains("lastCurrentTime"));
        assertTrue(Host.prefs().contains("iTheme"));
        Host.run(500); // the exit follows a second later
        assertThrows(Host.Exit.class, () -> Host.run(1000));
    }

    @Test
    public void longPressOnButton5SavesClosesCanAndExits() throws Exception {
        try (SerialMcuStandIn mcu = new SerialMcuStandIn()) {
            LauncherDetector.serialPort = mcu.path();
            MainActivity app = DevicesJobsTest.unlocked(Host.SERIAL);
            Host.prefs().edit().remove("lastCurrentTime").commit();
            app.menuButton5.performLongClick();
            assertTrue(Host.prefs().contains("lastCurrentTime"));
            assertNull(app.engine.canThread);
            assertNull(app.engine.canStream);
            assertThrows(Host.Exit.class, () -> Host.run(1500));
        } finally {
            LauncherDetector.serialPort = "/dev/ttyS0";
        }
    }
}
