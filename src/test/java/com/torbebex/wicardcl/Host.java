package com.torbebex.wicardcl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;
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
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper for the given looper time; an exit comes back as Exit. */
    static void run(long millis) {
        long step = 100;
        for (long t = 0; t < millis; t += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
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
