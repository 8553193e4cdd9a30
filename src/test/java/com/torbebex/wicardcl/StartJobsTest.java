/*
 * Checks the app's start path under Robolectric: the main layout and car mode that each iMainType
 * and link produce, the first-run terms screen and install code, and the trial countdown and lock.
 * It also covers the LicenseUtil arithmetic beneath them. Tests set preferences and the link
 * through Host, start the activity, run Host, and read views, toasts, preferences and LicenseUtil
 * state. ShopJobTest also uses startExpired to reach a locked app. LauncherDetector.serialPort is
 * static, so the layout test points it at a temp file and puts "/dev/ttyS0" back in finally.
 */
package com.torbebex.wicardcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** Jobs A.1-A.3: the start, the first run and the trial; the trial arithmetic beneath them. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * WEEK is 168 hours, or 604,800,000 ms, the trial length that the tests check against
     * LicenseUtil.getExpiry.
     */
    static final long HOUR = 3600000L, WEEK = 168 * HOUR;

    /** A start once the week is over: the trial start that the app stored is moved 8 days back. */
    static MainActivity startExpired() {
        Host.unlocked(Host.NONE, 2000);
        Host.exit();
        // Moving tDate back by WEEK plus 24 hours (192 hours) makes the next start fall a day past
        // the 168-hour trial.
        Host.prefs().edit().putLong("tDate", Host.prefs().getLong("tDate", 0) - WEEK - 24 * HOUR).commit();
        MainActivity app = Host.start().get();
        Host.run(2000);
        return app;
    }

    /**
     * Collects the resource entry names of every view that has an id, depth first. Comparing these
     * sets checks which layout was inflated without comparing view instances.
     */
    private static Set<String> ids(View view, Set<String> out) {
        if (view.getId() != View.NO_ID) {
            out.add(view.getResources().getResourceEntryName(view.getId()));
        }
        // The instanceof test in the loop condition stops recursion at views that are not
        // ViewGroups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ids(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void startShowsEachLayoutAndFixesTheCarLink() throws Exception {
        // Indexed by iMainType 0..6: types 0 and 1 share activity_main, and types 2 and 3 share
        // the horizontal layout.
        int[] layouts = {R.layout.activity_main, R.layout.activity_main, R.layout.activity_main_horizontal,
                R.layout.activity_main_horizontal, R.layout.activity_main_bmw, R.layout.activity_main_tesla,
                R.layout.activity_main_bugatti};
        // each link outranks the ones before it: none, CAN apk, serial port, head unit
        String[] links = {Host.NONE, Host.NONE, Host.CAN_APK, Host.CAN_APK, Host.SERIAL, Host.HEAD_UNIT, Host.HEAD_UNIT};
        // The expected carMode for each type follows from the link chosen for it: 0 for none, 3
        // for CAN apk, 2 for serial, 1 for head unit.
        int[] carModes = {0, 0, 3, 3, 2, 1, 1};
        File port = File.createTempFile("ttyS", null); // the serial port, a plain file here
        LauncherDetector.serialPort = port.getPath();
        try {
            for (int type = 0; type <= 6; type++) {
                Host.prefs().edit().putInt("iMainType", type).commit();
                Host.link(links[type]);
                // Resetting per start makes showedToast below see only this start's toasts.
                ShadowToast.reset();
                ActivityController<MainActivity> app = Host.start();
                MainActivity activity = app.get();
                // The first child of the content view is the inflated layout; its id set is
                // compared with a fresh inflation of the expected layout.
                View shown = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
                View expected = LayoutInflater.from(activity).inflate(layouts[type], null);
                assertEquals("layout type " + type, ids(expected, new HashSet<>()), ids(shown, new HashSet<>()));
                assertEquals("layout type " + type, carModes[type], activity.carMode);
                assertEquals(carModes[type], activity.appState.dataLogger.mode);
                Host.run(3500); // btm: 1.5 s, 3 s on a head unit
                // With no car link (carMode 0) the start toast is mcunotsupported, otherwise it is
                // welcome.
                assertTrue(ShadowToast.showedToast(activity.getString(carModes[type] == 0 ? R.string.mcunotsupported : R.string.welcome)));
                // The install code is 40 characters: four 8-digit hex words, three 2-digit markers
                // and a 2-digit mode, since 32 + 6 + 2 = 40.
                assertEquals(40, Host.prefs().getString("sc", "").length());
                app.pause().stop().destroy();
            }
        } finally {
            LauncherDetector.serialPort = "/dev/ttyS0";
        }
    }

    @Test
    public void firstRunShowsTermsStoresTheCodeAndExits() {
        // before bounds from below the time that is embedded in sc.
        long before = System.currentTimeMillis();
        ActivityController<MainActivity> app = Host.start();
        MainActivity activity = app.get();
        Host.run(2000);
        assertEquals(View.GONE, visibility(activity, R.id.con_main));
        assertEquals(View.VISIBLE, visibility(activity, R.id.con_manual));
        TextView manual = activity.findViewById(R.id.con_manual_text);
        assertEquals(activity.getString(R.string.terms), manual.getText().toString());
        // the install code: this start's time, markers, mode, token, carMode 0
        String sc = Host.prefs().getString("sc", "");
        // The pattern fixes the markers 0F, 05 and 0D between the 8-digit groups and ends in 00,
        // which is carMode 0 with no link.
        assertTrue(sc, sc.matches("[0-9A-F]{8}0F[0-9A-F]{8}05[0-9A-F]{8}0D[0-9A-F]{8}00"));
        // The first two groups, skipping the 0F marker, hold the time with its bytes reversed.
        // "08070605"+"04030201" parses to 0x0807060504030201, and reverseBytes turns that into
        // 0x0102030405060708.
        long time = Long.reverseBytes(Long.parseUnsignedLong(sc.substring(0, 8) + sc.substring(10, 18), 16));
        assertTrue(time >= before && time <= System.currentTimeMillis());
        assertEquals(0, Host.prefs().getLong("tDate", 0)); // no trial yet: the app stays locked

        View ok = activity.findViewById(R.id.btn_manual_ok);
        ok.performClick();
        // The first OK asks for READ_EXTERNAL_STORAGE and switches the text to sync2; a second OK
        // exits.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(activity.getString(R.string.sync2), manual.getText().toString());
        assertEquals("41", Host.prefs().getString("revision", ""));
        assertThrows(Host.Exit.class, ok::performClick);
    }

    @Test
    public void trialBeginsCountsDownAndLocksAfterTheWeek() {
        ActivityController<MainActivity> app = Host.start();
        Host.run(2000);
        // The first start shows only the terms; the second start, after this one is destroyed,
        // begins the trial.
        app.pause().stop().destroy();
        ShadowToast.reset();
        long before = System.currentTimeMillis();
        app = Host.start();
        Host.run(2000);
        MainActivity activity = app.get();
        long tDate = Host.prefs().getLong("tDate", 0);
        // tDate is written during the second start, so it lies between before and the current
        // time.
        assertTrue(tDate >= before && tDate <= System.currentTimeMillis());
        assertEquals(tDate + WEEK, LicenseUtil.getExpiry());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.free) + " <168> " + activity.getString(R.string.hours)));
        assertEquals(View.GONE, visibility(activity, R.id.lock_table));
        assertEquals(View.VISIBLE, visibility(activity, R.id.con_main));
        // Mask 0x10F keeps bit 0x100 and the low four bits, so 0x101 passes only with that bit set
        // and the low bits equal to 1.
        assertEquals(0x101, activity.appState.mainMode & 0x10F); // menu-2 tab bit, menu 1 shown
        app.pause().stop().destroy();

        // a later start, 30 hours into the trial
        Host.prefs().edit().putLong("tDate", tDate - 30 * HOUR).commit();
        app = Host.start();
        Host.run(2000);
        activity = app.get();
        // 168 - 30 = 138 hours are left, and this toast shows the number without the angle
        // brackets of the first start.
        assertEquals(activity.getString(R.string.free) + " 138 " + activity.getString(R.string.hours), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(activity, R.id.lock_table));
        // the week runs out while the app runs (its clock moves on): keyTimer locks it
        activity.appState.timeOffset = -138 * HOUR;
        // The clock offset of 138 hours plus the 30 already gone makes 168, the full week; one
        // second of running lets keyTimer act on it.
        Host.run(1000);
        assertEquals(View.VISIBLE, visibility(activity, R.id.lock_table));
        assertEquals(0, LicenseUtil.getState());
        app.pause().stop().destroy();

        // a start past the week stays locked, with no trial toast
        Host.prefs().edit().putLong("tDate", tDate - WEEK - HOUR).commit();
        ShadowToast.reset();
        app = Host.start();
        Host.run(2000);
        activity = app.get();
        assertEquals(View.VISIBLE, visibility(activity, R.id.lock_table));
        assertEquals(0, LicenseUtil.getState());
        assertFalse(activity.appState.dataReady);
        assertEquals(activity.getString(R.string.mcunotsupported), ShadowToast.getTextOfLatestToast());
        // ss stays empty: nothing was bought.
        assertEquals("", Host.prefs().getString("ss", ""));
    }

    @Test
    public void trialArithmeticAndCodeLayout() {
        // t0 is a fixed trial start in epoch milliseconds.
        long t0 = 1_700_000_000_000L;
        assertEquals(0, LicenseUtil.tryActivate(t0 + 1000, t0)); // a start within a second of the trial start
        assertEquals(0, LicenseUtil.tryActivate(t0 - HOUR, t0)); // clock set back before it
        assertEquals(0, LicenseUtil.tryActivate(t0 + WEEK, t0));
        // The trial's end is exclusive: WEEK - 1 ms is still inside it, while WEEK itself fails.
        assertEquals(1, LicenseUtil.tryActivate(t0 + WEEK - 1, t0));
        assertEquals(t0 + WEEK, LicenseUtil.getExpiry());
        // The successful call leaves expiry at t0 + WEEK and state 2.
        assertEquals(2, LicenseUtil.getState());

        // The 64-bit time is split into two byte-reversed halves, followed by two byte-reversed
        // 32-bit words, with the markers 0F, 05 and 0D between them and the mode as two hex
        // digits.
        String code = LicenseUtil.buildKeyString(0x0102030405060708L, 0x11223344, 0x557788AA, 3);
        assertEquals("08070605" + "0F" + "04030201" + "05" + "44332211" + "0D" + "AA887755" + "03", code);
        // The third group, 44332211, is read back as 0x11223344.
        assertEquals(0x11223344, LicenseUtil.parseHexWord(code)); // the mode that restoreState gets back

        // no session of the wrong size or sum passes the check, and a failed check clears the state
        StringBuilder session = new StringBuilder();
        // Builds a session of 100 '0' characters.
        for (int i = 0; i < 100; i++) {
            session.append('0');
        }
        assertEquals(0, LicenseUtil.verifyKey(code, session.toString(), 3));
        assertEquals(0, LicenseUtil.verifyKey(code, "", 3));
        // Both the all-zero session and the empty one fail for mode 3, and the state is 0
        // afterwards even though the earlier tryActivate left it at 2.
        assertEquals(0, LicenseUtil.getState());
    }
}
