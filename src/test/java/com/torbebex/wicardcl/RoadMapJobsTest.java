package com.torbebex.wicardcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import standin.IpCameraStandIn;

/** Jobs 15 (menu 4, road) and 16 (menu 5, map), and the trip log records the history view reads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // recorded pictures are real JPEG
public class RoadMapJobsTest {

    /** The unlocked dashboard on a head unit's screen, with location and camera permissions. */
    static MainActivity unlocked() {
        RuntimeEnvironment.setQualifiers("w1280dp-h720dp-land-mdpi"); // a head unit's screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        return Host.unlocked(Host.NONE, 3500);
    }

    /** One 1024-byte trip record as the trip log writes it: start time, summary and alarms. */
    static byte[] record(long start, int avgSpeed, int topSpeed, int tripMetres, int... alarms) {
        byte[] r = new byte[1024];
        int i = 0;
        r[i++] = 1;
        for (int b = 0; b < 8; b++) r[i++] = (byte) (start >> (8 * b));
        r[i++] = 16;
        r[i++] = (byte) avgSpeed;
        r[i++] = 12; // 1.2 km/h/s average acceleration
        r[i++] = (byte) topSpeed;
        r[i++] = 30;
        r[i++] = 120; // 60 s normal
        r[i++] = 0;
        r[i++] = 60; // 30 s slow
        r[i++] = 0;
        for (int b = 0; b < 3; b++) r[i++] = (byte) (tripMetres >> (8 * b));
        for (int b = 0; b < 4; b++) r[i++] = (byte) ((tripMetres + 5000000) >> (8 * b));
        for (int alarm : alarms) {
            r[i++] = 30;
            for (int b = 0; b < 8; b++) r[i++] = (byte) ((start + 60000) >> (8 * b));
            r[i++] = (byte) alarm;
        }
        return r;
    }

    static String text(MainActivity app, String id) {
        return Host.text(app, Host.id(id));
    }

    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.run(300);
    }

    @Test
    public void roadTripHistoryCameraAndRecords() throws Exception {
        long day1 = new SimpleDateFormat("yyyy/MM/dd HH:mm").parse("2024/03/01 08:00").getTime();
        long day2 = new SimpleDateFormat("yyyy/MM/dd HH:mm").parse("2024/03/02 18:30").getTime();
        File history = new File(Environment.getExternalStorageDirectory(), "qsdlogs.qsd");
        try (FileOutputStream out = new FileOutputStream(history)) {
            out.write(record(day1, 44, 90, 12345, 1, 51));
            out.write(record(day2, 61, 110, 54321));
        }
        Host.prefs().edit().putInt("lastrefLit", 4000).putInt("lastrefOdo", 1000).putInt("refOdo", 1600)
                .putInt("refLit", 452000).putLong("refDate", day1).commit();
        MainActivity app = unlocked();
        app.menuButton4.performClick();
        Host.run(600);
        RoadFragment road = app.navFragment;

        // trip info: drive at 36, 54 and 72 km/h, then stop
        for (float speed : new float[] {10, 15, 20, 20, 15, 10, 0}) {
            Host.gps(35.7, 51.4, speed, 5);
            Host.run(500);
        }
        Host.run(1000);
        assertEquals("72 Km/h", road.speedValueText.getText().toString());
        double average = Double.parseDouble(road.speedText.getText().toString().split(" ")[0]);
        assertTrue(road.speedText.getText().toString(), average > 20 && average < 72);
        road.tripResetButton.performClick();
        Host.run(600);
        assertEquals("0 Km/h", road.speedValueText.getText().toString());
        assertEquals("0.0 Km", road.tripText.getText().toString());

        // detail: this trip's log and the last refuel's consumption
        road.detailTabButton.performClick();
        Host.run(1100);
        assertTrue(text(app, "det_val_0").startsWith(new SimpleDateFormat("yyyy/MM/dd").format(new Date())));
        assertEquals("72 Km/h", text(app, "det_val_17"));
        assertEquals("6.6 Lit/100Km", text(app, "det_val_14"));
        assertEquals("4.5 Lit", text(app, "det_val_13"));

        // history: the newest record first, up steps to the older one, a date tap deletes it
        road.historyTabButton.performClick();
        Host.run(600);
        assertEquals("61 Km/h", text(app, "det_val_15"));
        assertEquals("54.321 Km", text(app, "det_val_22"));
        assertEquals(View.INVISIBLE, road.historyDownButton.getVisibility());
        road.historyUpButton.performClick();
        assertEquals("44 Km/h", text(app, "det_val_15"));
        assertEquals("Speed", text(app, "det_txt_26"));
        assertEquals("FL Tire", text(app, "det_txt_27"));
        assertTrue(road.historyDateText.getText().toString().endsWith("2024/03/01-08:00:00"));
        road.historyUpButton.performClick(); // no older record: stays
        assertEquals("44 Km/h", text(app, "det_val_15"));
        road.historyDateText.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1024, history.length());
        assertEquals("61 Km/h", text(app, "det_val_15"));

        // camera: the head unit's camera listed and previewed; a picture, then a short recording
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        road.cameraTabButton.performClick();
        Host.run(300);
        assertEquals("CAM 0", ((TextView) ((LinearLayout) road.getView().findViewById(R.id.ll_cams)).getChildAt(0)).getText());
        road.textureView.setSurfaceTexture(new SurfaceTexture(0)); // the display's preview surface
        road.captureButton.performClick();
        road.recordToggleButton.performClick(); // a capture leaves recording set: this clears it
        road.recordToggleButton.performClick();
        Host.run(700);
        road.recordToggleButton.performClick();
        File[] taken = new File(Environment.getExternalStorageDirectory(), "qsdrecord").listFiles();
        assertEquals(2, taken.length);

        // an IP camera typed in (127.0.0.1 for the default 192.168.4.1) on the stand-in
        try (IpCameraStandIn camera = new IpCameraStandIn("")) {
            Host.prefs().edit().putInt("camPort", camera.port()).commit();
            road.addCameraButton.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText ip = (EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0);
            assertEquals("192.168.4.1", ip.getText().toString());
            ip.setText("127.0.0.1");
            press(DialogInterface.BUTTON_POSITIVE);
            for (int i = 0; i < 40 && camera.frames() < 2; i++) {
                Thread.sleep(100);
                Host.run(100);
            }
            assertEquals("/9/", camera.paths.get(0));
            assertTrue(camera.frames() >= 2);
            assertNotNull(road.addCameraImageView.getDrawable());
        }

        // records: both files listed; the recording plays frame by frame on taps
        road.recordTabButton.performClick();
        Host.run(300);
        LinearLayout list = (LinearLayout) road.getView().findViewById(R.id.ll_camsrec);
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < 2; i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().endsWith(".mjpg")) list.getChildAt(i).performClick();
        }
        assertTrue(road.playbackReady);
        assertNotNull(road.recordImageView.getDrawable());
        road.recordImageView.performClick();
        assertTrue(road.playbackRunning);
        Host.run(3000);
        assertFalse(road.playbackRunning); // the end of the file stops it
    }

    @Test
    public void mapBySetting() {
        AppsSettingsJobsTest.installApp("org.example.navi", "Navi");
        // saved settings read at the start: built-in map, a web map link and a chosen map app
        Host.prefs().edit().putInt("iDefMap", 0).putString("sMapLink", "http://localhost:8/map")
                .putString("defmap", "org.example.navi").commit();
        MainActivity app = unlocked();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null); // no tiles fetched
        app.menuButton5.performClick();
        Host.run(600);
        MapFragment map = app.appState.mapFragment;
        assertEquals(51.5, map.mapView.getMapCenter().getLatitude(), 1e-3); // no fix: the default place
        Host.gps(35.7, 51.4, 0, 5);
        Host.run(2000);
        assertEquals(35.7, map.position.getLatitude(), 1e-9);
        assertEquals(51.4, map.mapView.getMapCenter().getLongitude(), 1e-3);
        assertTrue(map.mapView.getOverlayManager().size() >= 1);
        assertEquals("" + app.appState.dataLogger.speed, map.speedText.getText().toString());

        pickMap(app, R.id.rg_defmap_1); // the map app is started
        app.menuButton5.performClick();
        Host.run(5000);
        assertEquals("org.example.navi", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        pickMap(app, R.id.rg_defmap_2); // the web map
        app.menuButton5.performClick();
        Host.run(300);
        assertEquals(View.VISIBLE, app.mapView.getVisibility());
        assertEquals("http://localhost:8/map", shadowOf(app.mapView).getLastLoadedUrl());
        assertEquals(2, app.appState.mapLoadState); // offline: from the cache
    }

    /** The map radio group in Settings. */
    private static void pickMap(MainActivity app, int option) {
        AppsSettingsJobsTest.openSettings(app).mapGroup.check(option);
    }

    @Test
    public void tripLogRecordsAsTheHistoryReadsThem() {
        MainActivity app = unlocked();
        app.menuButton4.performClick();
        Host.run(600);
        RoadFragment road = app.navFragment;
        road.clearDetailValues();
        byte[] log = new byte[64];
        int i = 0;
        log[i++] = 4; // front-left tyre: raw pressure 200, 25 C
        log[i++] = (byte) 200;
        log[i++] = 65;
        log[i++] = 12; // 0 = no reading
        log[i++] = 0;
        log[i++] = 13; // 60 C
        log[i++] = 100;
        log[i++] = 3; // 4 x 500 ms
        log[i++] = 4;
        log[i++] = 2; // position: longitude, then latitude, as raw double bits
        for (double v : new double[] {51.4, 35.7}) {
            for (int b = 0; b < 8; b++) log[i++] = (byte) (Double.doubleToLongBits(v) >> (8 * b));
        }
        log[i++] = 31; // an alarm of an unknown code still shows its row, in green
        i += 8;
        log[i++] = 99;
        road.parseFrame(log);
        assertEquals("3.7 bar (53 psi) 25 ˚C", text(app, "det_val_3"));
        assertEquals("-", text(app, "det_val_11"));
        assertEquals("60 ˚C", text(app, "det_val_12"));
        assertEquals("2000 mS", text(app, "det_val_2"));
        assertTrue(((TextView) app.findViewById(R.id.det_val_1)).getText() instanceof android.text.Spanned);
        assertEquals(View.VISIBLE, app.findViewById(R.id.det_26).getVisibility());
        assertEquals(0xff00ff00, ((TextView) app.findViewById(R.id.det_txt_26)).getCurrentTextColor());
        assertEquals(View.GONE, app.findViewById(R.id.det_27).getVisibility());
    }
}
