/*
 * Tests the weather page opened by tapping the temperature text. Without a GPS fix the tap shows
 * the GPS error toast; with a fix but no active network it shows the no-network toast and nothing
 * reaches the server. Once the network is back, it fetches the forecast for the fix from the local
 * server whose URL is stored as "weatherUrl", then fills the list from the current hour on. The
 * default time zone is UTC during each test, so the hours in the list match the server's. reopen
 * and network are the two helpers that drive these retries.
 */
package com.torbebex.wicardcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.TimeZone;

import standin.WeatherServerStandIn;

/** Job 19: the weather page, fetched from the forecast server stand-in for the GPS position. */
@RunWith(RobolectricTestRunner.class)
public class WeatherJobTest {
    /**
     * Read when the instance is built, before utc() runs, so restore() puts back whatever zone the
     * runner had.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void utc() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // the stand-in's hours are GMT, as the real server's
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void tapOnTemperatureShowsForecastForPosition() throws Exception {
        try (WeatherServerStandIn server = new WeatherServerStandIn()) {
            Host.prefs().edit().putString("weatherUrl", server.url()).commit();
            MainActivity app = RoadMapJobsTest.unlocked();
            // Index 0 is the no-fix message and index 1 the no-network message, fetched once so
            // each toast can be compared.
            String[] strings = {app.getString(R.string.gpserr), app.getString(R.string.nonet)};

            app.tempText.performClick(); // no fix yet
            Host.run(300);
            assertEquals(strings[0], ShadowToast.getTextOfLatestToast());
            assertTrue(app.appState.menuState.isVisible());

            // Speed 0 and 5 m accuracy give a usable fix at 35.7 N 49.4 E; the network info is
            // kept so it can be put back below.
            Host.gps(35.7, 49.4, 0, 5);
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm.getActiveNetworkInfo();
            network(cm, null);
            reopen(app);
            assertEquals(strings[1], ShadowToast.getTextOfLatestToast());
            // The offline tap must not have sent any request, so the later request is the first
            // one.
            assertTrue(server.requests.isEmpty());

            network(cm, network);
            reopen(app);
            // until the download thread has stored the forecast and posted its redraw (then it clears fetching)
            for (int i = 0; i < 100 && (Host.prefs().getString("sWData", "").isEmpty() || app.appState.navigationState.fetching); i++) {
                // A real sleep, since the download runs on its own thread and Host.run does not
                // wait for it; 100 rounds of 50 ms cap the wait at about 5 s.
                Thread.sleep(50);
            }
            // Lets the main thread run what the download posted, including the redraw, before the
            // list is read.
            Host.run(3500);
            // The request text is the failure message, so a wrong query shows itself; it must
            // carry the fix's latitude and longitude first.
            assertTrue(server.requests.get(0), server.requests.get(0).startsWith("latitude=35.7&longitude=49.4&hourly="));

            // the list starts at this hour, with the stand-in's values for 35.7 N
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            LinearLayout list = app.appState.menuState.listLayout;
            // Child 1 is the first hour's label and child 2 its details; at 14:00 UTC the first
            // label reads "14:00".
            String first = ((TextView) list.getChildAt(1)).getText().toString();
            String info = ((TextView) list.getChildAt(2)).getText().toString();
            assertEquals(hour + ":00", first);
            // "#.#" keeps at most one decimal and drops a zero one, so 21.0 formats as "21" and
            // 21.46 as "21.5", matching the page's text.
            String temp = new java.text.DecimalFormat("#.#").format(WeatherServerStandIn.temperature(35.7, hour));
            assertTrue(info, info.startsWith("Temperature °C: " + temp + " "));
            // More than three rows per hour left in the day: at hour 20 that is more than 12
            // children.
            assertTrue(list.getChildCount() > 3 * (24 - hour));
            assertEquals(View.GONE, app.findViewById(R.id.lock_weather).getVisibility());
            assertEquals(71, WeatherServerStandIn.weatherCode(35.7, 49.4, 0)); // slight snowfall: snow icon
            assertEquals(app.getString(R.string.wea71), ((TextView) list.getChildAt(3)).getText().toString());
            // The shadow records the resource the icon's drawable was loaded from, so this checks
            // the snow picture itself.
            assertEquals(R.drawable.snow, shadowOf(app.appState.menuState.themeIcon.getDrawable()).getCreatedFromResId());
        }
    }

    /**
     * Menu button 1 leaves the weather page and the next tap tries the fetch again; each 300 ms
     * run lets the posted work finish.
     */
    private static void reopen(MainActivity app) {
        app.menuButton1.performClick();
        Host.run(300);
        app.tempText.performClick();
        Host.run(300);
    }

    /** The host's network going away (null) or coming back, as Android reports it. */
    private static void network(ConnectivityManager cm, NetworkInfo info) {
        // Setting the info alone notifies no one, so every registered callback is then told the
        // network was lost or became available.
        shadowOf(cm).setActiveNetworkInfo(info);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (info == null) callback.onLost(cm.getActiveNetwork());
            else callback.onAvailable(cm.getActiveNetwork());
        }
    }
}
