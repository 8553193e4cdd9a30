/*
 * Runs the unlocked dashboard against several inputs and checks the readings, the call bar and the
 * status icons they drive. The inputs are an ELM327 adapter on a Bluetooth socket, a phone module
 * and a serial MCU on device ports, a system state service, and Android broadcasts. The ELM tests
 * alternate Host.run with elm.serve in drive, so each command the program writes is answered
 * before the next tick; the serial tests pair Thread.sleep with Host.run. Dialog buttons are found
 * by label through tap and click, and icon reads which resource an ImageView's drawable was
 * created from. Port paths changed by a test are put back in finally blocks.
 */
package com.torbebex.wicardcl;

import static com.torbebex.wicardcl.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.BtModuleStandIn;
import standin.Elm327StandIn;
import standin.LogicStandIn;
import standin.McuStandIn;
import standin.SerialMcuStandIn;
import standin.SystemStateStandIn;

/** Jobs 24 (ELM327), 26 (phone), 27 (status icons) and 37 (StatusIconController), and the ELM reply rules. */
@RunWith(RobolectricTestRunner.class)
public class DevicesJobsTest {

    /** The unlocked dashboard, with the location permission granted. */
    static MainActivity unlocked(String link) {
        // Location is granted before starting, so the unlocked start does not stop to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return Host.unlocked(link, 6000);
    }

    /** A head unit's USB icon: shown while a drive is mounted, gone once it is ejected. */
    static void usbIconFollowsDrive(MainActivity app) {
        // The 4000 ms of looper time after each broadcast gives the USB icon time to update.
        Host.context().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/udisk2")));
        Host.run(4000);
        assertEquals(View.VISIBLE, app.findViewById(R.id.iv_not_usb).getVisibility());
        Host.context().sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///storage/udisk2")));
        Host.run(4000);
        assertEquals(View.GONE, app.findViewById(R.id.iv_not_usb).getVisibility());
    }

    /** Runs the looper while the adapter answers what the program wrote. */
    static void drive(MainActivity app, Elm327StandIn elm, long millis) throws Exception {
        // Works in 100 ms steps: the looper runs first, then the adapter answers whatever was
        // written to the socket in that step.
        for (long t = 0; t < millis; t += 100) {
            Host.run(100);
            elm.serve(app.appState.btSocket);
        }
    }

