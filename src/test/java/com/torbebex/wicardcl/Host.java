package com.torbebex.wicardcl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;
import java.time.Duration;

import standin.LogicStandIn;
import standin.McuStandIn;
import standin.SystemStateStandIn;

/**
 * The host's part for tests and the start command: what Android and the car do around the app.
 * It installs the packages and services of a car link, starts MainActivity as Android does, runs
 * its looper time, and turns System.exit into an exception so that the JVM survives an exit.
 */
final class Host {
    static final String NONE = "none", HEAD_UNIT = "headunit", SERIAL = "serial", CAN_APK = "canapk";

    /** Thrown instead of System.exit. */
    static final class Exit extends SecurityException {
        Exit(int status) {
            super("exit " + status);
        }
    }

    /** The last start. */
    static ActivityController<MainActivity> running;

    private Host() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return context().getSharedPreferences("Prefs", 0);
    }

    @SuppressWarnings("removal")
    static void guardExit() {
        if (!(System.getSecurityManager() instanceof ExitGuard)) {
            System.setSecurityManager(new ExitGuard());
        }
    }

    @SuppressWarnings("removal")
    private static final class ExitGuard extends SecurityManager {
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            for (StackTraceElement frame : new Throwable().getStackTrace()) {
                if (frame.getClassName().startsWith("com.torbebex.wicardcl.")
                        && !frame.getClassName().startsWith(Host.class.getName())) {
                    throw new Exit(status); // the program's own exit; surefire's passes
                }
            }
        }
    }

    /** Makes this machine look like a car of the given link, as the program detects it. */
    static void link(String link) {
        switch (link) {
            case HEAD_UNIT:
                install("com.zenvira.carsetting");
                McuStandIn.install();
                LogicStandIn.install();
                SystemStateStandIn.install();
                break;
            case SERIAL:
                install("com.example.yzlauncher");
                break;
            case CAN_APK:
                install("com.stt.canapk");
                break;
            default:
                break;
        }
    }

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    /** Starts MainActivity the way Android does: create, start, resume, visible. */
    static ActivityController<MainActivity> start() {
        guardExit();
        // a device always has the sticky battery state; a car's head unit runs on car power
        context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        return running = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A later start: the trial check takes one within a second (wall clock) of the trial's start for a clock set back. */
    static ActivityController<MainActivity> restart() {
        long tDate = prefs().getLong("tDate", 0); // in the car's time, timeOffset behind
        try {
            Thread.sleep(tDate == 0 ? 0 : Math.max(0, tDate + running.get().appState.timeOffset + 1100 - System.currentTimeMillis()));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return start();
    }

    /**
     * A user's first starts: the 1st shows the terms, the 2nd begins the trial (on a car link it shows
     * the setup note), the 3rd the dashboard; each ends as the process does, the last runs for millis.
     */
    static MainActivity starts(String link, int starts, long millis) {
        link(link);
        for (int i = 1; i < starts; i++) {
            restart();
            run(4000); // the start's checks run after 1.5 s, 3 s on a head unit
            exit();
        }
        restart();
        run(millis);
        return running.get();
    }

    /** The starts up to the unlocked dashboard, which then runs for millis. */
    static MainActivity unlocked(String link, long millis) {
        return starts(link, link.equals(NONE) ? 2 : 3, millis);
    }

    /** Ends the last start as the process ends: its timers, its CAN receiver and the licence state go with it. */
    static void exit() {
        MainActivity app = running.get();
        app.mainHandler.removeCallbacksAndMessages(null);
        if (app.carMode == 3) app.unregisterReceiver(app.engine.canReceiver);
        running.pause().stop().destroy();
        LicenseUtil.resetState();
        LicenseUtil.expiry = 0;
    }

    /** Runs the main looper for the given looper time; an exit comes back as Exit. */
    static void run(long millis) {
        long step = 100;
        for (long t = 0; t < millis; t += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
    }

    /** A GPS fix at that place, speed (m/s) and accuracy (m), as the receiver reports it. */
    static void gps(double latitude, double longitude, float speed, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setSpeed(speed);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    static int id(String name) {
        return context().getResources().getIdentifier(name, "id", context().getPackageName());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(MainActivity app, int id) {
        return text(app.getWindow().getDecorView(), id);
    }

    /** The texts of the visible text views, one "id: text" a line. */
    static String screen(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                String name = view.getId() == View.NO_ID ? "?" : view.getResources().getResourceEntryName(view.getId());
                out.append(name).append(": ").append(text.toString().replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
