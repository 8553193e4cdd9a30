package com.torbebex.wicardcl;

import static com.torbebex.wicardcl.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.ViewGroup;
import android.widget.Button;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.McuStandIn;

/** Jobs 5 (menu 1), 6 (menu 2) and 28 (alarms), fed by the CAN apk link (carMode 3) or the head unit (pedal, lever, traction, belt). */
@RunWith(RobolectricTestRunner.class)
public class CarStatusJobsTest {
    static final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** The clips play as on the car: every raw resource opens as a half-second sound. */
    @Before
    public void sounds() {
        players.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    static List<Integer> played() {
        List<Integer> ids = new ArrayList<>();
        for (ShadowMediaPlayer p : players) ids.add(p.getSourceResId());
        return ids;
    }

    /**
     * First start: terms; second: the trial begins (a car link shows its setup note); third: the
     * dashboard, with the layout the user picked once unlocked (a locked start saves layout 1).
     */
    static MainActivity dashboard(String link, int layout) {
        Host.starts(link, link.equals(Host.NONE) ? 1 : 2, 4000);
        Host.exit();
        Host.prefs().edit().putInt("iMainType", layout).commit();
        Host.restart();
        Host.run(4000);
        return Host.running.get();
    }

    /** A CAN apk frame of type 0xE6 as its readdata broadcast carries it: code at byte 4, data from byte 6. */
    static void apk(int length, int code, int... data) {
        byte[] frame = new byte[16];
        frame[0] = (byte) 0xE6;
        frame[4] = (byte) code;
        for (int i = 0; i < data.length; i++) frame[6 + i] = (byte) data[i];
        Intent intent = new Intent("com.stt.canbus.readdata");
        intent.putExtra("Canbusdata", frame);
        intent.putExtra("CanbusLen", length);
        Host.context().sendBroadcast(intent);
    }

    /** The car drives: speed byte, 16-bit wheel pulse count, fuel sample, sent every 250 ms for the given time. */
    static void drive(int speed, int pulses, int fuel, long millis, int[]... more) {
        for (long t = 0; t < millis; t += 250) {
            apk(16, 40, speed, pulses & 0xff, pulses >> 8, 0, fuel);
            for (int[] f : more) {
                int[] data = new int[f.length - 1];
                System.arraycopy(f, 1, data, 0, data.length);
                apk(16, f[0], data);
            }
            Host.run(250);
        }
    }

    /** Odometer frame: 1,000,000 (1000 km), little-endian in bytes 10-13. */
    static final int[] ODOMETER = {0x71, 0, 0, 0, 0, 0x40, 0x42, 0x0f, 0};

    @Test
    public void menu1ShowsSpeedRpmFuelGaugesClockAndCoolant() {
        Host.prefs().edit().putBoolean("bHijiriCalendar", true).commit();
        MainActivity a = dashboard(Host.CAN_APK, 6);
        a.findViewById(R.id.button2).performClick();
        a.findViewById(R.id.button1).performClick();
        apk(0, 40, 100, 0x10, 0x27, 0, 128); // a frame without length is dropped
        Host.run(1000);
        assertEquals("0", text(a, R.id.tv_menu1_speed2));

        drive(100, 10000, 128, 3000, new int[]{33, 0, 0, 0, 0, 0, 20}, ODOMETER);
        assertEquals("103", text(a, R.id.tv_menu1_speed2)); // 100 * 1.03
        assertEquals("ON", text(a, R.id.tv_menu1_sw));
        assertEquals("10.0", text(a, R.id.tv_menu1_engspeed)); // pulses / 1000
        assertEquals("29", text(a, R.id.tv_menu1_cvt)); // ratio 10000 / 103
        assertEquals("21", text(a, R.id.tv_menu1_lever)); // fuel 128 of 255 -> 21 of 42 l
        // Layout 6 has three gauges: speed, ratio and pulses / 80.
        assertEquals(103.0, a.appState.avgSpeed.speed, 0);
        assertEquals(29.0, a.appState.avgSpeedCounter.speed, 0);
        assertEquals(125.0, a.appState.topSpeedView.speed, 0);

        drive(0, 0, 128, 60000, new int[]{33, 0, 0, 0, 0, 0, 20}); // the date line refreshes once a minute
        assertEquals("20\u02da", text(a, R.id.tv_temp)); // coolant raw 20 -> 20 degrees
        Date now = new Date();
        assertEquals(new SimpleDateFormat("E").format(now), text(a, R.id.tv_week));
        String[] shamsi = text(a, R.id.tv_date).split("/");
        int year = Integer.parseInt(new SimpleDateFormat("yyyy").format(now));
        assertTrue(text(a, R.id.tv_date), Integer.parseInt(shamsi[0]) == year - 621 || Integer.parseInt(shamsi[0]) == year - 622);
        assertTrue(Integer.parseInt(shamsi[1]) <= 12 && Integer.parseInt(shamsi[2]) <= 31);
        assertTrue(text(a, R.id.tv_time).matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    /** Tyre frame: pressures FL, FR, RL, RR (raw, 1.378 kPa steps over 1 bar), then temperatures (+40). */
    static int[] tyres(int fl, int fr, int rl, int rr) {
        return new int[]{66, fl, fr, rl, rr, 65, 66, 67, 68};
    }

    static AlertDialog longPress(View view) {
        view.performLongClick();
        Host.run(100);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static Button button(View root, String label) {
        if (root instanceof Button && ((Button) root).getText().toString().equals(label)) return (Button) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button b = button(((ViewGroup) root).getChildAt(i), label);
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void menu2ShowsTabsTyresAndSwapsWheelSensors() {
        MainActivity a = dashboard(Host.CAN_APK, 4);
        a.findViewById(R.id.button2).performClick();
        Host.run(500);
        View m2 = a.appState.carModelState.getView();
        assertEquals(View.VISIBLE, m2.findViewById(R.id.con_menu2_alarms).getVisibility());

        m2.findViewById(R.id.btn_menu2_bcm).performClick();
        assertEquals(View.VISIBLE, m2.findViewById(R.id.con_menu2_bcm).getVisibility());
        drive(60, 5000, 128, 2000, ODOMETER, tyres(80, 90, 100, 110));
        assertEquals("2.1 bar\n30.4 psi\n25 \u02daC", text(m2, R.id.tv_menu2_bcm_tpmsfl));
        assertEquals("2.24 bar\n32.4 psi\n26 \u02daC", text(m2, R.id.tv_menu2_bcm_tpmsfr));

        AlertDialog dialog = longPress(m2.findViewById(R.id.tv_menu2_bcm_tpmsfl));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // cancel changes nothing
        Host.run(100);
        assertEquals(0x3210, a.appState.tpmsValue);
        dialog = longPress(m2.findViewById(R.id.tv_menu2_bcm_tpmsfl));
        button(dialog.getWindow().getDecorView(), "Front right").performClick(); // the sensors of FL and FR are swapped
        assertEquals(0x3201, a.appState.tpmsValue);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        drive(60, 5000, 128, 1000, ODOMETER, tyres(80, 90, 100, 110));
        assertTrue(text(m2, R.id.tv_menu2_bcm_tpmsfl).startsWith("2.24 bar"));
        assertTrue(text(m2, R.id.tv_menu2_bcm_tpmsfr).startsWith("2.1 bar"));
        longPress(m2.findViewById(R.id.tv_menu2_bcm_tpmsfr)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertEquals(0x3210, a.appState.tpmsValue);

        m2.findViewById(R.id.btn_menu2_ecu).performClick();
        assertEquals(View.VISIBLE, m2.findViewById(R.id.con_menu2_ecu).getVisibility());
        assertEquals(View.GONE, m2.findViewById(R.id.con_menu2_bcm).getVisibility());
        m2.findViewById(R.id.btn_menu2_services).performClick();
        Host.run(500);
        assertNotNull(m2.findViewById(R.id.btn_menu2_services_add));
        m2.findViewById(R.id.btn_menu2_assistant).performClick();
        Host.run(500);
        assertNotNull(m2.findViewById(R.id.btn_menu2_assistant_0to100));
        assertEquals(null, m2.findViewById(R.id.btn_menu2_services_add)); // the services page is taken down
        assertEquals(0x552, a.appState.mainMode & 0xfff);
    }

    @Test
    public void alarmsLightTheirIconAndButtonAndSpeak() {
        MainActivity a = dashboard(Host.CAN_APK, 4);
        ImageView alarm = a.findViewById(R.id.iv_menu1_alarm);
        // Ignition on: without a fuel level reading the CAN apk car reports low fuel.
        drive(60, 5000, 128, 4000, ODOMETER, tyres(80, 90, 100, 110));
        assertEquals(R.drawable.icon_fuel, shadowOf(alarm.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, alarm.getVisibility());
        assertEquals(R.drawable.btn_side_red, shadowOf(a.findViewById(R.id.button2).getBackground()).getCreatedFromResId());
        assertTrue(played().contains(R.raw.sp_fue_en));

        drive(120, 10000, 128, 4000, ODOMETER, tyres(80, 90, 100, 110)); // 123 km/h
        assertEquals(R.drawable.icon_speed, shadowOf(alarm.getDrawable()).getCreatedFromResId());
        assertTrue(played().contains(R.raw.sp_spe_en));
        a.findViewById(R.id.button2).performClick();
        Host.run(500);
        Menu2Fragment m2 = a.appState.carModelState;
        assertEquals(1.0f, m2.alarmIcon2.getAlpha(), 0);
        assertEquals(1.0f, m2.alarmIcon9.getAlpha(), 0); // low fuel, latched before the page opened
        assertEquals(0xffff0000, m2.alarmsButton.getCurrentTextColor()); // the open alarms tab shows red text

        // Slower again, with the handbrake up (frame 0x24 byte 7 bit 0x20 clear).
        drive(50, 5000, 128, 4000, ODOMETER, tyres(80, 90, 100, 110), new int[]{36, 0, 0, 0});
        assertEquals(0.2f, m2.alarmIcon2.getAlpha(), 0);
        assertEquals(1.0f, m2.alarmIcon3.getAlpha(), 0);
        assertTrue(played().contains(R.raw.sp_hbr_en));

        drive(50, 5000, 128, 4000, ODOMETER, new int[]{36, 0, 0x20, 0}, tyres(60, 90, 100, 110)); // FL low
        assertEquals(0.2f, m2.alarmIcon3.getAlpha(), 0);
        assertEquals(1.0f, m2.alarmIcon10.getAlpha(), 0);
        assertEquals(R.drawable.icon_hotwheel, shadowOf(alarm.getDrawable()).getCreatedFromResId());
        assertTrue(played().contains(R.raw.sp_tpr_en));
    }

    /**
     * Head-unit CAN frames (id, then the bytes of the id's row: age mark 9 first), sent every 250 ms
     * for the given time, with frame 0x3C3 (the engine runs) and 0x412 (tyres 2.1 bar, 25 degrees).
     */
    static void headUnit(long millis, int[]... frames) {
        for (long t = 0; t < millis; t += 250) {
            for (int[] f : frames) {
                byte[] frame = new byte[14];
                for (int i = 0; i < f.length; i++) frame[i] = (byte) f[i];
                McuStandIn.install().canData(frame);
            }
            McuStandIn.install().canData(new byte[]{0x03, (byte) 0xC3, 9, 0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            McuStandIn.install().canData(new byte[]{0x04, 0x12, 9, 80, 80, 80, 80, 65, 65, 65, 65, 0, 0, 0});
            Host.run(250);
        }
    }

    /** Frame 0x4C2: traction flag, gear bits (48 D, 44 N), speed. */
    static int[] gearbox(int gear, int speed, int traction) {
        return new int[]{0x04, 0xC2, 9, traction, gear, 0, 0, 0, speed};
    }

    @Test
    public void headUnitPedalLeverTractionAndBeltAlarms() {
        MainActivity a = dashboard(Host.HEAD_UNIT, 4);
        a.findViewById(R.id.button2).performClick();
        Host.run(500);
        Menu2Fragment m2 = a.appState.carModelState;
        ImageView alarm = a.findViewById(R.id.iv_menu1_alarm);
        ImageView side = a.findViewById(R.id.button2);
        PorterDuffColorFilter red = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        headUnit(4000, gearbox(48, 0, 0)); // stopped in D: foot off the brake
        assertEquals(R.drawable.icon_pedal, shadowOf(alarm.getDrawable()).getCreatedFromResId());
        assertEquals(1.0f, m2.alarmIcon7.getAlpha(), 0);
        assertEquals(red, side.getColorFilter());
        assertTrue(played().contains(R.raw.sp_ped_en));

        headUnit(1000, gearbox(48, 20, 0)); // driving off clears it and the side button
        assertEquals(0.2f, m2.alarmIcon7.getAlpha(), 0);
        assertEquals(View.GONE, alarm.getVisibility());
        assertEquals(new PorterDuffColorFilter(0xffaaaaaa, PorterDuff.Mode.SRC_ATOP), side.getColorFilter());

        headUnit(4000, gearbox(44, 20, 0)); // rolling in N
        assertEquals(R.drawable.icon_lever, shadowOf(alarm.getDrawable()).getCreatedFromResId());
        assertEquals(1.0f, m2.alarmIcon8.getAlpha(), 0);
        assertEquals(red, side.getColorFilter());
        assertTrue(played().contains(R.raw.sp_lev_en));

        headUnit(13000, gearbox(48, 20, 1)); // wheels slip for 10 s; its clip ends
        assertEquals(0.2f, m2.alarmIcon8.getAlpha(), 0);
        assertEquals(1.0f, m2.alarmIcon11.getAlpha(), 0);
        assertEquals(R.drawable.icon_tra, shadowOf(alarm.getDrawable()).getCreatedFromResId());
        assertTrue(played().contains(R.raw.sp_cre_en));

        headUnit(4000, gearbox(48, 40, 0), new int[]{0x02, 0x34, 9, 0, 31, 0, 0, 0x10}); // doors shut, belt open, over 30 km/h
        assertEquals(0.2f, m2.alarmIcon11.getAlpha(), 0);
        assertEquals(1.0f, m2.alarmIcon4.getAlpha(), 0);
        assertEquals(R.drawable.icon_belt, shadowOf(alarm.getDrawable()).getCreatedFromResId());
        assertTrue(played().contains(R.raw.sp_stb_en));
    }
}
