package com.torbebex.wicardcl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.SerialMcuStandIn;

/**
 * The start command (README), not a test: surefire runs it only when named with -Dtest.
 * It starts the program twice under Robolectric as Android would (first start: terms screen;
 * second start: the trial begins), lets its timers run, prints what the screen shows and saves a
 * picture of the window. Options: -Dlayout=0..6 (pref iMainType, set before each start),
 * -Dlink=none|headunit|serial|canapk, -Dsize=w1280dp-h720dp, -Dseconds=6, -Dpng=target/dashboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDashboard {
    @Test
    public void start() throws Exception {
        RuntimeEnvironment.setQualifiers(System.getProperty("size", "w1280dp-h720dp") + "-land-mdpi");
        int layout = Integer.parseInt(System.getProperty("layout", "4"));
        String link = System.getProperty("link", Host.NONE);
        Host.link(link);
        SerialMcuStandIn serial = null;
        if (link.equals(Host.SERIAL)) { // the serial MCU's port, never this machine's own
            serial = new SerialMcuStandIn();
            LauncherDetector.serialPort = serial.path();
        }
        long millis = 1000L * Integer.parseInt(System.getProperty("seconds", "6"));

        for (int run = 1; run <= 2; run++) {
            // the layout picked in Settings; the locked first start's save stores 1 for any above 3
            Host.prefs().edit().putInt("iMainType", layout).commit();
            ActivityController<MainActivity> app = Host.start();
            Host.run(millis);
            View window = app.get().getWindow().getDecorView();
            System.out.println("== start " + run + " (carMode " + app.get().carMode + ", iMainType " + app.get().appState.mainType + ") ==");
            System.out.print(Host.screen(window));
            if (run == 2) {
                Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(picture));
                String png = System.getProperty("png", "target/dashboard.png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("picture: " + png);
            }
            app.pause().stop().destroy();
        }
        if (serial != null) {
            serial.close();
        }
    }
}
