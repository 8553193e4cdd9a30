/*
 * Drives MainActivity through the apps page and the settings fragment under Robolectric.
 * installApp makes packages appear with launcher activities, app finds a listed tile by its label,
 * and openApps and openSettings navigate there, giving Host.run time before anything is read. The
 * tests then check started intents, toasts, stored preferences and the raw frames sent to the MCU
 * service. A save that ends the app surfaces as Host.Exit, so those steps are wrapped in
 * assertThrows.
 */
package com.torbebex.wicardcl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import standin.McuStandIn;
import standin.WallpaperStandIn;



/** Jobs 17 (apps page) and 18 (settings). */
@RunWith(RobolectricTestRunner.class)
public class AppsSettingsJobsTest {

    /** An app with a launcher activity, as the package manager lists it. */
    static void installApp(String pkg, String label) {
        // The package alone is not enough: it also needs an activity pkg.Main with a MAIN/LAUNCHER
        // filter, so that launcher queries list it.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(Host.context().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(Host.context().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            shadowOf(Host.context().getPackageManager()).addIntentFilterForActivity(main, filter);
        } catch (Exception e) {
            // Turns any exception from adding the filter into an Error, which fails the test
            // without a throws clause.
            throw new AssertionError(e);
        }
    }

    static View app(MainActivity app, String label) {
        // Scans slots 1 to 71 and uses only visible names. It returns the icon with the same
        // index. Slot 0 is not scanned; openSettings clicks appico_0 for settings.
        for (int i = 1; i < 72; i++) {
            TextView name = app.findViewById(Host.id("appname_" + i));
            if (name.getVisibility() == View.VISIBLE && label.equals(name.getText().toString())) {
                return app.findViewById(Host.id("appico_" + i));
            }
        }
        throw new AssertionError(label + " not listed");
    }

    static void openApps(MainActivity app) {
        // Menu button 6 opens the apps page, and Host.run(600) gives it time before it is read.
        app.menuButton6.performClick();
        Host.run(600);
    }

    /** Settings: the Apps page, then the own icon. */
    static SettingsFragment openSettings(MainActivity app) {
        openApps(app);
        app.findViewById(R.id.appico_0).performClick();
        Host.run(1500);
        return app.settingsFragment;
    }

    @Test
    public void appsLaunchUninstallMapAppShortcutAndSettings() {
        // Both apps are installed before the activity is built.
        installApp("org.example.navi", "Navi");
        installApp("org.example.music", "Music");
        MainActivity app = RoadMapJobsTest.unlocked();
        openApps(app);
        AppsFragment apps = app.appsMenuFragment;

        app(app, "Navi").performClick();
        assertEquals("org.example.navi", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // long-press menu: uninstall needs a hold; a tap only says so
        app(app, "Music").performLongClick();
        assertEquals(View.VISIBLE, apps.optionMenu.getVisibility());
        // A plain tap on uninstall only shows the holdconfirm toast. The long press that follows
        // starts ACTION_DELETE with a package: URI.
        apps.uninstallButton.performClick();
        assertEquals(app.getString(R.string.holdconfirm), ShadowToast.getTextOfLatestToast());
        apps.uninstallButton.performLongClick();
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:org.example.music", delete.getDataString());

        // shortcut slot 2 on the main screen
        app(app, "Music").performLongClick();
        apps.setShortcutButton.performClick();
        apps.shortcutButton2.performClick();
        assertEquals("org.example.music", Host.prefs().getString("shortcut_app_2", ""));

        // set as map app: menu 5 then opens it
        app(app, "Navi").performLongClick();
        apps.setMapButton.performLongClick();
        assertEquals("org.example.navi", Host.prefs().getString("defmap", ""));
        app.menuButton1.performClick();
        Host.run(300);
        // Menu 1 shows the main screen, and its shortcut slot 2 now starts Music.
        app.findViewById(R.id.scappico_2).performClick();
        assertEquals("org.example.music", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        app.menuButton5.performClick();
        // After menu 5, Host.run(5000) passes before the map app chosen above is expected to
        // start.
        Host.run(5000);
        assertEquals("org.example.navi", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // own icon: settings
        assertNotNull(openSettings(app));
        assertTrue(app.settingsFragment.isVisible());
    }

    @Test
    public void settingsStoreTheirPrefsAndTakeEffect() throws Exception {
        MainActivity app = RoadMapJobsTest.unlocked();
        // Grants external storage read access before settings open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SettingsFragment settings = openSettings(app);
        View root = settings.getView();

        // switches: each flips and is saved under its key
        String[][] switches = {{"hijiri", "bHijiriCalendar"}, {"24h", "b24h"}, {"wdata", "bWData"}, {"mediat", "bShowMediaTitle"},
                {"savehis", "bsavehis"}, {"accchg", "baccchg"}, {"stvid", "bstvid"}, {"dyncol", "dyncol"}};
        boolean[] expected = new boolean[switches.length];
        for (int i = 0; i < switches.length; i++) {
            Switch s = root.findViewById(Host.id("sw_menu2_settings_" + switches[i][0]));
            s.performClick();
            // Records each switch's state after the click instead of assuming its default. The
            // prefs check below reads the key with the opposite value as its default, so an
            // unsaved key fails.
            expected[i] = s.isChecked();
        }
        // b24h hides tv_timeam, and bShowMediaTitle shows ll_menu1_media.
        assertEquals(expected[1] ? View.GONE : View.VISIBLE, app.findViewById(R.id.tv_timeam).getVisibility());
        assertEquals(expected[3] ? View.VISIBLE : View.GONE, app.findViewById(R.id.ll_menu1_media).getVisibility());
        settings.travelIdSwitch.performClick(); // video while driving: only after Agree
        // Video while driving is switched on only through the dialog's positive button; btrvid is
        // then stored as true.
        RoadMapJobsTest.press(DialogInterface.BUTTON_POSITIVE);

        // radio groups: alert speech, theme (side buttons recoloured), web map with its link
        settings.alsGroup.check(R.id.rg_als_sp);
        int before = app.appState.sideButtonBackground;
        settings.themeGroup.check(R.id.rg_theme3);
        // Choosing theme 3 recolours the side buttons, and iTheme is later stored as 3.
        assertNotEquals(before, app.appState.sideButtonBackground);
        settings.mapGroup.check(R.id.rg_defmap_2);
        // Web map 2 shows the link button. The link typed into its dialog is saved as sMapLink.
        assertEquals(View.VISIBLE, settings.mapLinkButton.getVisibility());
        settings.mapLinkButton.performClick();
        android.app.AlertDialog link = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((TextView) shadowOf(link).getView()).setText("http://localhost:8/map");
        RoadMapJobsTest.press(DialogInterface.BUTTON_POSITIVE);

        // clock size
        SeekBar size = settings.sizeSeekBar;
        size.setProgress(6);
        // The size is applied in onStopTrackingTouch, which setProgress does not call, so the test
        // calls the listener itself; progress 6 scales tv_time to 1.5.
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        assertEquals(1.5f, app.findViewById(R.id.tv_time).getScaleX(), 1e-6);

        // ELM adapter (no car link): the OBD protocol button and the engine fields show
        settings.elmSwitch.performClick();
        assertEquals(View.VISIBLE, settings.obdProtocolButton.getVisibility());
        // With the ELM adapter on, the engine speed label reads RPM.
        assertEquals("RPM", Host.text(app, R.id.tv_menu1_engspeedtxt));

        // layout type: Save stores everything and restarts
        settings.horizontalGroup.check(R.id.rg_hor2);
        // Choosing layout 2 asks for confirmation; the positive press saves every setting.
        RoadMapJobsTest.press(DialogInterface.BUTTON_POSITIVE);
        // The save ends the app within 1500, which Host.run surfaces as Host.Exit.
        assertThrows(Host.Exit.class, () -> Host.run(1500)); // the program's own exit after the save
        for (int i = 0; i < switches.length; i++) {
            assertEquals(switches[i][1], expected[i], Host.prefs().getBoolean(switches[i][1], !expected[i]));
        }
        assertTrue(Host.prefs().getBoolean("btrvid", false));
        assertTrue(Host.prefs().getBoolean("belm", false));
        assertTrue(Host.prefs().getBoolean("bals", false) && Host.prefs().getBoolean("bSpeech", false));
        assertEquals(3, Host.prefs().getInt("iTheme", 0));
        assertEquals(2, Host.prefs().getInt("iDefMap", 0));
        assertEquals("http://localhost:8/map", Host.prefs().getString("sMapLink", ""));
        assertEquals(6, Host.prefs().getInt("iSize", 0));
        assertEquals(2, Host.prefs().getInt("iMainType", 0));
    }

    private static byte[] day(long millis) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(millis);
        // Five bytes: 0xA8, 2, the year minus 1970, the month counted from 1, because
        // Calendar.MONTH starts at 0, and the day of the month.
        return new byte[]{(byte) 0xA8, 2, (byte) (c.get(java.util.Calendar.YEAR) - 1970), (byte) (c.get(java.util.Calendar.MONTH) + 1), (byte) c.get(java.util.Calendar.DAY_OF_MONTH)};
    }

    private static void pickWallpaper(MainActivity app, File file) {
        app.settingsFragment.wallpaperChangeButton.performClick();
        // Answers the chooser the button starts with RESULT_OK and a file URI, as a picker would.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    @Config(shadows = WallpaperStandIn.class)
    public void carLinkSettingsCarModelCanOdometerTimeSyncDefaultAppAndWallpaper() throws Exception {
        // The HEAD_UNIT variant, which has a car link, so the ELM switch is hidden.
        MainActivity app = Host.unlocked(Host.HEAD_UNIT, 6000);
        McuStandIn mcu = McuStandIn.install();
        // Makes the home role available so that the default-app switch can request it.
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_HOME);
        SettingsFragment settings = openSettings(app);
        assertEquals(View.GONE, settings.elmSwitch.getVisibility()); // the ELM adapter is for cars without a link

        settings.carModelGroup.check(R.id.rg_carmodel_5);
        // Car model 5 labels textView3_cvt Gear, and iCarModel is later stored as 5.
        assertEquals("Gear", Host.text(app, R.id.textView3_cvt));

        // CAN off with no odometer known: it is asked for in km, decimals as the field allows
        settings.canSwitch.performClick();
        AlertDialog odo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(odo).getView()).setText("54321.5");
        RoadMapJobsTest.press(DialogInterface.BUTTON_POSITIVE);
        // 54321.5 km is stored times 1000 as 54321500 in bCarOkodo, and times 100000 as 5432150000
        // in lGPSOdo.
        assertEquals(54321500, Host.prefs().getInt("bCarOkodo", 0));
        assertEquals(5432150000L, Host.prefs().getLong("lGPSOdo", 0));

        // time sync: Agree sends the car's shifted clock, the button sends it again, off sends it shifted back
        settings.clucalaSwitch.performClick();
        RoadMapJobsTest.press(DialogInterface.BUTTON_POSITIVE);
        List<byte[]> sent = mcu.rawSent();
        // Only the first five bytes of the second-to-last frame are compared, the date shifted by
        // appState.timeOffset. The last frame must be exactly 0xA8, 1.
        assertArrayEquals(day(System.currentTimeMillis() + app.appState.timeOffset), Arrays.copyOf(sent.get(sent.size() - 2), 5));
        assertArrayEquals(new byte[]{(byte) 0xA8, 1}, sent.get(sent.size() - 1));
        settings.clucalmButton.performClick();
        // The button sends the same pair of frames again.
        assertEquals(sent.size() + 2, mcu.rawSent().size());
        settings.clucalaSwitch.performClick();
        sent = mcu.rawSent();
        // Switching off sends the date shifted back by a fixed 38604600000 ms.
        assertArrayEquals(day(System.currentTimeMillis() - 38604600000L), Arrays.copyOf(sent.get(sent.size() - 2), 5));

        // default app: on asks for the home role, off opens the home settings
        settings.defaultAppSwitch.performClick();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(app).getNextStartedActivityForResult().intent.getAction());
        settings.defaultAppSwitch.performClick();
        // Switching the default app off opens the home settings instead of requesting the role.
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // wallpaper: the picked image becomes the background; a missing file changes nothing
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File image = new File(Environment.getExternalStorageDirectory(), "wall.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // Writes a 4 by 3 PNG, so the new background can be recognised by its height of 3.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView background = app.findViewById(R.id.iv_background);
        Drawable before = background.getDrawable();
        pickWallpaper(app, new File(image.getParent(), "gone.png"));
        // A file that does not exist leaves the same drawable in place.
        assertSame(before, background.getDrawable());
        pickWallpaper(app, image);
        assertEquals(3, ((BitmapDrawable) background.getDrawable()).getBitmap().getHeight());

        // back saves all and ends the app
        assertThrows(Host.Exit.class, () -> { // the program's own exit after the save
            // Back saves all settings and ends the app, so it is wrapped in assertThrows.
            app.onBackPressed();
            Host.run(1500);
        });
        assertEquals(5, Host.prefs().getInt("iCarModel", 0));
        // The defaults are true, so false proves the values were stored: CAN was switched off, and
        // time sync was switched on and then off.
        assertFalse(Host.prefs().getBoolean("bCan", true));
        assertFalse(Host.prefs().getBoolean("bAutoSynch", true));
    }
}