    static void click(View root, String label) {
        // Clicks every matching TextView it finds rather than stopping at the first, so duplicate
        // labels are all pressed.
        if (root instanceof TextView && label.contentEquals(((TextView) root).getText())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                click(((ViewGroup) root).getChildAt(i), label);
            }
        }
    }

    /** Taps the button of that label in the dialogs on screen. */
    static void tap(String label) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs that were shown and later dismissed are skipped.
            if (dialog.isShowing()) {
                click(dialog.getWindow().getDecorView(), label);
            }
        }
    }

    static int icon(MainActivity app, int id) {
        return shadowOf(((ImageView) app.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void elmAdapterPolledCodesClearedAndProtocolPicked() throws Exception {
        // belm turns the ELM link on and iCarModel picks the car model the readings are decoded
        // for.
        Host.prefs().edit().putBoolean("belm", true).putInt("iCarModel", 2).commit();
        Elm327StandIn elm = Elm327StandIn.pair("VLINK"); // not the pref "elm" (OBDII): the list is offered
        elm.speed = 60;
        elm.rpm = 1726;
        elm.coolant = 90;
        elm.intake = 30;
        elm.odometerKm = 54321;
        elm.codes.add("P0133");
        MainActivity app = unlocked(Host.NONE);
        // No adapter is connected until one is picked from the offered list.
        assertFalse(app.appState.btConnected);
        tap("VLINK");
        // 36 s of polling gives every value, the odometer included, time to be read.
        drive(app, elm, 36000);
        assertEquals("61", text(app, R.id.tv_menu1_speed2)); // +3 %
        assertEquals("1726", text(app, R.id.tv_menu1_engspeed));
        assertEquals("12.6", text(app, R.id.tv_menu1_cvt));
        assertEquals("90", text(app, R.id.tv_menu1_engtemp));
        assertEquals("30", text(app, R.id.tv_menu1_lever));
        assertEquals("ON", text(app, R.id.tv_menu1_sw));
        // The odometer is held in metres; the division gives km, with a 1 km delta for the
        // distance driven since the reading.
        assertEquals(54321, app.engine.odometer / 1000, 1); // the car's odometer, then driven on

        app.menuButton2.performClick();
        Host.run(300);
        app.findViewById(R.id.btn_menu2_bcm).performClick(); // OBD tab: codes are read next
        drive(app, elm, 2000);
        assertTrue(text(app, R.id.tv_obd), text(app, R.id.tv_obd).startsWith("P0133"));
        app.findViewById(R.id.btn_obd_clear).performClick();
        drive(app, elm, 7000); // "44" is not a reply it reads: the next poll waits for the timeout
        assertTrue(elm.codes.isEmpty());
        assertTrue(text(app, R.id.tv_obd), text(app, R.id.tv_obd).startsWith("P0000")); // no code stored

        app.menuButton6.performClick();
        Host.run(600);
        app.findViewById(R.id.appico_0).performClick();
        Host.run(600);
        app.findViewById(R.id.btn_menu2_settings_obdprot).performClick();
        // Picking a protocol makes the program send it, and after one drive the adapter records
        // "6".
        tap("ISO 15765-4 CAN (11 bit ID, 500 kbaud)");
        drive(app, elm, 600);
        assertEquals("6", elm.protocol);
        // saveSettings(false) stores the connected adapter's name under "elm", so VLINK replaces
        // the default.
        app.appState.saveSettings(false);
        assertEquals("VLINK", Host.prefs().getString("elm", ""));
    }

    @Test
    public void elmRepliesBrokenSilentOrNoData() throws Exception {
        Host.prefs().edit().putBoolean("belm", true).commit();
        Elm327StandIn elm = Elm327StandIn.pair("OBDII");
        elm.speed = 80;
        elm.rpm = 2000;
        MainActivity app = unlocked(Host.NONE);
        drive(app, elm, 3000);
        assertEquals("82", text(app, R.id.tv_menu1_speed2));

        // a reply cut short: dropped, the value stays and polling goes on
        shadowOf(app.appState.btSocket).getInputStreamFeeder().write("41 0D\r\r>".getBytes());
        int asked = elm.received.size();
        drive(app, elm, 2000);
        assertEquals("82", text(app, R.id.tv_menu1_speed2));
        // More than two new commands in 2 s show that polling went on after the cut reply.
        assertTrue(elm.received.size() > asked + 2);

        // a silent adapter: the pending command is given up after 8 ticks, then polling resumes
        asked = elm.received.size();
        Host.run(6000);
        elm.serve(app.appState.btSocket);
        // With no answers for 6 s, exactly two more commands reach the adapter.
        assertEquals(asked + 2, elm.received.size());
        drive(app, elm, 2000);
        assertTrue(elm.received.size() > asked + 4);

        // engine off: NO DATA three times shows the ignition off, past five the adapter is reset
        elm.engineOn = false;
        drive(app, elm, 5000);
        assertEquals("OFF", text(app, R.id.tv_menu1_sw));
        assertEquals("--", text(app, R.id.tv_menu1_engspeed));
        // ATZ shows that the adapter reset was sent after the run of NO DATA replies.
        assertTrue(elm.received.contains("ATZ"));
    }

    @Test
    public void phoneCallBarShownAnsweredAndRejected() throws Exception {
        try (SerialMcuStandIn mcu = new SerialMcuStandIn(); BtModuleStandIn phone = new BtModuleStandIn()) {
            // Both device paths point at the test ports and are restored in finally.
            LauncherDetector.serialPort = mcu.path();
            LauncherDetector.btPort = phone.path();
            MainActivity app = unlocked(Host.SERIAL);
            View bar = app.findViewById(R.id.ll_incomming_call);
            phone.report("I"); // one letter: not a report
            phone.incomingCall("09121234567");
            // The sleep passes wall-clock time so the port's bytes can arrive before the looper
            // runs.
            Thread.sleep(300);
            Host.run(1000);
            assertEquals(View.VISIBLE, bar.getVisibility());
            assertEquals("09121234567", text(bar, R.id.tv_incomming_call));
            mcu.key(51); // the wheel's call key: answer
            // After the key, the module's status line hides the bar and sets battery 4 and signal
            // 3.
            phone.status(3, 4); // the module's next state line follows the call
            Thread.sleep(300);
            Host.run(1000);
            assertEquals(View.GONE, bar.getVisibility());
            assertEquals(R.drawable.status_battery_4, icon(app, R.id.iv_not_bat));
            assertEquals(R.drawable.status_signal_3, icon(app, R.id.iv_not_signal));

            phone.incomingCall("02188776655");
            Thread.sleep(300);
            Host.run(1000);
            assertEquals("02188776655", text(bar, R.id.tv_incomming_call));
            assertEquals(View.VISIBLE, bar.getVisibility());
            mcu.key(48); // the wheel's hang-up key: reject
            phone.status(3, 4);
            Thread.sleep(300);
            Host.run(1000);
            assertEquals(View.GONE, bar.getVisibility());

            // a line that never ends, 1600 characters in parts the ticks take, then a call
            phone.raw("\r\n");
            // Four parts of 400 characters make 1600 with no line end; each is followed by sleep
            // and looper time.
            for (int i = 0; i < 4; i++) {
                phone.raw("x".repeat(400));
                Thread.sleep(300);
                Host.run(1000);
            }
            phone.incomingCall("09121234567");
            Thread.sleep(300);
            Host.run(1000);
            // The call is still shown, so the long unfinished line did not block the reports that
            // followed.
            assertEquals(View.VISIBLE, bar.getVisibility());
            // with no further line the call bar goes after its 80 ticks
            Host.run(45000);
            assertEquals(View.GONE, bar.getVisibility());
        } finally {
            LauncherDetector.serialPort = "/dev/ttyS0";
            LauncherDetector.btPort = "/dev/goc_serial";
        }
    }

    /** A head unit without the system state service still watches USB drives. */
    @Test
    public void headUnitWithoutStateServiceStillWatchesUsb() {
        // The system state service is never installed, so the USB check runs without it.
        Host.install("com.zenvira.carsetting");
        McuStandIn.install();
        LogicStandIn.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity app = Host.starts(Host.NONE, 3, 6000);
        // Three starts on a head unit give carMode 1.
        assertEquals(1, app.carMode);
        usbIconFollowsDrive(app);
    }

    @Test
    public void statusIconsFollowWifiUsbPowerAndHeadset() {
        MainActivity app = unlocked(Host.NONE);
        View wifi = app.findViewById(R.id.iv_not_wifi);
        assertEquals(View.VISIBLE, wifi.getVisibility());
        assertEquals(R.drawable.wifi, icon(app, R.id.iv_not_wifi));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every registered network callback is told the active network was lost, which switches
        // the icon to wifinc.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(connectivity.getActiveNetwork());
        }
        Host.run(1000);
        assertEquals(R.drawable.wifinc, icon(app, R.id.iv_not_wifi));
        ((WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false); // the user turns Wi-Fi off
        Host.run(4000);
        assertEquals(View.GONE, wifi.getVisibility());
        assertEquals(View.VISIBLE, app.findViewById(R.id.iv_not_usb).getVisibility()); // no USB drive

        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON; // on car power the screen stays on
        assertEquals(keepOn, app.getWindow().getAttributes().flags & keepOn);
        Host.context().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        Host.run(100);
        // Power disconnected clears FLAG_KEEP_SCREEN_ON, and power connected sets it again.
        assertEquals(0, app.getWindow().getAttributes().flags & keepOn);
        Host.context().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Host.run(100);
        assertEquals(keepOn, app.getWindow().getAttributes().flags & keepOn);

        app.menuButton3.performClick();
        Host.run(600);
        ImageView cable = app.findViewById(R.id.ib_menu3_auxcable);
        Host.context().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Host.run(100);
        // A headset plug with state 1 tints the cable icon green, and state 0 tints it black.
        assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_ATOP), cable.getColorFilter());
        Host.context().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Host.run(100);
        assertEquals(new PorterDuffColorFilter(0xff000000, PorterDuff.Mode.SRC_ATOP), cable.getColorFilter());
    }

    @Test
    public void systemStateServiceDrivesHeadUnitIcons() throws Exception {
        SystemStateStandIn service = SystemStateStandIn.install();
        MainActivity app = unlocked(Host.HEAD_UNIT);
        // Exactly one callback is registered with the service, under key 2000.
        assertEquals(List.of(2000), List.copyOf(service.callbacks.keySet()));
        assertEquals(R.drawable.bt_connecting, icon(app, R.id.iv_not_bt)); // no phone yet
        assertEquals(View.GONE, app.findViewById(R.id.iv_not_bat).getVisibility());

        // report(2, 4, 3) shows the connected Bluetooth icon, battery 4 and signal 3.
        service.report(2, 4, 3);
        Host.run(1000);
        assertEquals(R.drawable.bt, icon(app, R.id.iv_not_bt));
        assertEquals(R.drawable.status_battery_4, icon(app, R.id.iv_not_bat));
        assertEquals(R.drawable.status_signal_3, icon(app, R.id.iv_not_signal));
        assertEquals(View.VISIBLE, app.findViewById(R.id.iv_not_signal).getVisibility());
        // report(1, 0, 0) brings back the connecting icon and hides the signal icon.
        service.report(1, 0, 0);
        Host.run(1000);
        assertEquals(R.drawable.bt_connecting, icon(app, R.id.iv_not_bt));
        assertEquals(View.GONE, app.findViewById(R.id.iv_not_signal).getVisibility());

        usbIconFollowsDrive(app);
    }
}
