/*
 * Runs the launcher's main screen. It works out which vehicle link is present (carMode 0 to 3),
 * builds the shared AppState and helper objects, and swaps page fragments into one container as
 * the side buttons are pressed. Most state flows through appState.mainMode, a packed int: the low
 * nibble is the open page, 0xF0 is a tab, 0xF000 is the media source, and 0xF00 and 0xF0000 are
 * highlights that key 13 cycles and action 1192 reads. Keys from the hardware listener, onKeyDown
 * and the on-screen buttons only set pendingKey or pendingAction; a repeating timer or keyRunnable
 * acts on them later. Startup is staged: onCreate wires views and detection, btm runs once to
 * check the license and start keyTimer or lockedTimer, and onPause and onResume release and
 * rebuild fragments and the media source.
 */
package com.torbebex.wicardcl;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.text.InputType;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import app.settings.RegistManager;
import app.logic.LogicHelper;
import app.source.Source;

public class MainActivity extends AppCompatActivity {
    /**
     * Passed to each fragment this class creates. Its mainMode, tickCounter, scanning flag and
     * fragment references are the state that the show methods, both timers and keyRunnable read
     * and write.
     */
    public AppState appState;
    public TextView manualText;
    public Button okButton;
    public LinearLayout menu1Layout;
    public FrameLayout menuContainer;
    public FrameLayout menu5Container;
    /**
     * Side buttons 1 to 6. Each showMenuN gives its own button the btn_side_selected background
     * and a grey filter, and clearMenuState puts all six back to their normal look.
     */
    public ImageButton menuButton1, menuButton2, menuButton3, menuButton4, menuButton5, menuButton6;
    public ImageView lockImage;
    public ImageView wifiIcon;
    ImageView noUsbIcon;
    public LinearLayout incomingCallLayout;
    ImageButton btnMenu1Next;
    ImageButton btnMenu1FastNext;
    ImageButton btnMenu1Prev;
    ImageButton btnMenu1FastPrev;
    ImageButton btnMenu1Play;
    public ImageView backgroundImage;
    public WebView mapView;
    public TextView dateText;
    public TextView timeText;
    public TextView ampmText;
    public TextView weekText;
    public TextView tempText;
    /**
     * Posted on delayHandler 50 or 100 ms after a key sets pendingAction. It acts on pendingAction
     * 92 or 1192 and always clears the field.
     */
    Runnable keyRunnable;
    /**
     * Carries only keyRunnable. btm, lockedTimer and keyTimer run on mainHandler.
     */
    Handler delayHandler = new Handler();
    Handler mainHandler = new Handler();
    Handler timerHandler;
    Date currentDate;
    /**
     * Also reachable as appState.settings once onCreate assigns it, so code that goes through
     * either name reaches the same media state.
     */
    MediaPlaybackController radio;
    /**
     * Also reachable as appState.dataLogger. It holds the CAN frames, odometer, ignition state and
     * gearCode that both timers poll.
     */
    CanbusPanel engine;
    LauncherDetector deviceDetector;
    StatusIconController auxDetector;
    UsbStorageMonitor usbStorageMonitor;
    SerialStatusReader phoneController;
    /**
     * Created in btm, not in onCreate, so it is null until btm has run. handleShopResult reads its
     * status, code, nonce, query and response.
     */
    ShopClient carInfo;
    ShortcutMenu mediaState;
    WifiManager wifiManager;
    /**
     * Invoked with mapUrl when request 1001 comes back in onRequestPermissionsResult.
     */
    GeolocationPermissions.Callback geoCallback;
    String mapUrl;
    /**
     * Each page fragment is non-null only while its page is shown. clearMenuState and
     * releaseResources remove it and set it back to null, and the null tells the show methods to
     * build a new one.
     */
    AppsFragment appsMenuFragment = null;
    RoadFragment navFragment = null;
    SettingsFragment settingsFragment = null;
    PlaceholderFragment extraFragment = null;
    /**
     * Scratch references. They are set to null after every removal and fetched again before every
     * new transaction.
     */
    FragmentTransaction fragmentTransaction;
    FragmentManager fragmentManager;
    Handler menuHandler;
    /**
     * Created only for carModes 2 and 3 and shared with engine and radio. onPause saves its
     * timeout, and dispatchPendingKey sets a new timeout on it after a pause.
     */
    SerialSender canBus;
    /**
     * Counts down only from 10 or below. showMenu5 sets it to 7 when an external map app is
     * chosen, and both timers then decrement it while page 5 stays open. At 0 they launch the map
     * app and reset it to 100; 100 means no launch is pending.
     */
    public int idleCounter = 100;
    /**
     * Set once in onCreate by the first detector that matches: 1 for HU, 2 for serial, 3 for apk,
     * and 0 when none match. Nearly every branch in the timers and lifecycle methods depends on
     * it.
     */
    int carMode = 0;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * True for 2 s after the web map starts a load. While it is set, onPause and onResume return
     * right after raising radio.skipTick.
     */
    boolean webLoading = false;
    Activity hostActivity = this;
    /**
     * Stays false until the first onResume that gets past the webLoading check, and is never
     * cleared again. onNewIntent ends the process while it is false.
     */
    boolean resumed = false;
    /**
     * Set when the manual or sync screen is shown after a revision change or after the first
     * okButton press. While it is set, btm skips opening page 1, the weather timer and the welcome
     * clip, and okButton exits the process.
     */
    boolean setupDone = false;
    /**
     * The value 1000 means no source was saved. onPause stores the current source id here for
     * carModes 1 to 3, and dispatchPendingKey restores the source only when the value is not 1000.
     */
    public int pausedMode = 1000;
    /**
     * Starts false, so the first keyTimer tick with the ignition not OFF calls
     * radio.resumePlayback.
     */
    public boolean wasOff = false;
    /**
     * Time of the last key from the hardware listener. It is stamped even when a key is ignored,
     * so a stream of keys less than 200 ms apart stays ignored.
     */
    public long lastKeyTime = 0L;
    /**
     * pendingKey holds one key code; the running timer handles it on its next tick and sets it
     * back to 0. pendingAction holds 92 or 1192 for keyRunnable.
     */
    public int pendingAction = 0, pendingKey = 0;
    /**
     * The Wi-Fi icon is redrawn only while wifiIconDirty is set. Connectivity changes set it, and
     * turning Wi-Fi off hides the icon once (tracked by wifiWasOn) and sets it again, so the next
     * enable redraws the icon.
     */
    public boolean wifiWasOn = true;
    boolean wifiIconDirty = true;
    /**
     * Set by onPause and cleared by dispatchPendingKey from onResume. While it is set the timers
     * skip key reads, shop polling and most display work.
     */
    boolean paused = false;

    /**
     * Opens menu 1 (the speed page). It is ignored while the busy flag (scanning) is set or when menu 1 is
     * already shown. It first clears every other menu.
     */
    public void showMenu1() {
        if (appState.scanning || (appState.mainMode & 0xF) == 1) return;
        clearMenuState();
        menuButton1.setBackgroundResource(R.drawable.btn_side_selected);
        menuButton1.setColorFilter(0xffaaaaaa);
        try {
            // Layout types 1 and 3 and above use the speed2 text with the avgSpeed gauge. Type 6
            // also shows both side gauges, type 5 only the right one, and lower types use the
            // plain speed text. engine.speedText is pointed at the chosen view after the old one
            // is hidden, so the engine writes into whichever view is visible.
            if (appState.mainType == 1 || appState.mainType >= 3) {
                engine.speedText.setVisibility(View.GONE);
                engine.speedText = findViewById(R.id.tv_menu1_speed2);
                engine.speedText.setVisibility(View.VISIBLE);
                appState.avgSpeed.setVisibility(View.VISIBLE);
                if (appState.mainType == 6) {
                    appState.avgSpeedCounter.setVisibility(View.VISIBLE);
                    appState.topSpeedView.setVisibility(View.VISIBLE);
                } else if (appState.mainType == 5)
                    appState.topSpeedView.setVisibility(View.VISIBLE);
            } else {
                engine.speedText.setVisibility(View.GONE);
                engine.speedText = findViewById(R.id.tv_menu1_speed);
                engine.speedText.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            // If a view is missing for this layout type, the failure is logged as speed2o and the
            // page still opens.
            logMessage("speed2o:" + ex.toString());
        }
        // Only the page nibble changes; source, tab and highlight bits are kept. For example,
        // 0x1125 becomes 0x1121.
        appState.mainMode &= ~0xF;
        appState.mainMode |= 1;
        // The trip is reset on every visit. carMode 0 then refreshes through updateReadings.
        // Linked modes use updateDisplay while engine.activeMode is non-zero and refreshDisplay
        // otherwise.
        engine.resetTrip();
        if (carMode == 0)
            engine.updateReadings(true);
        else if (engine.activeMode != 0) engine.updateDisplay(true);
        else engine.refreshDisplay();
        menu1Layout.setVisibility(View.VISIBLE);
        // On carMode 0 with source nibble 0x1000, the web view is the player. Its page title
        // becomes the radio title, and a URL containing internet-radio is stored under radiolink
        // in radio.settings. Any failure, such as a null URL, is logged as radt.
        if (carMode == 0 && (appState.mainMode & 0xF000) == 0x1000) {
            try {
                radio.titleView.setText(appState.tvWebView.getTitle());
                String mnn = appState.tvWebView.getUrl();
                if (mnn.contains("internet-radio"))
                    radio.settings.put("radiolink", mnn);
            } catch (Exception ex) {
                logMessage("radt:" + ex.toString());
            }
        }
    }

    /**
     * Returns 1 when the app may run unlocked and 0 otherwise. It first trims the qsdlogs.qsd log.
     * Then a key accepted by LicenseUtil.verifyKey unlocks, and failing that it runs a 168-hour
     * trial anchored at the tDate preference. Every time value here subtracts appState.timeOffset
     * from the system clock, and any exception returns 0.
     */
    private int

    checkTrial(String code1, String code2, int mode) {
        File logFile = null;
        try {
            try {
                // Trimming runs below API 21 in all cases, and on API 21 and up only with both
                // storage permissions. radio.legacyStorage picks legacyRoot or sdRoot() as the
                // folder.
                if (Build.VERSION.SDK_INT < 21 || (
                        ContextCompat.checkSelfPermission(hostActivity, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(hostActivity, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)) {
                    if (radio.legacyStorage)
                        logFile = new File(radio.legacyRoot + "qsdlogs.qsd");
                    else
                        logFile = new File(MediaPlaybackController.sdRoot() + "qsdlogs.qsd");
                    if (logFile.exists()) {
                        // Above 256 KiB, only the last 128 KiB is kept. It is copied to
                        // qsdlogs2.qsd, the original is deleted and the copy renamed into its
                        // place; for a 300 KiB file the first 172 KiB is skipped.
                        // appState.settings is radio, so both paths use the same storage choice.
                        if (logFile.length() > 256 * 1024) {
                            File logFile2;
                            if (appState.settings.legacyStorage)
                                logFile2 = new File(appState.settings.legacyRoot + "qsdlogs2.qsd");
                            else
                                logFile2 = new File(MediaPlaybackController.sdRoot() + "qsdlogs2.qsd");
                            FileInputStream in = new FileInputStream(logFile);
                            FileOutputStream out = new FileOutputStream(logFile2);
                            byte[] buf = new byte[128 * 1024];
                            in.skip(logFile.length() - 128 * 1024);
                            in.read(buf, 0, 128 * 1024);
                            in.close();
                            out.write(buf);
                            out.close();
                            logFile.delete();
                            logFile2.renameTo(logFile);
                        }
                    }
                }
            } catch (Exception ex) {
                // A trimming failure is only logged, and the license check below still runs.
                logMessage("qsd file:" + ex.toString());
            }
            // This path returns before dataReady is touched, and keyTimer checks trial expiry only
            // when dataReady is set.
            if (LicenseUtil.verifyKey(code1, code2, mode) == 1)
                return 1;
            // The sync runs before timeOffset is read in the trial checks below.
            if (appState.autoSync)
                appState.syncTimeIfNeeded();
            logMessage("tDate:" + appState.prefs.getLong("tDate", 0));
            logMessage("systime:" + System.currentTimeMillis());
            // A tDate of 0 means no trial start has been stored yet.
            if (appState.prefs.getLong("tDate", 0) == 0) {
                // an existing log file means the trial was used before
                if (Build.VERSION.SDK_INT >= 21 && ContextCompat.checkSelfPermission(hostActivity, "android.permission.READ_EXTERNAL_STORAGE") ==
                        PackageManager.PERMISSION_GRANTED &&
                        logFile.exists() && logFile.length() >= 512) {
                    return 0;
                }
                // Starts the trial. The same offset-corrected time goes to LicenseUtil.activate
                // and to tDate, and dataReady turns on keyTimer's expiry check. The toast shows
                // the full 168 hours.
                LicenseUtil.activate(System.currentTimeMillis() - appState.timeOffset);
                appState.dataReady = true;
                appState.prefsEditor.putLong("tDate", System.currentTimeMillis() - appState.timeOffset);
                appState.prefsEditor.apply();
                showToast(getResources().getString(R.string.free) + " <168> " + getResources().getString(R.string.hours));
                return 1;
            }
            // With a stored start, tryActivate decides whether the trial still runs. The toast
            // shows 168 minus the whole hours elapsed, using long division: 50.9 hours after tDate
            // the elapsed part is 50 and the toast says 118.
            if (LicenseUtil.tryActivate(
                    System.currentTimeMillis() - appState.timeOffset,
                    appState.prefs.getLong("tDate", 0)) == 1) {
                appState.dataReady = true;
                showToast(getResources().getString(R.string.free) + " "
                        + (int) (168L - (System.currentTimeMillis() - appState.timeOffset - appState.prefs.getLong("tDate", 0)) / 3600000L)
                        + " "
                        + getResources().getString(R.string.hours));
                return 1;
            }
            return 0;
        } catch (Exception ex) {
            logMessage("perr" + ex.toString());
            return 0;
        }
    }

    /**
     * Acts only while appState.scanning is set and the apps menu (mode 6) is not shown. Result
     * codes 0 and 1 are left pending. Codes below 10, negatives included, are shown as a
     * connection error. Code 10 opens the shop page. Code 20 stores the key and restarts. Anything
     * else is only logged. Every handled branch clears the busy flag (scanning), resets resultCode to 0 and hides
     * the loading view.
     */
    private void

    handleShopResult() {
        // Without the mode 6 check, a pending shop status would clear the scanning flag and hide
        // the loading view that menuButton6 sets while the apps page is being attached.
        if (appState.scanning && (appState.mainMode & 0xF) != 6) {
            int status = carInfo.status;
            if (status != 1 && status != 0) {
                if (status < 10) {
                    showToast(getResources().getString(R.string.conerr) + " " + carInfo.status);
                    logMessage(carInfo.errorText);
                    appState.scanning = false;
                    carInfo.status = 0;
                    appState.loadingView.setVisibility(View.GONE);
                } else if (status == 10) {
                    appState.scanning = false;
                    carInfo.status = 0;
                    appState.loadingView.setVisibility(View.GONE);
                    // The page address depends on API level and language. Below API 24 the http
                    // form is used. A lang resource of fa keeps the base path, ru appends ru, and
                    // any other value appends en. The query carries code followed by nonce, then
                    // carMode and carInfo.query.
                    String shopUrl = "https://shop.example/";
                    if (Build.VERSION.SDK_INT < 24)
                        shopUrl = "http://shop.example/";
                    if (!getResources().getString(R.string.lang).equals("fa")) {
                        if (getResources().getString(R.string.lang).equals("ru"))
                            shopUrl = shopUrl + "ru";
                        else
                            shopUrl = shopUrl + "en";
                    }
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(shopUrl + "?r=" + carInfo.code
                            + carInfo.nonce + "&t=" + carMode + carInfo.query)));
                } else if (status == 20) {
                    appState.scanning = false;
                    carInfo.status = 0;
                    appState.loadingView.setVisibility(View.GONE);
                    // When the stored ss is exactly 100 characters long, only a 200-character
                    // response is accepted, and the stored key then gets nonce appended. Any other
                    // response length reopens the shop page and saves nothing.
                    if (prefs.getString("ss", "").length() == 100) {
                        if (carInfo.response.length() != 200) {
                            String shopUrl = "https://shop.example/";
                            if (Build.VERSION.SDK_INT < 24)
                                shopUrl = "http://shop.example/";
                            if (!getResources().getString(R.string.lang).equals("fa")) {
                                if (getResources().getString(R.string.lang).equals("ru"))
                                    shopUrl = shopUrl + "ru";
                                else
                                    shopUrl = shopUrl + "en";
                            }
                            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(shopUrl + "?r=" + carInfo.code
                                    + carInfo.nonce + "&t=" + carMode + carInfo.query)));
                            return;
                        }
                        prefsEditor.putString("key", prefs.getString("key", "") + carInfo.nonce);
                    } else {
                        // When ss is not 100 characters long, the response is saved only if key
                        // and ss are both empty, and nonce then becomes the whole key. Otherwise
                        // the method returns with nothing stored.
                        if (prefs.getString("key", "").length() != 0 || prefs.getString("ss", "").length() != 0)
                            return;
                        prefsEditor.putString("key", carInfo.nonce);
                    }
                    // In both accepted cases ss is replaced by the response and applied. Fragments
                    // and camera are then released, and the app relaunches from its own launch
                    // intent, with this activity finished just before the new start.
                    prefsEditor.putString("ss", carInfo.response);
                    prefsEditor.apply();
                    releaseResources();
                    // restart the app with the new key
                    Intent launchIntent = hostActivity.getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage(hostActivity.getBaseContext().getPackageName());
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    hostActivity.finish();
                    hostActivity.startActivity(launchIntent);
                } else {
                    logMessage("illegal " + carInfo.status + " : " + carInfo.response);
                }
            }
        }
    }

    /**
     * Opens page 2 and keeps its Menu2Fragment in appState.carModelState, where keyRunnable calls
     * its select methods. When page 2 is already current, only the fragment step runs; that step
     * rebuilds the fragment after onPause or releaseResources has removed it.
     */
    public void

    showMenu2() {
        if (appState.scanning) return;
        if ((appState.mainMode & 0xF) == 2) {
        } else {
            clearMenuState();
            menuButton2.setBackgroundResource(R.drawable.btn_side_selected);
            // The button turns red while engine.alarmBits is non-zero.
            if (engine.alarmBits != 0) menuButton2.setColorFilter(0xffff0000);
            else menuButton2.setColorFilter(0xffaaaaaa);
            menuContainer.setVisibility(View.VISIBLE);
            appState.mainMode &= ~0xF;
            appState.mainMode |= 2;
        }
        // The new fragment replaces whatever is in fl_menu_frags. A failed transaction is logged
        // as ir, and carModelState may still hold the object that failed to attach.
        if (appState.carModelState == null) {
            try {
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                appState.carModelState = new Menu2Fragment(appState);
                fragmentTransaction.replace(R.id.fl_menu_frags, appState.carModelState);
                fragmentTransaction.commit();
            } catch (Exception ex) {
                logMessage("ir:" + ex.toString());
            }
        }
    }

    /**
     * Same pattern as showMenu2 for page 3. The Menu3Fragment sits in appState.screenState, where
     * the headset receiver asks it to redraw its cable icon and keyRunnable picks its tabs.
     */
    public void

    showMenu3() {
        if (appState.scanning) return;
        if ((appState.mainMode & 0xF) == 3) {
        } else {
            clearMenuState();
            menuButton3.setBackgroundResource(R.drawable.btn_side_selected);
            menuButton3.setColorFilter(0xffaaaaaa);
            menuContainer.setVisibility(View.VISIBLE);
            appState.mainMode &= ~0xF;
            appState.mainMode |= 3;
        }
        if (appState.screenState == null) {
            try {
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                appState.screenState = new Menu3Fragment(appState);
                fragmentTransaction.replace(R.id.fl_menu_frags, appState.screenState);
                fragmentTransaction.commit();
            } catch (Exception ex) {
                logMessage("ir:" + ex.toString());
            }
        }
    }

    /**
     * Page 4 keeps its RoadFragment in navFragment. While the page is open, keyTimer calls
     * refreshValues on it every tick and keyRunnable picks its tabs.
     */
    public void

    showMenu4() {
        if (appState.scanning) return;
        if ((appState.mainMode & 0xF) == 4) {
        } else {
            clearMenuState();
            menuButton4.setBackgroundResource(R.drawable.btn_side_selected);
            menuButton4.setColorFilter(0xffaaaaaa);
            menuContainer.setVisibility(View.VISIBLE);
            appState.mainMode &= ~0xF;
            appState.mainMode |= 4;
        }
        if (navFragment == null) {
            try {
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                navFragment = new RoadFragment(appState);
                fragmentTransaction.replace(R.id.fl_menu_frags, navFragment);
                fragmentTransaction.commit();
            } catch (Exception ex) {
                logMessage("ir:" + ex.toString());
            }
        }
    }

    /**
     * Opens menu 5. appState.defaultMap picks the map: 1 is the external map app, 2 is the web
     * map in mapView, and any other value is the native MapFragment.
     */
    public void

    showMenu5() {
        // The map views live in menu5Container, not menuContainer. Only the native-map branch also
        // makes menuContainer visible.
        if (appState.scanning) return;
        if ((appState.mainMode & 0xF) == 5) {
        } else {
            clearMenuState();
            menuButton5.setBackgroundResource(R.drawable.btn_side_selected);
            menuButton5.setColorFilter(0xffaaaaaa);
            menu5Container.setVisibility(View.VISIBLE);
            appState.mainMode &= ~0xF;
            appState.mainMode |= 5;
        }
        // The external-map case only arms a launch. The web map is hidden and blanked, and
        // idleCounter is set to 7, so the timers start defaultMapIntent on the eighth tick after
        // that (about 4 s at 500 ms) unless another page opens first. Without an intent nothing
        // changes.
        if (appState.defaultMap == 1) {
            if (mediaState.defaultMapIntent != null) {
                mapView.setVisibility(View.GONE);
                mediaState.mapLabel.setVisibility(View.VISIBLE);
                mapView.loadUrl("");
                idleCounter = 7;
            }
        } else if (appState.defaultMap == 2) { //show web map
            if (appState.mapLink == "") return;
            mapView.setVisibility(View.VISIBLE);
            mediaState.mapLabel.setVisibility(View.GONE);
            // mapLoadState 0 means the page was never loaded. With an active network, mapLink
            // loads normally and the state becomes 1. Offline it loads from cache where possible
            // and the state becomes 2, which tells a later visit to retry online.
            if (appState.mapLoadState == 0) {
                try {
                    mapView.setWebViewClient(new WebViewClient());
                    if (appState.connectivityManager.getActiveNetworkInfo() != null && appState.connectivityManager.getActiveNetworkInfo().isConnected()) {
                        mapView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                        mapView.loadUrl(appState.mapLink);
                        appState.mapLoadState = 1;
                    } else {
                        mapView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                        mapView.loadUrl(appState.mapLink);
                        appState.mapLoadState = 2;
                    }
                    // JavaScript, zoom controls, geolocation and plugins are switched on after
                    // loadUrl has been issued, in both load paths.
                    mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    mapView.getSettings().setBuiltInZoomControls(true);
                    mapView.getSettings().setJavaScriptEnabled(true);
                    mapView.getSettings().setGeolocationEnabled(true);
                    mapView.getSettings().setPluginState(WebSettings.PluginState.ON);
                    // webLoading is raised for 2 s from here; during that time onPause and
                    // onResume return early.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webLoading = false;
                        }
                    }, 2000);
                    webLoading = true;

                    // Each geolocation request from the page is granted without a prompt, and the
                    // grant is not kept (third argument false).
                    mapView.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                            callback.invoke(origin, true, false);
                        }
                    });
                } catch (Exception ex) {
                    logMessage("Menu6:" + ex.toString());
                }
            } else {
                try {
                    // In state 1 the loaded page is left as it is. Only state 2, with a network
                    // now up, reloads with the default cache mode and moves to state 1.
                    if (appState.mapLoadState == 2 && appState.connectivityManager.getActiveNetworkInfo() != null && appState.connectivityManager.getActiveNetworkInfo().isConnected()) {
                        mapView.setWebViewClient(new WebViewClient());
                        mapView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                        mapView.loadUrl(appState.mapLink);
                        appState.mapLoadState = 1;
                        mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                        mapView.getSettings().setBuiltInZoomControls(true);
                        mapView.getSettings().setJavaScriptEnabled(true);

                        mapView.getSettings().setGeolocationEnabled(true);

                        mapView.getSettings().setPluginState(WebSettings.PluginState.ON);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                webLoading = false;
                            }
                        }, 2000);
                        webLoading = true;

                        mapView.setWebChromeClient(new WebChromeClient() {
                            @Override
                            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                                try {

                                    callback.invoke(origin, true, false);
                                } catch (Exception ex) {
                                }
                            }

                        });
                    }
                } catch (Exception ex) {
                    logMessage("Menu5:" + ex.toString());
                }
            }
        } else {
            // Any other defaultMap value blanks and hides the web map and uses the native
            // MapFragment kept in appState.mapFragment. An existing fragment is reused, so only
            // the first visit builds one.
            mapView.setVisibility(View.GONE);
            mediaState.mapLabel.setVisibility(View.GONE);
            mapView.loadUrl("");
            menuContainer.setVisibility(View.VISIBLE);
            if (appState.mapFragment != null) return;
            try {
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                appState.mapFragment = new MapFragment(appState);
                fragmentTransaction.replace(R.id.fl_menu_frags, appState.mapFragment);
                fragmentTransaction.commit();
            } catch (Exception ex) {
                logMessage("imap:" + ex.toString());
            }

        }
    }

    /**
     * Opens page 7 with SettingsFragment. It has no busy-flag check and highlights no side button.
     * Both timers call it whenever the page nibble is 8; because this switches the nibble to 7,
     * each such request opens the page once.
     */
    public void

    showSettingsMenu() {
        if ((appState.mainMode & 0xF) == 7) {
        } else {
            clearMenuState();
            appState.mainMode &= ~0xF;
            appState.mainMode |= 7;
            menuContainer.setVisibility(View.VISIBLE);
        }
        if (settingsFragment == null) {
            try {
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                settingsFragment = new SettingsFragment(appState);
                fragmentTransaction.replace(R.id.fl_menu_frags, settingsFragment);
                fragmentTransaction.commit();
            } catch (Exception ex) {
                logMessage("iset:" + ex.toString());
            }
        }
    }

    /**
     * Closes the open page without choosing a new one; the caller sets the page nibble afterwards.
     * Each fragment is removed in its own transaction and its field set to null, so the next show
     * call builds a fresh one. The whole body is in one try, so a failure part-way skips the later
     * steps and is logged as Binit.
     */
    public void

    clearMenuState() {
        try {
            appState.onPause();
            appState.tvWebView.setVisibility(View.GONE);
            appState.avgSpeed.setVisibility(View.GONE);
            if (appState.mainType == 6) {
                appState.avgSpeedCounter.setVisibility(View.GONE);
                appState.topSpeedView.setVisibility(View.GONE);
            } else if (appState.mainType == 5)
                appState.topSpeedView.setVisibility(View.GONE);
            menuContainer.removeAllViews();
            // Removing the apps page also makes mediaState refresh its map shortcut and shortcut
            // list.
            if (appsMenuFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(appsMenuFragment).commit();
                fragmentTransaction = null;
                fragmentManager = null;
                appsMenuFragment = null;
                mediaState.refreshMapShortcut();
                mediaState.refreshShortcuts();
            }
            if (navFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(navFragment).commit();
                fragmentTransaction = null;
                fragmentManager = null;
                navFragment = null;
            }
            if (appState.carModelState != null) {
                getSupportFragmentManager().beginTransaction().remove(appState.carModelState).commit();
                fragmentTransaction = null;
                fragmentManager = null;
                appState.carModelState = null;
            }
            if (appState.screenState != null) {
                getSupportFragmentManager().beginTransaction().remove(appState.screenState).commit();
                fragmentTransaction = null;
                fragmentManager = null;
                appState.screenState = null;
            }
            if (appState.mapFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(appState.mapFragment).commit();
                fragmentTransaction = null;
                fragmentManager = null;
                appState.mapFragment = null;
            }
            if (settingsFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(settingsFragment).commit();
                fragmentTransaction = null;
                fragmentManager = null;
                settingsFragment = null;
            }
            if (appState.menuState != null) {
                getSupportFragmentManager().beginTransaction().remove(appState.menuState).commit();
                fragmentTransaction = null;
                fragmentManager = null;
                appState.menuState = null;
            }
            if (extraFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(extraFragment).commit();
                fragmentTransaction = null;
                fragmentManager = null;
                extraFragment = null;
            }
            // While menuOpen is true keyTimer ticks every 250 ms instead of 500 ms, so closing a
            // page here brings it back to the slower rate.
            appState.menuOpen = false;
            menu1Layout.setVisibility(View.GONE);
            menu5Container.setVisibility(View.GONE);
            menuButton1.setBackgroundResource(appState.sideButtonBackground);
            menuButton1.setColorFilter(0xffffffff);
            // Button 2 keeps a red background while engine.alarmBits is set, even after the menu
            // closes.
            if (engine.alarmBits != 0)
                menuButton2.setBackgroundResource(R.drawable.btn_side_red);
            else
                menuButton2.setBackgroundResource(appState.sideButtonBackground);
            menuButton2.setColorFilter(0xffffffff);
            menuButton3.setBackgroundResource(appState.sideButtonBackground);
            menuButton3.setColorFilter(0xffffffff);
            menuButton4.setBackgroundResource(appState.sideButtonBackground);
            menuButton4.setColorFilter(0xffffffff);
            menuButton5.setBackgroundResource(appState.sideButtonBackground);
            menuButton5.setColorFilter(0xffffffff);
            // Button 6 gets a transparent color instead of sideButtonBackground. Its own click
            // handler paints it white with a black filter.
            menuButton6.setBackgroundColor(0x00000000);
            menuButton6.setColorFilter(0xffffffff);

        } catch (Exception ex) {
            logMessage("Binit:" + ex.toString());
        }
    }

    /**
     * Writes the time on every call. Date, weekday and temperature are written only when
     * tickCounter is 0, which happens once per 120 timer ticks (60 s at 500 ms, 30 s at 250 ms).
     * Both timers call it on even ticks, and btm calls it once at start.
     */
    public void

    updateClock() {
        SimpleDateFormat sdf;
        currentDate = new Date(System.currentTimeMillis());
        // The 12-hour pattern KK counts hours 0 to 11, and the am or pm marker goes to ampmText.
        // In 24-hour mode ampmText is emptied.
        if (appState.use24h) {
            sdf = new SimpleDateFormat("HH:mm:ss");
            timeText.setText("" + sdf.format(currentDate));
            ampmText.setText("");
        } else {
            sdf = new SimpleDateFormat("KK:mm:ss");
            timeText.setText("" + sdf.format(currentDate));
            sdf = new SimpleDateFormat("a");
            ampmText.setText("" + sdf.format(currentDate));
        }
        // With autoSync, the date and weekday come from the system clock minus timeOffset, while
        // the time above uses the raw clock.
        if (appState.tickCounter == 0) {
            if (appState.autoSync) {
                appState.syncTimeIfNeeded();
                currentDate = new Date(System.currentTimeMillis() - appState.timeOffset);
            }
            // The year and day of year go to LicenseUtil.formatLocationAlt, and three numbers are
            // read from characters 0–3, 5–6 and 8–9 of its result. The # format drops leading
            // zeros, so a month of 05 shows as 5. A parse failure is logged as calerr and the old
            // date stays.
            if (appState.hijriCalendar) {
                try {
                    sdf = new SimpleDateFormat("yyyy");
                    SimpleDateFormat dayFormat = new SimpleDateFormat("D");
                    String casd = LicenseUtil.formatLocationAlt(Integer.parseInt(sdf.format(currentDate)), Integer.parseInt(dayFormat.format(currentDate)));
                    DecimalFormat dfd = new DecimalFormat("#");
                    dateText.setText(dfd.format(Integer.parseInt(casd.substring(0, 4))) + "/" +
                            dfd.format(Integer.parseInt(casd.substring(5, 7))) + "/" +
                            dfd.format(Integer.parseInt(casd.substring(8, 10))));
                } catch (Exception ex) {
                    logMessage("calerr" + ex.toString());
                }
            } else {
                sdf = new SimpleDateFormat("yyyy/MM/dd");
                dateText.setText("" + sdf.format(currentDate));
            }
            sdf = new SimpleDateFormat("E");
            weekText.setText("" + sdf.format(currentDate));
            DecimalFormat df = new DecimalFormat("#");
            // A coolant reading of exactly -40 counts as no value and shows an ellipsis.
            if (engine.coolantTemp2 != -40)
                tempText.setText(df.format(engine.coolantTemp2) + "\u02da");
            else
                tempText.setText("...\u02da");
        }
    }

    /**
     * Every log line in this class goes through LicenseUtil.logMessage.
     */
    public void

    logMessage(String mg) {
        LicenseUtil.logMessage(mg);
    }

    /**
     * Called from onResume. When onPause saved a source id (pausedMode is not 1000), it selects
     * the source again for the current source nibble: through LogicHelper for carMode 1, through
     * canBus.setTimeout after reopening CAN for carMode 2, and through radio.switchSource for
     * carMode 3. It then clears paused and reopens the current page so fragments released in
     * onPause are built again. Any exception is dropped silently.
     */
    public void

    dispatchPendingKey() {
        try {
            if (pausedMode != 1000) {
                // The mapping is the same in all three modes. Source 0x1000 gives 0 when
                // radio.radioActive and 4099 otherwise. Source 0x2000 gives 3 or 11 by btMode
                // while Bluetooth is connected and 4099 when it is not. Any other source gives
                // 4099. carMode 1 writes the id only when it differs from the current one.
                if (carMode == 1) {
                    if ((appState.mainMode & 0xF000) == 0x1000) {
                        if (radio.radioActive) {
                            if (LogicHelper.getInstance().getSourceId() != 0)
                                LogicHelper.getInstance().setSourceId(0);
                        } else if (LogicHelper.getInstance().getSourceId() != 4099)
                            LogicHelper.getInstance().setSourceId(4099);
                    } else if ((appState.mainMode & 0xF000) == 0x2000) {
                        try {
                            if (radio.btConnected) {
                                if (radio.btMode) {
                                    if (LogicHelper.getInstance().getSourceId() != 3)
                                        LogicHelper.getInstance().setSourceId(3);
                                } else if (LogicHelper.getInstance().getSourceId() != 11)
                                    LogicHelper.getInstance().setSourceId(11);
                            } else if (LogicHelper.getInstance().getSourceId() != 4099)
                                LogicHelper.getInstance().setSourceId(4099);
                        } catch (Exception ex) {
                            logMessage("auxer:" + ex.toString());
                        }
                    } else if ((appState.mainMode & 0xF000) == 0x4000) {
                        if (LogicHelper.getInstance().getSourceId() != 4099)
                            LogicHelper.getInstance().setSourceId(4099);
                    } else if ((appState.mainMode & 0xF000) == 0x5000) {
                        if (LogicHelper.getInstance().getSourceId() != 4099)
                            LogicHelper.getInstance().setSourceId(4099);
                    } else if (LogicHelper.getInstance().getSourceId() != 4099)
                        LogicHelper.getInstance().setSourceId(4099);

                } else if (carMode == 2) { //serial
                    engine.openCan();
                    if ((appState.mainMode & 0xF000) == 0x1000) {
                        if (radio.radioActive) {
                            canBus.setTimeout(0);
                        } else
                            canBus.setTimeout(4099);
                    } else if ((appState.mainMode & 0xF000) == 0x2000) {
                        if (radio.btConnected) {
                            if (radio.btMode) {
                                canBus.setTimeout(3);
                            } else
                                canBus.setTimeout(11);
                        } else
                            canBus.setTimeout(4099);
                    } else
                        canBus.setTimeout(4099);
                } else if (carMode == 3) { //apk

                    if ((appState.mainMode & 0xF000) == 0x1000) {
                        if (radio.radioActive) {
                            radio.switchSource(0);
                        } else
                            radio.switchSource(4099);
                    } else if ((appState.mainMode & 0xF000) == 0x2000) {
                        try {
                            if (radio.btConnected) {
                                if (radio.btMode) {
                                    radio.switchSource(3);
                                } else
                                    radio.switchSource(11);
                            } else
                                radio.switchSource(4099);
                        } catch (Exception ex) {
                            logMessage("auxer:" + ex.toString());
                        }
                    } else
                        radio.switchSource(4099);
                }
            }
            // Page 5 is reopened as page 1, and page 6 through a click on button 6 so the apps
            // page loads again. Page 1 and pages 7 to 9 get no call here.
            paused = false;
            if ((appState.mainMode & 0xF) == 2) {
                showMenu2();
            } else if ((appState.mainMode & 0xF) == 3) {
                showMenu3();
            } else if ((appState.mainMode & 0xF) == 4) {
                showMenu4();
            } else if ((appState.mainMode & 0xF) == 5) {
                showMenu1();
            } else if ((appState.mainMode & 0xF) == 6) {
                menuButton6.performClick();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Enters key-learning mode. appState.keySetupSlot holds the slot (1 to 7) that the next
     * onKeyDown stores. Tapping the hint cancels it.
     */
    public void

    showKeySetup(String msg, int action) {
        appState.keySetupSlot = action;
        findViewById(R.id.tv_setkey).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_setkey)).setText(msg);
        // Each call replaces the hint's click listener. Besides a tap on the hint, onKeyDown also
        // ends learning once it has stored one key.
        findViewById(R.id.tv_setkey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appState.keySetupSlot = 0;
                findViewById(R.id.tv_setkey).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Removes every page fragment the same way clearMenuState does, but leaves views, button
     * colours and mainMode alone, and then releases the camera. onPause, trial expiry in keyTimer
     * and the shop restart call it.
     */
    public void

    releaseResources() {
        menuContainer.removeAllViews();
        if (appsMenuFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(appsMenuFragment).commit();
            fragmentTransaction = null;
            fragmentManager = null;
            appsMenuFragment = null;
            mediaState.refreshMapShortcut();
            mediaState.refreshShortcuts();
        }
        if (navFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(navFragment).commit();
            fragmentTransaction = null;
            fragmentManager = null;
            navFragment = null;
        }
        if (appState.carModelState != null) {
            getSupportFragmentManager().beginTransaction().remove(appState.carModelState).commit();
            fragmentTransaction = null;
            fragmentManager = null;
            appState.carModelState = null;
        }
        if (appState.screenState != null) {
            getSupportFragmentManager().beginTransaction().remove(appState.screenState).commit();
            fragmentTransaction = null;
            fragmentManager = null;
            appState.screenState = null;
        }
        if (appState.mapFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(appState.mapFragment).commit();
            fragmentTransaction = null;
            fragmentManager = null;
            appState.mapFragment = null;
        }
        if (settingsFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(settingsFragment).commit();
            fragmentTransaction = null;
            fragmentManager = null;
            settingsFragment = null;
        }
        if (appState.menuState != null) {
            getSupportFragmentManager().beginTransaction().remove(appState.menuState).commit();
            fragmentTransaction = null;
            fragmentManager = null;
            appState.menuState = null;
        }
        if (extraFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(extraFragment).commit();
            fragmentTransaction = null;
            fragmentManager = null;
            extraFragment = null;
        }
        appState.menuOpen = false;
        try {
            // On API 23 and up, a non-null cameraDevice is closed. Otherwise the older
            // cameraHandle, if present, stops its preview, is released and is set to null.
            // Failures are logged as camcl.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && appState.cameraDevice != null) {
                appState.cameraDevice.close();
            } else if (appState.cameraHandle != null) {
                appState.cameraHandle.stopPreview();
                appState.cameraHandle.release();
                appState.cameraHandle = null;
            }
        } catch (Exception ex) {
            logMessage("camcl:" + ex.toString());

        }
    }

    /**
     * Uses the application context, so the toast does not depend on this activity staying alive.
     */
    public void

    showToast(final String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles request 1020 with RESULT_OK. The picked image URI is streamed into the system
     * wallpaper. The new wallpaper is shown as this screen's background only when read permission
     * is held, and button 1 is then clicked. Without the permission the wallpaper still changes,
     * but this screen keeps the old image.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1020 && resultCode == RESULT_OK) {
            logMessage("main");
            try {
                Uri selectedImage = intent.getData();
                WallpaperManager manager = WallpaperManager.getInstance(this);
                manager.setStream(getContentResolver().openInputStream(selectedImage));
                if (ContextCompat.checkSelfPermission(hostActivity, "android.permission.READ_EXTERNAL_STORAGE") !=
                        PackageManager.PERMISSION_GRANTED)
                    return;
                Drawable myDrawable = manager.getDrawable();

                backgroundImage.setImageDrawable(myDrawable);
                menuButton1.performClick();
            } catch (Exception ex) {
                logMessage("waller:" + ex);
            }
        }
    }

    /**
     * The framework handles back first. Then serial CAN is closed, settings are saved, and the
     * process ends with System.exit 1 s later, so back quits the whole app instead of leaving it
     * in the background.
     */
    @Override
    public void

    onBackPressed() {
        super.onBackPressed();
        if (carMode == 2)
            engine.closeCan();
        appState.saveSettings(true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        }, 1000);

    }

    /**
     * Builds views and detects the link, then defines four runnables: lockedTimer and keyTimer,
     * the repeating loops; btm, the one-time startup step; and keyRunnable for pendingAction. Only
     * btm is posted here, after 3 s for carMode 1 and 1.5 s otherwise, and btm starts one of the
     * two timers. Listeners for the buttons and icons are attached last.
     */
    @Override
    protected void

    onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resumed = false;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        prefs = getSharedPreferences("Prefs", 0);
        prefsEditor = prefs.edit();
        // radio, engine, carInfo and mediaState are all still null at this point. btm later
        // assigns appState's links to carInfo and mediaState, and assigns engine and radio again.
        appState = new AppState(hostActivity, prefs, prefsEditor, radio, engine, carInfo, mediaState);
        backgroundImage = findViewById(R.id.iv_background);
        manualText = findViewById(R.id.con_manual_text);
        menuContainer = findViewById(R.id.fl_menu_frags);
        menuButton1 = findViewById(R.id.button1);
        menuButton2 = findViewById(R.id.button2);
        menuButton3 = findViewById(R.id.button3);
        menuButton4 = findViewById(R.id.button4);
        menuButton5 = findViewById(R.id.button5);
        menuButton6 = findViewById(R.id.button6);
        incomingCallLayout = findViewById(R.id.ll_incomming_call);

        btnMenu1Next = findViewById(R.id.btn_menu1_n);
        btnMenu1FastNext = findViewById(R.id.btn_menu1_nn);
        btnMenu1Prev = findViewById(R.id.btn_menu1_p);
        btnMenu1FastPrev = findViewById(R.id.btn_menu1_pp);
        btnMenu1Play = findViewById(R.id.btn_menu1_pl);

        dateText = findViewById(R.id.tv_date);
        timeText = findViewById(R.id.tv_time);
        ampmText = findViewById(R.id.tv_timeam);
        weekText = findViewById(R.id.tv_week);
        tempText = findViewById(R.id.tv_temp);

        okButton = findViewById(R.id.btn_manual_ok);
        lockImage = findViewById(R.id.lock_table);
        menu1Layout = findViewById(R.id.con_menu1);
        menu5Container = findViewById(R.id.con_menu5);
        mapView = findViewById(R.id.wv_map);
        wifiIcon = findViewById(R.id.iv_not_wifi);
        radio = new MediaPlaybackController();
        engine = new CanbusPanel();
        appState.settings = radio; // the constructor above got null for both, and initWithoutCan needs them
        appState.dataLogger = engine;

        deviceDetector = new LauncherDetector();
        auxDetector = new StatusIconController();
        phoneController = new SerialStatusReader();
        usbStorageMonitor = new UsbStorageMonitor();
        noUsbIcon = findViewById(R.id.iv_not_usb);
        try {
            radio.init(hostActivity, appState, phoneController);
            engine.initViews(hostActivity, prefs, prefsEditor, phoneController, appState);
            mediaState = new ShortcutMenu(appState);
            deviceDetector.init(hostActivity, prefs, prefsEditor);
            // The detectors are tried in a fixed order: HU first, then a serial port, then the
            // installed apk. The first match sets carMode and skips the rest, and the last branch
            // covers no match.
            if (deviceDetector.isZenviraPresent()) {// HU
                carMode = 1;
                // Hardware keys arrive here from RegistManager. A key less than 200 ms after the
                // previous one is dropped. Key 15 is taken only 200 to 999 ms after the previous
                // key. Keys 92 and 13 become delayed actions or highlight moves, and every other
                // key goes straight into pendingKey for the timer.
                RegistManager.McuKeyInfoListener keyListener = info -> {
                    try {
                        long t = System.currentTimeMillis();
                        if (t - lastKeyTime < 200) {

                        } else if (info.primary == 15) {//long press
                            if (t - lastKeyTime < 1000) {
                                pendingKey = info.primary;
                            }
                        } else if (info.primary == 92) {
                            pendingAction = 92;
                            delayHandler.postDelayed(keyRunnable, 50);
                        } else if (info.primary == 13) {
                            // On page 2, key 13 moves the 0xF00 digit 2 to 3 to 4 to 5 to 1, or
                            // any other value to 2, and copies the new digit into the 0xF0 tab
                            // nibble; for example 0x1202 becomes 0x1332. Page 3 sets
                            // settings.suspended. Page 4 cycles the 0xF0000 digit the same way,
                            // and other pages post action 1192.
                            if (carMode == 1) {
                                if ((appState.mainMode & 0xF) == 2) {
                                    if ((appState.mainMode & 0xF00) == 512) {
                                        appState.mainMode &= ~0xFF0;
                                        appState.mainMode |= 0x330;
                                    } else if ((appState.mainMode & 0xF00) == 768) {
                                        appState.mainMode &= ~0xFF0;
                                        appState.mainMode |= 0x440;
                                    } else if ((appState.mainMode & 0xF00) == 1024) {
                                        appState.mainMode &= ~0xFF0;
                                        appState.mainMode |= 0x550;
                                    } else if ((appState.mainMode & 0xF00) == 1280) {
                                        appState.mainMode &= ~0xFF0;
                                        appState.mainMode |= 0x110;
                                    } else {
                                        appState.mainMode &= ~0xFF0;
                                        appState.mainMode |= 0x220;
                                    }
                                } else if ((appState.mainMode & 0xF) == 3) {
                                    appState.settings.suspended = true;
                                } else if ((appState.mainMode & 0xF) == 4) {
                                    if ((appState.mainMode & 0xF0000) == 0x20000) {
                                        appState.mainMode &= ~0xF00F0;
                                        appState.mainMode |= 0x30030;
                                    } else if ((appState.mainMode & 0xF0000) == 0x30000) {
                                        appState.mainMode &= ~0xF00F0;
                                        appState.mainMode |= 0x40040;
                                    } else if ((appState.mainMode & 0xF0000) == 0x40000) {
                                        appState.mainMode &= ~0xF00F0;
                                        appState.mainMode |= 0x50050;
                                    } else if ((appState.mainMode & 0xf0000) == 0x50000) {
                                        appState.mainMode &= ~0xF00F0;
                                        appState.mainMode |= 0x10010;
                                    } else {
                                        appState.mainMode &= ~0xF00F0;
                                        appState.mainMode |= 0x20020;
                                    }
                                } else {
                                    pendingAction = 1192;
                                    delayHandler.postDelayed(keyRunnable, 50);
                                }
                            } else {
                                pendingAction = 1192;
                                delayHandler.postDelayed(keyRunnable, 50);
                            }
                        } else
                            pendingKey = info.primary;
                        int keyAction = info.secondary;
                        lastKeyTime = t;
                    } catch (Exception ex) {
                        logMessage("key:" + ex.toString());
                    }
                };
                RegistManager.getInstance().addMcuKeyInfoChangedListener(keyListener);
                // engine and radio receive carMode through their mode and sourceType fields before
                // the HU link is attached. This mode then shows engine speed and hides the
                // temperature and fuel rows.
                engine.mode = carMode;
                radio.sourceType = carMode;
                engine.attachHeadUnit();
                ((TextView) findViewById(R.id.tv_menu1_engspeed)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_menu1_engspeedtxt)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_menu1_engtemp)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.tv_menu1_engtmptxt)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.tv_menu1_fuelcons)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.tv_menu1_fuelconstxt)).setVisibility(View.GONE);
                if (appState.mainType == 2 || appState.mainType == 3)
                    findViewById(R.id.ll_elmdata).setVisibility(View.GONE);
            } else if (deviceDetector.hasSerialPort()) { //serial
                // One SerialSender serves both engine (serialLink) and radio (radioTuner). CAN is
                // opened here, closed by onPause, and reopened by dispatchPendingKey.
                carMode = 2;
                canBus = new SerialSender();
                engine.mode = carMode;
                radio.sourceType = carMode;
                engine.serialLink = canBus;
                radio.radioTuner = canBus;
                engine.openCan();
                ((TextView) findViewById(R.id.tv_menu1_gpsspeed)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.tv_menu1_engspeedtxt)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_menu1_engspeed)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_menu1_engtemp)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.tv_menu1_engtmptxt)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.tv_menu1_fuelcons)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.tv_menu1_fuelconstxt)).setVisibility(View.GONE);
                if (appState.mainType == 2 || appState.mainType == 3)
                    findViewById(R.id.ll_elmdata).setVisibility(View.GONE);
            } else if (deviceDetector.isCanApkInstalled()) {
                // carMode 3 also creates a SerialSender for engine and radio, but its data arrives
                // through engine.canReceiver, which is registered for three broadcast actions. An
                // APK_RETURN broadcast carrying the SOURCE_NONE ordinal is sent once at start. A
                // failure is logged and shown as a toast.
                carMode = 3; //apk
                canBus = new SerialSender();
                engine.mode = carMode;
                radio.sourceType = carMode;
                engine.serialLink = canBus;
                radio.radioTuner = canBus;
                try {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.stt.canbus.readdata");
                    filter.addAction("com.stt.SERVICE_TO_CLIENT");
                    filter.addAction("com.stt.radio.action");
                    registerReceiver(engine.canReceiver, filter);
                    Intent intent = new Intent("com.stt.action.APK_RETURN");
                    intent.putExtra("source", Source.SOURCE_NONE.ordinal());
                    sendBroadcast(intent);
                } catch (Exception ex) {
                    logMessage("e:" + ex.toString());
                    showToast("init error!" + ex.toString());
                }
                ((TextView) findViewById(R.id.textView3)).setText("Fuel");
                ((TextView) findViewById(R.id.tv_menu1_engspeed)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_menu1_engspeedtxt)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_menu1_engtemp)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_menu1_engtmptxt)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_menu1_fuelcons)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_menu1_fuelconstxt)).setVisibility(View.VISIBLE);
                if (appState.mainType == 2 || appState.mainType == 3)
                    findViewById(R.id.ll_elmdata).setVisibility(View.VISIBLE);
            } else { //other
                // With no link, the first four engine counters are zeroed and the first-page
                // labels are renamed. elmMode decides whether the engine temperature rows show.
                // Without it, layout types 4 and up keep the side labels' space (INVISIBLE), while
                // lower types collapse them (GONE).
                carMode = 0;
                engine.mode = 0;
                engine.counters[0] = 0;
                engine.counters[1] = 0;
                engine.counters[2] = 0;
                engine.counters[3] = 0;
                radio.sourceType = 0;
                ((TextView) findViewById(R.id.textView3)).setText("In-Air");
                ((TextView) findViewById(R.id.textView3_cvt)).setText("Battery");
                ((TextView) findViewById(R.id.tv_menu1_fuelcons)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.tv_menu1_fuelconstxt)).setVisibility(View.GONE);
                if (!appState.elmMode) {

                    if (appState.mainType >= 4) {
                        findViewById(R.id.tv_menu1_rightb).setVisibility(View.INVISIBLE);
                        findViewById(R.id.tv_menu1_leftb).setVisibility(View.INVISIBLE);
                    } else {
                        findViewById(R.id.tv_menu1_rightb).setVisibility(View.GONE);
                        findViewById(R.id.tv_menu1_leftb).setVisibility(View.GONE);
                    }
                    ((TextView) findViewById(R.id.tv_menu1_engspeedtxt)).setText("GPS");
                    ((TextView) findViewById(R.id.tv_menu1_engspeedtxt)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_menu1_engspeed)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_menu1_engtemp)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.tv_menu1_engtmptxt)).setVisibility(View.GONE);
                    if (appState.mainType == 2 || appState.mainType == 3)
                        findViewById(R.id.ll_elmdata).setVisibility(View.GONE);
                } else {
                    ((TextView) findViewById(R.id.tv_menu1_engspeed)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_menu1_engspeedtxt)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_menu1_engtemp)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_menu1_engtmptxt)).setVisibility(View.VISIBLE);
                    if (appState.mainType == 2 || appState.mainType == 3)
                        findViewById(R.id.ll_elmdata).setVisibility(View.VISIBLE);
                }
                // Passing a null receiver returns the last battery broadcast without registering
                // anything. Charging, full, or USB or AC power sets engine.doorOpen and keeps the
                // screen on. The two power receivers below keep both in step with later plug and
                // unplug events.
                Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;
                int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
                boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
                logMessage("pl:" + status + " " + chargePlug);
                if (isCharging || usbCharge || acCharge) {
                    engine.doorOpen = true;
                    logMessage("chg");
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                BroadcastReceiver powerConnectedReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        engine.doorOpen = true;
                        logMessage("chg");
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                };
                BroadcastReceiver powerDisconnectedReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        engine.doorOpen = false;
                        logMessage("dechg");
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                };
                // Headset state 1 sets auxPlugged, and any other value, -1 included, clears it.
                // The page 3 fragment, if open, redraws its cable icon. The intent returned at
                // registration gives the state at start without touching the fragment.
                BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        int state = intent.getIntExtra("state", -1);
                        Menu3Fragment fff;
                        if (state == 1) {
                            appState.auxPlugged = true;
                            fff = appState.screenState;
                            if (fff != null) {
                                fff.updateCableIcon();
                            }
                        } else {
                            appState.auxPlugged = false;
                            fff = appState.screenState;
                            if (fff != null) {
                                fff.updateCableIcon();
                            }
                        }
                        logMessage("aux" + state);
                    }
                };
                registerReceiver(powerConnectedReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
                registerReceiver(powerDisconnectedReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
                Intent headsetIntent = registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
                if (headsetIntent != null) {
                    int state = headsetIntent.getIntExtra("state", -1);
                    if (state == 1) {
                        appState.auxPlugged = true;
                    } else {
                        appState.auxPlugged = false;
                    }
                    logMessage("aux" + state);
                }
                // lGPSOdo holds 100 times engine.odometer, so a stored 1,234,500,000 restores an
                // odometer of 12,345,000.
                engine.lastTickTime = prefs.getLong("lGPSOdo", 0);
                engine.odometer = (int) (engine.lastTickTime / 100);
                logMessage("gpodo:" + engine.lastTickTime);
            }

            if (!appState.canEnabled)
                appState.refreshMenuVisibility();
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        } catch (Exception ex) {
            // An exception anywhere in detection is logged as HandlerInit and skips every later
            // step of that block, including the wifiManager lookup.
            logMessage("HandlerInit:" + ex.toString());
        }
        // runs while the app is locked or unlicensed
        Runnable lockedTimer = new Runnable() {
            @Override
            public void run() {
                // Each tick handles settings requests, shop results, keys, the clock and the
                // status icons, but routes no media keys: only 92 or 93 during a visible call do
                // anything, and every other key is discarded. The next tick is posted after the
                // try block, so the loop keeps running every 500 ms whatever fails.
                try {
                    if ((appState.mainMode & 0xF) == 8)
                        showSettingsMenu();
                    // While paused, serial key reads and shop polling stop. carMode 3 still moves
                    // gearCode into pendingKey on every tick, and unlike keyTimer it gives codes
                    // 16 and 17 no special treatment.
                    if (!paused) {
                        if (carMode == 2)
                            pendingKey = engine.readKey();
                        handleShopResult();
                    }
                    if (carMode == 3) {
                        pendingKey = engine.gearCode;
                        engine.gearCode = 0;
                    }
                    // The counter runs only from 10 or below and only while page 5 stays open.
                    // Leaving page 5 resets it to 100 and cancels the launch. Starting from 7, the
                    // map app launches on the eighth tick.
                    if (idleCounter <= 10) {
                        if ((appState.mainMode & 0xF) == 5) {
                            if (idleCounter == 0) {
                                idleCounter = 100;
                                if (mediaState.defaultMapIntent != null)
                                    startActivity(mediaState.defaultMapIntent);
                            } else
                                idleCounter--;
                        } else
                            idleCounter = 100;
                    }
                    // Key 92 answers and 93 rejects only while the incoming-call layout is
                    // visible; in all cases pendingKey is then set back to 0.
                    if (pendingKey != 0) {
                        logMessage("key" + pendingKey);
                        if ((pendingKey == 92 || pendingKey == 93) && incomingCallLayout.getVisibility() == View.VISIBLE) {
                            if (pendingKey == 92)
                                phoneController.answerCall();
                            else
                                phoneController.rejectCall();
                            incomingCallLayout.setVisibility(View.GONE);
                        }
                        pendingKey = 0;
                    }
                    if (!paused) {
                        if (carMode != 1)
                            phoneController.onTick(false);
                        // Clock and status work runs on even ticks. USB and polled network checks
                        // run when tickCounter is a multiple of 8, about every 4 s at 500 ms.
                        // carMode 1 asks usbStorageMonitor, and the other modes show noUsbIcon
                        // when radio reports no storage. Polling happens only when pollNetwork is
                        // set, which btm does below API 21.
                        if ((appState.tickCounter & 1) == 0) {
                            updateClock();
                            if (carMode == 1) {
                                auxDetector.refreshStatus();
                                if ((appState.tickCounter & 7) == 0) {
                                    usbStorageMonitor.updateIcon();
                                    if (appState.pollNetwork) {
                                        if (appState.connectivityManager.getActiveNetworkInfo() != null && appState.connectivityManager.getActiveNetworkInfo().isConnected()) {
                                            if (!appState.connected) {
                                                appState.connected = true;
                                                wifiIconDirty = true;
                                            }
                                        } else if (appState.connected) {
                                            appState.connected = false;
                                            wifiIconDirty = true;
                                        }
                                    }
                                }
                            } else if ((appState.tickCounter & 7) == 0) {
                                if (!radio.hasStorage())
                                    noUsbIcon.setVisibility(View.VISIBLE);
                                else
                                    noUsbIcon.setVisibility(View.GONE);
                                if (appState.pollNetwork) {
                                    if (appState.connectivityManager.getActiveNetworkInfo() != null && appState.connectivityManager.getActiveNetworkInfo().isConnected()) {
                                        if (!appState.connected) {
                                            appState.connected = true;
                                            wifiIconDirty = true;
                                        }
                                    } else if (appState.connected) {
                                        appState.connected = false;
                                        wifiIconDirty = true;
                                    }
                                }
                            }
                            // Only a dirty icon is redrawn, with wifi or wifinc chosen by
                            // appState.connected. Switching Wi-Fi off hides the icon once and
                            // marks it dirty for the next enable.
                            if (wifiManager.isWifiEnabled()) {
                                if (wifiIconDirty) {
                                    wifiIcon.setVisibility(View.VISIBLE);
                                    if (appState.connected)
                                        wifiIcon.setImageResource(R.drawable.wifi);
                                    else
                                        wifiIcon.setImageResource(R.drawable.wifinc);
                                    wifiIconDirty = false;
                                }
                                wifiWasOn = true;
                            } else if (wifiWasOn) {
                                wifiIcon.setVisibility(View.GONE);
                                wifiWasOn = false;
                                wifiIconDirty = true;
                            }
                        }
                        if (carMode != 0)
                            engine.refreshDisplay();
                        else
                            engine.updateReadings(true);
                    }
                    // Until carOk is set, linked modes with CAN enabled wait for frameData[41][0]
                    // to become non-zero. They then build the odometer from bytes 1 to 4, low byte
                    // first: 0x40, 0x42, 0x0F, 0x00 give 1,000,000. Service distances are
                    // recalculated and saved, and bCarOk and the odometer are stored.
                    if (!appState.carOk) {
                        if (carMode != 0 && appState.canEnabled) {
                            if (engine.frameData[41][0] != 0) {
                                appState.carOk = true;
                                engine.odometer = engine.frameData[41][1] & 0xff;
                                engine.odometer |= (engine.frameData[41][2] & 0xff) << 8;
                                engine.odometer |= (engine.frameData[41][3] & 0xff) << 16;
                                engine.odometer |= (engine.frameData[41][4] & 0xff) << 24;
                                engine.recalculateServices();
                                engine.saveServices();
                                prefsEditor.putInt("bCarOkodo", engine.odometer);
                                prefsEditor.putBoolean("bCarOk", appState.carOk);
                                prefsEditor.apply();
                            }
                        } else {
                            // Without CAN data the odometer is asked from the user. carOk is set
                            // before the dialog opens, so the dialog appears only once per run
                            // even if it is dismissed; bCarOk is written only by Save.
                            appState.carOk = true;
                            AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
                            builder.setTitle(R.string.odo);
                            builder.setMessage(R.string.odoq);
                            EditText text = new EditText(hostActivity);
                            text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            builder.setView(text);
                            builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    double km;
                                    try {
                                        km = Double.parseDouble(text.getText().toString());
                                    } catch (NumberFormatException ex) {
                                        logMessage("odo:" + ex.toString());
                                        return;
                                    }
                                    // The dialog value is in km, as the decimal input allows,
                                    // and stored times 1000. For example, 12345 becomes
                                    // 12,345,000. Inputs above 2,147,483 give the int maximum.
                                    // Non-numeric input is logged and nothing is saved.
                                    engine.odometer = (int) (km * 1000);
                                    engine.recalculateServices();
                                    engine.saveServices();
                                    logMessage("odo:" + engine.odometer);
                                    logMessage("service1:" + engine.serviceKm[0]);
                                    prefsEditor.putInt("bCarOkodo", engine.odometer);
                                    prefsEditor.putBoolean("bCarOk", appState.carOk);
                                    long gpsOdo = engine.odometer * 100L;
                                    appState.dataLogger.lastRefuelMillis = 0L;
                                    prefsEditor.putLong("lGPSOdo", gpsOdo);
                                    engine.lastTickTime = gpsOdo; // saveSettings writes lGPSOdo from it
                                    prefsEditor.apply();
                                }
                            });
                            builder.show();
                        }
                    }
                    // tickCounter counts 119 down to 0 and then wraps, so 0 comes once per 120
                    // ticks. updateClock and the even-tick and eighth-tick checks read it.
                    if (appState.tickCounter == 0)
                        appState.tickCounter = 119;
                    else
                        appState.tickCounter--;
                } catch (Exception ex) {
                    logMessage("mainTimerHandler:" + ex.toString());
                }
                mainHandler.postDelayed(this, 500);
            }
        };
        // Main loop while licensed. Each tick it can restore the saved source, read and route keys
        // by media source, check trial expiry and shop results, refresh clock, status and media
        // progress, set the engine's page flags for the open page, act on ignition edges, and
        // finally post itself again after 250 or 500 ms.
        Runnable keyTimer = new Runnable() {
            @Override
            public void run() {
                try {
                    // sourceDelay counts ticks. When it reaches 0 the source nibble is reloaded
                    // from radio.restoreState("ACC"). That tick then ends early and the next one
                    // runs 1000 ms later.
                    if (appState.sourceDelay != 0) {
                        appState.sourceDelay--;
                        if (appState.sourceDelay == 0) {
                            appState.mainMode = appState.mainMode & ~0xF000;
                            appState.mainMode |= radio.restoreState("ACC");
                            mainHandler.postDelayed(this, 1000);
                            return;
                        }
                    }
                    if ((appState.mainMode & 0xF) == 8)
                        showSettingsMenu();
                    if (!paused && carMode == 2)
                        pendingKey = engine.readKey();
                    // For carMode 3 the key comes from engine.gearCode. A 17 takes two ticks to
                    // clear: it becomes 16, and a 16 is then cleared without producing a key. Any
                    // other code is copied to pendingKey and gearCode is reset to 0.
                    if (carMode == 3) {
                        if (engine.gearCode == 17) {
                            engine.gearCode = 16;
                        } else {
                            if (engine.gearCode != 16)
                                pendingKey = engine.gearCode;
                            engine.gearCode = 0;
                        }
                    }
                    // Unlike lockedTimer, this only stores the CAN odometer and does not
                    // recalculate services. It also runs in any carMode once frame 41 reports
                    // data.
                    if (!appState.carOk && engine.frameData[41][0] != 0) {
                        appState.carOk = true;
                        engine.odometer = engine.frameData[41][1] & 0xff;
                        engine.odometer |= (engine.frameData[41][2] & 0xff) << 8;
                        engine.odometer |= (engine.frameData[41][3] & 0xff) << 16;
                        engine.odometer |= (engine.frameData[41][4] & 0xff) << 24;
                        prefsEditor.putInt("bCarOkodo", engine.odometer);
                        prefsEditor.putBoolean("bCarOk", appState.carOk);
                        prefsEditor.apply();
                    }
                    // Same page 5 countdown as in lockedTimer.
                    if (idleCounter <= 10) {
                        if ((appState.mainMode & 0xF) == 5) {
                            if (idleCounter == 0) {
                                idleCounter = 100;
                                if (mediaState.defaultMapIntent != null)
                                    startActivity(mediaState.defaultMapIntent);
                            } else
                                idleCounter--;
                        } else
                            idleCounter = 100;
                    }
                    // Unless it is 92 or 93 during a visible call, a key goes to the radio handler
                    // for the current source nibble, 0x1000 to 0x5000; with no source set it is
                    // dropped. During a visible call, 92 answers and 93 rejects.
                    if (pendingKey != 0) {
                        if (pendingKey != 92 && pendingKey != 93 || incomingCallLayout.getVisibility() != View.VISIBLE) {
                            if ((appState.mainMode & 0xF000) == 0x1000)
                                radio.handleRadioKey(pendingKey);
                            else if ((appState.mainMode & 0xF000) == 0x2000)
                                radio.handleBluetoothKey(pendingKey);
                            else if ((appState.mainMode & 0xF000) == 0x3000)
                                radio.handleStorageKey(pendingKey);
                            else if ((appState.mainMode & 0xF000) == 0x4000)
                                radio.handleRemoteKey(pendingKey);
                            else if ((appState.mainMode & 0xF000) == 0x5000)
                                radio.handleTvKey(pendingKey);
                        } else {
                            if (pendingKey == 92)
                                phoneController.answerCall();
                            else
                                phoneController.rejectCall();
                            incomingCallLayout.setVisibility(View.GONE);
                        }
                        pendingKey = 0;
                    }
                    // Expiry and shop results are checked only once checkTrial has set dataReady.
                    // On expiry the app locks: fragments and camera are released, activeMode and
                    // sourceMode are zeroed, the lock image shows and lockedTimer starts. This
                    // method then returns without posting itself again, so lockedTimer takes over.
                    if (appState.dataReady) {
                        if (appState.autoSync)
                            appState.syncTimeIfNeeded();
                        if (System.currentTimeMillis() - appState.timeOffset > LicenseUtil.getExpiry()) {
                            releaseResources();
                            engine.activeMode = 0;
                            radio.sourceMode = 0;
                            LicenseUtil.resetState();
                            lockImage.setVisibility(View.VISIBLE);
                            mainHandler.postDelayed(lockedTimer, 500);
                            logMessage("locked");
                            menuButton1.performClick();
                            return;
                        }
                        handleShopResult();
                    }
                    // carMode 1 ticks the phone reader only on the Bluetooth source with btMode
                    // set. carMode 3 passes true, other modes pass false, and failures are
                    // ignored.
                    if (!paused) {
                        if (carMode == 1) {
                            if ((appState.mainMode & 0xF000) == 0x2000 && radio.btMode)
                                phoneController.onTick(true);
                        } else {
                            try {
                                if (carMode == 3)
                                    phoneController.onTick(true);
                                else
                                    phoneController.onTick(false);
                            } catch (Exception ex) {
                            }
                        }
                        if ((appState.tickCounter & 1) == 0) {
                            updateClock();
                            // carMode 1 skips auxDetector while the Bluetooth source is active
                            // with btMode set.
                            if (carMode == 1) {
                                if ((appState.mainMode & 0xF000) != 0x2000 || !radio.btMode)
                                    auxDetector.refreshStatus();
                                if ((appState.tickCounter & 7) == 0) {
                                    usbStorageMonitor.updateIcon();
                                    if (appState.pollNetwork) {
                                        if (appState.connectivityManager.getActiveNetworkInfo() != null && appState.connectivityManager.getActiveNetworkInfo().isConnected()) {
                                            if (!appState.connected) {
                                                appState.connected = true;
                                                wifiIconDirty = true;
                                            }
                                        } else if (appState.connected) {
                                            appState.connected = false;
                                            wifiIconDirty = true;
                                        }
                                    }
                                }
                            } else if ((appState.tickCounter & 7) == 0) {
                                if (!radio.hasStorage())
                                    noUsbIcon.setVisibility(View.VISIBLE);
                                else
                                    noUsbIcon.setVisibility(View.GONE);
                                if (appState.pollNetwork) {
                                    if (appState.connectivityManager.getActiveNetworkInfo() != null && appState.connectivityManager.getActiveNetworkInfo().isConnected()) {
                                        if (!appState.connected) {
                                            appState.connected = true;
                                            wifiIconDirty = true;
                                        }
                                    } else if (appState.connected) {
                                        appState.connected = false;
                                        wifiIconDirty = true;
                                    }
                                }
                            }
                            if (wifiManager.isWifiEnabled()) {
                                if (wifiIconDirty) {
                                    wifiIcon.setVisibility(View.VISIBLE);
                                    if (appState.connected)
                                        wifiIcon.setImageResource(R.drawable.wifi);
                                    else
                                        wifiIcon.setImageResource(R.drawable.wifinc);
                                    wifiIconDirty = false;
                                }
                                wifiWasOn = true;
                            } else if (wifiWasOn) {
                                wifiIcon.setVisibility(View.GONE);
                                wifiWasOn = false;
                                wifiIconDirty = true;
                            }
                        } else {
                            // On odd ticks the active source refreshes its progress, with argument
                            // 1 on page 3, 2 on page 1 and 0 elsewhere. Sources 0x1000 and 0x2000
                            // update only on pages 3 and 1.
                            if ((appState.mainMode & 0xF000) == 0x3000) {
                                if ((appState.mainMode & 0xF) == 3)
                                    radio.checkProgress(1);
                                else if ((appState.mainMode & 0xF) == 1)
                                    radio.checkProgress(2);
                                else
                                    radio.checkProgress(0);
                            } else if ((appState.mainMode & 0xF000) == 0x4000) {
                                if ((appState.mainMode & 0xF) == 3)
                                    radio.updateVideoProgress(1);
                                else if ((appState.mainMode & 0xF) == 1)
                                    radio.updateVideoProgress(2);
                                else
                                    radio.updateVideoProgress(0);
                            } else if ((appState.mainMode & 0xF000) == 0x5000) {
                                if ((appState.mainMode & 0xF) == 3)
                                    radio.checkTvProgress(1);
                                else if ((appState.mainMode & 0xF) == 1)
                                    radio.checkTvProgress(2);
                                else
                                    radio.checkTvProgress(0);
                            } else if ((appState.mainMode & 0xF000) == 0x1000) {
                                if ((appState.mainMode & 0xF) == 3)
                                    radio.updateRadioInfo();
                                else if ((appState.mainMode & 0xF) == 1)
                                    radio.updateNowPlayingText();
                            } else if ((appState.mainMode & 0xF000) == 0x2000) {
                                if ((appState.mainMode & 0xF) == 3)
                                    radio.updateBluetoothTrack(true);
                                else if ((appState.mainMode & 0xF) == 1)
                                    radio.updateBluetoothTrack(false);
                            }
                        }
                        // The open page sets the engine's page flags on every tick. On page 2,
                        // carMode 0 turns the third page on only for tab 0x30. Linked modes turn
                        // on the second page for tab 0x20 and the third for 0x30, and turn both
                        // off for 0x10, 0x40 and 0x50. A tab of 0 leaves both flags as they were
                        // and skips updateMode.
                        if ((appState.mainMode & 0xF) == 1) {
                            if (carMode == 0) {
                                engine.updateReadings(true);
                            } else {
                                engine.updateDisplay(true);
                                engine.setSecondPageActive(false);
                            }
                            engine.setThirdPageActive(false);
                            engine.updateMode(appState.mainMode);
                            engine.setRoadPageActive(false);
                        } else if ((appState.mainMode & 0xF) == 2) {
                            if (carMode == 0) {
                                engine.updateReadings(false);
                                if ((appState.mainMode & 0xF0) == 48)
                                    engine.setThirdPageActive(true);
                                else
                                    engine.setThirdPageActive(false);
                                engine.updateMode(appState.mainMode);
                            } else {
                                engine.updateDisplay(false);
                                if ((appState.mainMode & 0xF0) == 16) {
                                    engine.setSecondPageActive(false);
                                    engine.setThirdPageActive(false);
                                    engine.updateMode(appState.mainMode);
                                } else if ((appState.mainMode & 0xF0) == 32) {
                                    engine.setSecondPageActive(true);
                                    engine.setThirdPageActive(false);
                                    engine.updateMode(appState.mainMode);
                                } else if ((appState.mainMode & 0xF0) == 48) {
                                    engine.setSecondPageActive(false);
                                    engine.setThirdPageActive(true);
                                    engine.updateMode(appState.mainMode);
                                } else if ((appState.mainMode & 0xF0) == 64) {
                                    engine.setSecondPageActive(false);
                                    engine.setThirdPageActive(false);
                                    engine.updateMode(appState.mainMode);
                                } else if ((appState.mainMode & 0xF0) == 80) {
                                    engine.setSecondPageActive(false);
                                    engine.setThirdPageActive(false);
                                    engine.updateMode(appState.mainMode);
                                }
                            }
                            engine.setRoadPageActive(false);
                        } else {
                            // The native map page updates location every tick and its info panel
                            // every other tick. This only happens while menu 5 uses the native map
                            // (defaultMap 0) and that map exists.
                            if ((appState.mainMode & 0xF) == 5 && appState.defaultMap == 0 && appState.mapFragment != null
                                    && appState.mapFragment.mapView != null) {
                                if (carMode == 0) {
                                    engine.updateReadings(true);
                                } else {
                                    engine.updateDisplay(true);
                                    engine.setSecondPageActive(false);
                                }
                                appState.mapFragment.addPositionMarker();
                                if ((appState.tickCounter & 1) == 0)
                                    appState.mapFragment.updateLabels();
                            } else if (carMode == 0) {
                                engine.updateReadings(false);
                            } else {
                                engine.updateDisplay(false);
                                engine.setSecondPageActive(false);
                            }
                            engine.setThirdPageActive(false);
                            engine.updateMode(appState.mainMode);
                            // Page 4 turns the road page on and refreshes navFragment on every
                            // tick; all other pages turn it off.
                            if ((appState.mainMode & 0xF) == 4) {
                                engine.setRoadPageActive(true);
                                if (navFragment != null)
                                    navFragment.refreshValues();
                            } else {
                                engine.setRoadPageActive(false);
                            }
                        }
                    } else {
                        // While paused, only readings and mode are updated, all extra pages are
                        // turned off, and the storage source (0x3000) still checks its progress.
                        if (carMode == 0) {
                            engine.updateReadings(false);
                        } else {
                            engine.updateDisplay(false);
                            engine.setSecondPageActive(false);
                        }
                        engine.setThirdPageActive(false);
                        engine.updateMode(appState.mainMode);
                        engine.setRoadPageActive(false);
                        if ((appState.mainMode & 0xF000) == 0x3000)
                            radio.checkProgress(0);
                        // Without live CAN data, or on carMode 0 without an ELM connection, the
                        // engine is reported off. This happens while the logger says it is running
                        // but the speed is under 5, or under 15 with no GPS fix.
                        if ((!appState.canEnabled || carMode == 0 && !appState.btConnected)
                                && appState.dataLogger.active3 && (appState.dataLogger.speed < 5
                                || appState.dataLogger.speed < 15 && !appState.dataLogger.gpsActive)) {
                            engine.active3 = false;
                            engine.ignitionState = "OFF";
                            engine.textColor = 0xff000000;
                            engine.infoText.setBackgroundColor(0);
                        }
                    }
                    if (appState.tickCounter == 0)
                        appState.tickCounter = 119;
                    else
                        appState.tickCounter--;
                    // wasOff is true after onIgnitionOn has run and false after onIgnitionOff.
                    // Each of the two calls therefore fires once per edge, and settings are saved
                    // on the falling edge. A pending radio restart re-runs onIgnitionOn on every
                    // tick until radio.pausedByPlay clears.
                    if (engine.ignitionState.equals("OFF")) {
                        if (wasOff) {
                            appState.saveSettings(true);
                            wasOff = false;
                            radio.pauseIfPlaying();
                        }
                    } else if (!wasOff) {
                        radio.resumePlayback();
                        wasOff = true;
                    } else if (radio.pausedByPlay) {
                        radio.resumePlayback();
                    }
                } catch (Exception ex) {
                    logMessage("mainTimerHandler:" + ex.toString());
                }
                // An open menu halves the tick interval to 250 ms, which also halves the time
                // covered by a full tickCounter cycle.
                if (appState.menuOpen)
                    mainHandler.postDelayed(this, 250);
                else
                    mainHandler.postDelayed(this, 500);
            }
        };
        // Runs once after onCreate. It notes a new day for the spoken welcome, sets up network
        // tracking and layout margins, builds ShopClient, checks the license and starts keyTimer
        // or lockedTimer; a new day moves the first tick from 800 to 1500 ms. It then sets up the
        // speed gauges and, unless the setup screen is showing, opens page 1, schedules weather
        // and plays the welcome.
        Runnable btm = new Runnable() {
            public void run() {
                appState.scaleClockText();
                int newDay = 0;
                try {
                    // newDay is set only when speechEnabled is on and the day of year differs from
                    // appState.dayOfYear, which is then updated to the current day.
                    if (appState.speechEnabled) {
                        Date cureDate = new Date(System.currentTimeMillis());
                        SimpleDateFormat sdfc = new SimpleDateFormat("D");
                        int d = Integer.parseInt(sdfc.format(cureDate));
                        if (d != appState.dayOfYear) {
                            newDay = 1;
                            appState.dayOfYear = d;
                        }
                    }
                    // On API 21 and up, a Wi-Fi network callback keeps connected and wifiIconDirty
                    // current. Below that, pollNetwork makes the timers check on every eighth
                    // tick. The check right after this covers a network that is already up at
                    // start.
                    if (Build.VERSION.SDK_INT >= 21) {
                        NetworkRequest request = new NetworkRequest.Builder()
                                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();

                        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                            @Override
                            public void onAvailable(Network network) {
                                super.onAvailable(network);
                                wifiIconDirty = true;
                                appState.connected = true;
                            }

                            @Override
                            public void onLost(Network network) {
                                super.onLost(network);

                                wifiIconDirty = true;
                                appState.connected = false;
                            }
                        };
                        appState.connectivityManager = (ConnectivityManager) getSystemService(
                                Context.CONNECTIVITY_SERVICE);
                        appState.connectivityManager.registerNetworkCallback(request, networkCallback);
                    } else {
                        appState.pollNetwork = true;
                        appState.connectivityManager = (ConnectivityManager) getSystemService(
                                Context.CONNECTIVITY_SERVICE);
                        logMessage("android4:" + (int) engine.frameData[25][0]);

                    }
                    if (appState.connectivityManager.getActiveNetworkInfo() != null && appState.connectivityManager.getActiveNetworkInfo().isConnected() && !appState.connected) {
                        appState.connected = true;
                        wifiIconDirty = true;
                    }
                    // The margins are measured once, after layout. The outer listener removes
                    // itself and adds one on ll_top, which also removes itself before reading
                    // sizes. The width of linearLayout2 becomes marginLeft and the height of
                    // ll_top becomes marginTop, and errors are ignored.
                    LinearLayout topContainer = findViewById(R.id.linearLayout2);
                    topContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    try {
                                        topContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        LinearLayout leftContainer = findViewById(R.id.ll_top);
                                        leftContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                                    @Override
                                                    public void onGlobalLayout() {
                                                        try {
                                                            leftContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                            appState.marginLeft = topContainer.getMeasuredWidth();
                                                            appState.marginTop = leftContainer.getMeasuredHeight();
                                                            logMessage("lt view ok!");
                                                        } catch (Exception ex) {
                                                        }
                                                    }
                                                });
                                    } catch (Exception ex) {
                                    }
                                }
                            });
                    if (carMode == 0) {
                        engine.infoText.setBackgroundColor(0x00000000);
                        engine.averageLabel.setVisibility(View.GONE);
                        showToast(getResources().getString(R.string.mcunotsupported));
                    } else if (carMode == 1) {
                        showToast(getResources().getString(R.string.welcome));
                    } else if (carMode == 2) {
                        showToast(getResources().getString(R.string.welcome));
                    } else if (carMode == 3) {
                        showToast(getResources().getString(R.string.welcome));
                    }
                    // ShopClient is built only now. The lines that follow point appState at the
                    // finished helpers, in place of the nulls its constructor received.
                    carInfo = new ShopClient();
                    carInfo.init(hostActivity, prefs, prefsEditor);
                    carInfo.setMode(engine.readCurrentMode());
                    appState.dataCallback = carInfo;
                    appState.dataLogger = engine;
                    appState.settings = radio;
                    appState.mainState = mediaState;
                    carInfo.setToken(engine.getStatusByte());
                    // A code that passes validateCode lets checkTrial choose between keyTimer and
                    // lockedTimer; a code that fails goes straight to the locked path below.
                    if (carInfo.validateCode(LicenseUtil.buildKeyString(carInfo.now(), carInfo.getMode(), carInfo.getToken(), carMode))) {
                        engine.restoreState(LicenseUtil.parseHexWord(carInfo.getCode()), true);
                        if (checkTrial(carInfo.getCode(), carInfo.getStoredSession(), carMode) == 1) {
                            // At most one permission is requested per launch: the first missing
                            // one in the order MANAGE_EXTERNAL_STORAGE (API 30 and up only), read
                            // storage, write storage, fine location, coarse location.
                            if (Build.VERSION.SDK_INT >= 21) {
                                if (Build.VERSION.SDK_INT > 29 && ContextCompat.checkSelfPermission(hostActivity, "android.permission.MANAGE_EXTERNAL_STORAGE") !=
                                        PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(hostActivity,
                                            new String[]{Manifest.permission.MANAGE_EXTERNAL_STORAGE},
                                            0);
                                } else if (ContextCompat.checkSelfPermission(hostActivity, "android.permission.READ_EXTERNAL_STORAGE") !=
                                        PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(hostActivity,
                                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                            0);
                                } else if (ContextCompat.checkSelfPermission(hostActivity, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                                        PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(hostActivity,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            0);
                                } else if (ContextCompat.checkSelfPermission(hostActivity, "android.permission.ACCESS_FINE_LOCATION") !=
                                        PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(hostActivity,
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                            0);
                                } else if (ContextCompat.checkSelfPermission(hostActivity, "android.permission.ACCESS_COARSE_LOCATION") !=
                                        PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(hostActivity,
                                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                            0);
                                }
                            }
                            engine.startCanReading();
                            radio.detectUsbPath();
                            // The lock image is hidden for every carMode. On carMode 0 with
                            // elmMode, the missing-Bluetooth icon and loading view show, and 500
                            // ms later scanning is set and the Bluetooth dialog opens. While
                            // scanning is set the page buttons stay blocked.
                            if (carMode == 0) {
                                lockImage.setVisibility(View.GONE);
                                if (appState.elmMode) {
                                    findViewById(R.id.iv_not_bt).setVisibility(View.VISIBLE);
                                    appState.loadingView.setVisibility(View.VISIBLE);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            appState.scanning = true;
                                            appState.showBluetoothDialog(true);
                                        }
                                    }, 500);
                                }
                            } else if (carMode == 1) {
                                lockImage.setVisibility(View.GONE);
                            } else if (carMode == 2) {
                                lockImage.setVisibility(View.GONE);
                            } else if (carMode == 3) {
                                lockImage.setVisibility(View.GONE);
                            }
                            appState.mainMode |= 0x100;
                            appState.sourceDelay = 4; // keyTimer restores the saved source on its 4th tick
                            engine.init();
                            if (newDay == 0)
                                mainHandler.postDelayed(keyTimer, 800);
                            else
                                mainHandler.postDelayed(keyTimer, 1500);
                        } else {
                            // Without a valid key or a running trial, autoSync is turned off and
                            // lockedTimer starts.
                            appState.autoSync = false;
                            if (newDay == 0)
                                mainHandler.postDelayed(lockedTimer, 800);
                            else
                                mainHandler.postDelayed(lockedTimer, 1500);
                        }
                        // When the stored revision is not 41, a car-model or new-revision dialog
                        // may show and revision 41 is written. Linked modes then apply it at once,
                        // set setupDone and switch to the manual screen with the sync text. On
                        // carMode 0 the edit waits in the shared editor until a later apply.
                        String rev = prefs.getString("revision", "");
                        if (!rev.equals("41")) {
                            if (!prefs.contains("iCarModel") && carMode != 0 && (carMode == 3 || rev == "")) {
                                appState.showCarModelDialog();
                            } else if (rev != "" || carMode != 0) {
                                appState.showNewRevisionDialog();
                            }

                            prefsEditor.putString("revision", "41");
                            if (carMode != 0) {
                                prefsEditor.apply();
                                setupDone = true;
                                findViewById(R.id.con_main).setVisibility(View.GONE);
                                manualText.setText(getResources().getString(R.string.sync));
                                findViewById(R.id.con_manual).setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Even with an invalid code, engine state is restored from carInfo's code,
                        // and the saved source plus bit 0x100 are merged into mainMode. Settings
                        // are saved with false and lockedTimer runs; carMode 3 also asks for the
                        // car model.
                        if (carMode == 3)
                            appState.showCarModelDialog();
                        appState.autoSync = false;
                        engine.restoreState(LicenseUtil.parseHexWord(carInfo.getCode()), true);
                        appState.mainMode = appState.mainMode | (radio.restoreState("ACC") | 0x100);
                        appState.saveSettings(false);
                        if (newDay != 0)
                            mainHandler.postDelayed(lockedTimer, 1500);
                        else
                            mainHandler.postDelayed(lockedTimer, 800);
                    }
                    // If nothing has loaded radio.settings, it gets a default with sourceid 0, so
                    // later writes such as the radiolink put in showMenu1 have an object to go
                    // into.
                    if (radio.settings == null)
                        radio.settings = new JSONObject("{\"sourceid\":\"0\"}");
                    updateClock();
                    phoneController.init(hostActivity, carMode);
                    if (carMode == 1) {
                        auxDetector.init(hostActivity, phoneController);
                        usbStorageMonitor.checkUsbStorage(hostActivity);
                    }
                } catch (Exception ex) {
                    logMessage("btm:" + ex.toString());
                }
                // The gauges are set up in their own try, so a failure above does not skip them.
                // The main gauge spans 0 to 200 in steps of 20 with whole-number labels. The side
                // gauges of types 5 and 6 span 0 to 100 in steps of 10.
                try {
                    appState.avgSpeed = hostActivity.findViewById(R.id.speedometer);
                    appState.avgSpeed.appState = appState;
                    if (appState.mainType == 6) {
                        appState.avgSpeedCounter = hostActivity.findViewById(R.id.speedometerleft);
                        appState.avgSpeedCounter.appState = appState;
                        appState.avgSpeedCounter.setMaxSpeed(100.0);
                        appState.avgSpeedCounter.setMajorTickStep(10.0);
                        appState.topSpeedView = hostActivity.findViewById(R.id.speedometerright);
                        appState.topSpeedView.appState = appState;
                        appState.topSpeedView.setMaxSpeed(100.0);
                        appState.topSpeedView.setMajorTickStep(10.0);
                    } else if (appState.mainType == 5) {
                        appState.topSpeedView = hostActivity.findViewById(R.id.speedometerright);
                        appState.topSpeedView.appState = appState;
                        appState.topSpeedView.setMaxSpeed(100.0);
                        appState.topSpeedView.setMajorTickStep(10.0);
                    }
                    appState.avgSpeed.setLabelConverter(new SpeedometerView.LabelFormatter() {
                        @Override
                        public String format(double value, double maxSpeed) {

                            return String.valueOf((int) Math.round(value));
                        }
                    });

                    appState.avgSpeed.setMaxSpeed(200.0);
                    appState.avgSpeed.setMajorTickStep(20.0);
                    appState.avgSpeed.setMinorTicks(1);
                    // Types 1 and 3 use 12-point labels when the screen is at most 1600 pixels
                    // wide.
                    if (appState.mainType == 1 || appState.mainType == 3) {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        logMessage("h: " + dm.heightPixels + " w: " + dm.widthPixels);
                        if (dm.widthPixels <= 1600) {
                            appState.avgSpeed.setLabelTextSize(12);
                        }
                    }
                    // Colour bands as ARGB values: green from 30 to 100, yellow from 100 to 120,
                    // red from 120 to 200.
                    appState.avgSpeed.addRange(30.0, 100.0, 0xFF00FF00);
                    appState.avgSpeed.addRange(100.0, 120.0, 0xFFFFFF00);
                    appState.avgSpeed.addRange(120.0, 200.0, 0xFFFF0000);
                } catch (Exception ex) {
                    logMessage("speedo:" + ex.toString());
                }
                // None of this runs while the manual screen set up by the revision check is
                // showing.
                if (!setupDone) {
                    menuButton1.performClick();
                    appState.navigationState = new WeatherFetcher(appState);
                    // Weather is only fetched on carMode 0 and 2: first after 15 s, then hourly. A
                    // latitude of 0.0 (no GPS fix) skips the fetch, as does having no network.
                    if (carMode == 0 || carMode == 2) {
                        appState.navigationState.showWeather();
                        timerHandler = new Handler();
                        timerHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (appState.dataLogger.latitude != 0.0 && (appState.connected || (appState.connectivityManager != null && appState.connectivityManager.getActiveNetworkInfo() != null && appState.connectivityManager.getActiveNetworkInfo().isConnected())))
                                        appState.navigationState.fetch();
                                    timerHandler.postDelayed(this, 60 * 60 * 1000);
                                } catch (Exception ex) {
                                }
                            }
                        }, 15000);
                    }
                    // Car images are refreshed only for linked modes with a carModel above 1.
                    if (carMode != 0 && appState.carModel > 1)
                        appState.updateCarImages();
                    // On a new day a welcome clip plays in the language given by the lang
                    // resource, fa or otherwise en. A playing track is paused first. After 1 s the
                    // clip is stopped and released and the track restarts; appState.settings is
                    // radio, so the same player resumes.
                    if (newDay != 0) {
                        try {
                            boolean isPlayed = false;
                            if (radio.audioPlayer != null && radio.audioPlayer.isPlaying()) {
                                radio.audioPaused = true;
                                radio.audioPlayer.pause();
                                isPlayed = true;
                            }
                            if (getResources()
                                    .getString(R.string.lang)
                                    .equals("fa")) {
                                engine.alertPlayer =
                                        MediaPlayer.create(
                                                hostActivity, R.raw.sp_wel_fa);
                            } else {
                                engine.alertPlayer =
                                        MediaPlayer.create(
                                                hostActivity, R.raw.sp_wel_en);
                            }
                            engine.alertPlayer.start();
                            engine.soundHandler = new Handler();
                            final boolean isPlayed2 = isPlayed;
                            engine.soundHandler.postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            try {
                                                if (engine.alertPlayer != null) {
                                                    engine.alertPlayer.stop();
                                                    engine.alertPlayer.release();
                                                    engine.alertPlayer = null;
                                                }
                                                if (isPlayed2) {
                                                    appState.settings.audioPaused = false;
                                                    appState.settings.audioPlayer.start();
                                                }
                                            } catch (Exception ex) {
                                            }
                                        }
                                    },
                                    1000);

                        } catch (Exception ex) {
                            logMessage("wel:" + ex.toString());
                        }
                    }
                }
            }
        };
        // Acts on pendingAction once, 50 or 100 ms after a key set it. Any value other than 92 or
        // 1192 is simply cleared, and an exception also clears it and is logged as gm.
        keyRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Action 92 answers a visible call. Otherwise, while paused, it brings the
                    // activity back with its own intent; when not paused it steps pages 1, 2, 3,
                    // 4, 5 and back to 1, and pages 6 to 9 go to page 1.
                    if (pendingAction == 92) {
                        pendingAction = 0;
                        if (incomingCallLayout.getVisibility() == View.VISIBLE) {
                            phoneController.answerCall();
                            incomingCallLayout.setVisibility(View.GONE);
                        } else if (paused) {
                            startActivity(hostActivity.getIntent());
                        } else if ((appState.mainMode & 0xF) == 1) {
                            showMenu2();
                        } else if ((appState.mainMode & 0xF) == 2) {
                            showMenu3();
                        } else if ((appState.mainMode & 0xF) == 3) {
                            showMenu4();
                        } else if ((appState.mainMode & 0xF) == 4) {
                            showMenu5();
                        } else
                            showMenu1();
                    } else if (pendingAction == 1192) {
                        // Action 1192 opens the highlighted item, clearing the 0xF0 tab nibble
                        // first. On page 2 the 0xF00 digit picks selectEcu (2), selectServices
                        // (3), selectAssistant (4), selectAlarms (5) or else selectBcm. On page 3
                        // the source nibble picks a tab, and on page 4 the 0xF0000 digit does.
                        // Without the fragment nothing happens.
                        pendingAction = 0;
                        if ((appState.mainMode & 0xF) == 2) {
                            if (appState.carModelState != null) {
                                if ((appState.mainMode & 0xF00) == 0x200) {
                                    appState.mainMode &= ~0xF0;
                                    appState.carModelState.selectEcu();
                                } else if ((appState.mainMode & 0xF00) == 0x300) {
                                    appState.mainMode &= ~0xF0;
                                    appState.carModelState.selectServices();
                                } else if ((appState.mainMode & 0xF00) == 0x400) {
                                    appState.mainMode &= ~0xF0;
                                    appState.carModelState.selectAssistant();
                                } else if ((appState.mainMode & 0xF00) == 0x500) {
                                    appState.mainMode &= ~0xF0;
                                    appState.carModelState.selectAlarms();
                                } else {
                                    appState.mainMode &= ~0xF0;
                                    appState.carModelState.selectBcm();
                                }
                            }
                        } else if ((appState.mainMode & 0xF) == 3) {
                            if (appState.screenState != null) {
                                if ((appState.mainMode & 0xF000) == 0x2000) {
                                    appState.mainMode &= ~0xF0;
                                    appState.screenState.selectStorageTab();
                                } else if ((appState.mainMode & 0xF000) == 0x3000) {
                                    appState.mainMode &= ~0xF0;
                                    appState.screenState.selectVideoTab();
                                } else if ((appState.mainMode & 0xF000) == 0x4000) {
                                    appState.mainMode &= ~0xF0;
                                    appState.screenState.selectTvTab();
                                } else if ((appState.mainMode & 0xF000) == 0x5000) {
                                    appState.mainMode &= ~0xF0;
                                    appState.screenState.selectRadioTab();
                                } else {
                                    appState.mainMode &= ~0xF0;
                                    appState.screenState.selectAuxTab();
                                }
                            }
                        } else if ((appState.mainMode & 0xF) == 4) {
                            if (navFragment != null) {
                                if ((appState.mainMode & 0xF0000) == 0x20000) {
                                    appState.mainMode &= ~0xF0;
                                    navFragment.showHistoryTab();
                                } else if ((appState.mainMode & 0xF0000) == 0x30000) {
                                    appState.mainMode &= ~0xF0;
                                    navFragment.showCameraTab();
                                } else if ((appState.mainMode & 0xF0000) == 0x40000) {
                                    appState.mainMode &= ~0xF0;
                                    navFragment.showRecordTab();
                                } else if ((appState.mainMode & 0xF0000) == 0x50000) {
                                    appState.mainMode &= ~0xF0;
                                    navFragment.showInfoTab();
                                } else {
                                    appState.mainMode &= ~0xF0;
                                    navFragment.showDetailTab();
                                }
                            }
                        } else if ((appState.mainMode & 0xF000) == 0x1000) { //source
                            // On any other page, 1192 moves the source from 0x1000 to 0x2000
                            // (stopAllSources), from 0x2000 to 0x3000 (startMedia), and from
                            // anything else to 0x1000 (startRadio). So 0x4000, 0x5000 and no
                            // source all go to the radio.
                            appState.mainMode &= ~0xF000;
                            appState.mainMode |= 0x2000;
                            radio.stopAllSources();
                        } else if ((appState.mainMode & 0xF000) == 0x2000) {
                            appState.mainMode &= ~0xF000;
                            appState.mainMode |= 0x3000;
                            radio.startMedia();
                        } else {
                            appState.mainMode &= ~0xF000;
                            appState.mainMode |= 0x1000;
                            radio.startRadio();
                        }
                    } else pendingAction = 0;
                } catch (Exception ex) {
                    pendingAction = 0;
                    logMessage("gm:" + ex.toString());
                }
            }
        };
        if (carMode == 1) {
            mainHandler.postDelayed(btm, 3000);
        } else mainHandler.postDelayed(btm, 1500);
        wifiIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                startActivity(i);
            }
        });
        // The Bluetooth, battery and signal icons open their screens only on carMode 1, through
        // custom intent actions; other modes ignore the tap.
        findViewById(R.id.iv_not_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (carMode == 1) {
                    Intent i = new Intent("android.bluetooth_btsettings");
                    startActivity(i);
                }
            }
        });
        findViewById(R.id.iv_not_bat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (carMode == 1) {
                    Intent i = new Intent("android.bluetooth_btdial");
                    startActivity(i);
                }
            }
        });
        findViewById(R.id.iv_not_signal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (carMode == 1) {
                    Intent i = new Intent("android.bluetooth_btdial");
                    startActivity(i);
                }
            }
        });
        // Tapping the lock image asks appState to check the connection again.
        lockImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appState.checkConnection();
            }
        });
        // The first press on the manual screen requests read and write storage only when both are
        // missing. It shows sync2 on carMode 0 or sync otherwise, sets setupDone and applies
        // revision 41. Any press while setupDone is set closes serial CAN and exits the process.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (setupDone) {
                    if (carMode == 2)
                        engine.closeCan();
                    System.exit(0);
                } else {
                    if (Build.VERSION.SDK_INT >= 21 && ContextCompat.checkSelfPermission(hostActivity, "android.permission.READ_EXTERNAL_STORAGE") !=
                            PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(hostActivity, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                            PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(hostActivity,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                0);
                    }
                    if (carMode == 0)
                        manualText.setText(getResources().getString(R.string.sync2));
                    else manualText.setText(getResources().getString(R.string.sync));
                    setupDone = true;
                    prefsEditor.putString("revision", "41");
                    prefsEditor.apply();
                }
            }
        });
        // Long-pressing button 3 arms key learning: it installs long-press handlers that open
        // showKeySetup for slots 1 to 7 on next, prev, fast next, fast prev, play, button 2 and
        // button 4. Each handler returns false, leaving the long press unconsumed, so the view's
        // normal click can still follow on release.
        menuButton3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                findViewById(R.id.btn_menu1_n).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        showKeySetup(getResources().getString(R.string.setkeyNext), 1);
                        return false;
                    }
                });
                findViewById(R.id.btn_menu1_p).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        showKeySetup(getResources().getString(R.string.setkeyPrev), 2);
                        return false;
                    }
                });
                findViewById(R.id.btn_menu1_nn).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        showKeySetup(getResources().getString(R.string.setkeyFF), 3);
                        return false;
                    }
                });
                findViewById(R.id.btn_menu1_pp).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        showKeySetup(getResources().getString(R.string.setkeyPP), 4);
                        return false;
                    }
                });
                // The play button is reached through appState.settings, which is radio.
                appState.settings.playButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        showKeySetup(getResources().getString(R.string.setkeyPlayPause), 5);
                        return false;
                    }
                });
                menuButton2.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        showKeySetup(getResources().getString(R.string.setkeyNextMenu), 6);
                        return false;
                    }
                });
                menuButton4.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        showKeySetup(getResources().getString(R.string.setkeyNextSubMenu), 7);
                        return false;
                    }
                });
                showToast(getResources().getString(R.string.setkeyenabled));
                return false;
            }
        });
        // Long-pressing button 5 exits the process after 1 s. Settings are saved first only when
        // both engine.activeMode and radio.sourceMode are non-zero.
        menuButton5.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    if (engine.activeMode != 0 && radio.sourceMode != 0)
                        appState.saveSettings(true);
                    // Serial CAN is closed before the delayed exit, as in the other exit paths.
                    if (carMode == 2)
                        engine.closeCan();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            System.exit(0);
                        }
                    }, 1000);
                } catch (Exception ex) {
                    logMessage("close:" + ex.toString());
                }
                return false;
            }
        });
        // Tapping the temperature opens the weather page as mode 9. It is ignored while the busy flag (scanning)
        // is set or when the page is already open.
        tempText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (appState.scanning) return;
                    if ((appState.mainMode & 0xf) == 9) return;
                    clearMenuState();
                    // clearMenuState has just set menuState to null, so a tap that reaches this
                    // point normally builds a new WeatherFragment.
                    if (appState.menuState == null) {
                        fragmentManager = getSupportFragmentManager();
                        fragmentTransaction = fragmentManager.beginTransaction();
                        appState.menuState = new WeatherFragment(appState);
                        fragmentTransaction.replace(R.id.fl_menu_frags, appState.menuState);
                        fragmentTransaction.commit();
                        menuContainer.setVisibility(View.VISIBLE);
                    }
                    // A latitude of 0.0 (no GPS fix) shows gpserr instead of fetching.
                    if (appState.dataLogger.latitude == 0.0)
                        showToast(getResources().getString(R.string.gpserr));
                    else if (appState.connected || (appState.connectivityManager != null && appState.connectivityManager.getActiveNetworkInfo() != null && appState.connectivityManager.getActiveNetworkInfo().isConnected())) {
                        appState.navigationState.fetch();
                    } else
                        showToast(getResources().getString(R.string.nonet));
                    // The page nibble becomes 9 even when the fetch was skipped for lack of a GPS
                    // fix or network.
                    appState.mainMode &= ~0xF;
                    appState.mainMode |= 9;
                } catch (Exception ex) {
                    logMessage("t:" + ex.toString());
                }
            }
        });
        menuButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu1();
            }
        });
        menuButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu2();
            }
        });
        menuButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu3();
            }
        });
        menuButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu4();
            }
        });
        menuButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu5();
            }
        });

        // Opens the apps menu as mode 6. scanning acts as a busy flag for the 200 ms until the
        // fragment is attached: the other menu buttons and handleShopResult skip while it is set.
        // It is cleared even if the attach fails.
        menuButton6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appState.scanning) return;
                appState.loadingView.setVisibility(View.VISIBLE);
                appState.scanning = true;
                clearMenuState();
                menuButton6.setBackgroundColor(0xffffffff);
                menuButton6.setColorFilter(0xff000000);
                menuContainer.removeAllViews();
                menuContainer.setVisibility(View.VISIBLE);
                appState.mainMode &= ~0xF;
                appState.mainMode |= 6;
                menuHandler = new Handler();
                menuHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            fragmentManager = getSupportFragmentManager();
                            fragmentTransaction = fragmentManager.beginTransaction();
                            appsMenuFragment = new AppsFragment(appState);
                            fragmentTransaction.replace(R.id.fl_menu_frags, appsMenuFragment);
                            fragmentTransaction.commit();
                        } catch (Exception ex) {
                            logMessage("AppsH:" + ex.toString());
                        }
                        appState.loadingView.setVisibility(View.GONE);
                        appState.scanning = false;
                    }
                }, 200);
            }
        });

        // The transport buttons only queue key codes 20, 19, 100, 99 and 15, the same ones
        // onKeyDown maps to. keyTimer routes them by media source on its next tick; lockedTimer
        // discards them.
        btnMenu1Next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pendingKey = 20;
            }
        });
        btnMenu1Prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pendingKey = 19;
            }
        });
        btnMenu1FastNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pendingKey = 100;
            }
        });
        btnMenu1FastPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pendingKey = 99;
            }
        });
        btnMenu1Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pendingKey = 15;
            }
        });
        radio.setMediaLayoutVisible(appState.showMediaTitle);
        logMessage("onCreate");
    }

    /**
     * The USB monitor's receiver is released only if the monitor was created.
     */
    @Override
    protected void

    onDestroy() {
        if (usbStorageMonitor != null) usbStorageMonitor.releaseReceiver();
        super.onDestroy();
    }

    /**
     * In learning mode, the key code is stored in the slot named by keySetupSlot, both in appState
     * and in prefs. Otherwise it is mapped to the same pendingKey codes the on-screen buttons use,
     * or queued as action 92 or 1192 after 100 ms. Slots are tested in order, so when two slots
     * share a key code the first one wins.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (appState.keySetupSlot != 0) {
            if (appState.keySetupSlot == 1) {
                appState.keyMediaNext = keyCode;
                appState.prefsEditor.putInt("keyMediaNext", keyCode);
            } else if (appState.keySetupSlot == 2) {
                appState.keyMediaPrev = keyCode;
                appState.prefsEditor.putInt("keyMediaPrev", keyCode);
            } else if (appState.keySetupSlot == 3) {
                appState.keyMediaFF = keyCode;
                appState.prefsEditor.putInt("keyMediaFF", keyCode);
            } else if (appState.keySetupSlot == 4) {
                appState.keyMediaPP = keyCode;
                appState.prefsEditor.putInt("keyMediaPP", keyCode);
            } else if (appState.keySetupSlot == 5) {
                appState.keyMediaPlayPause = keyCode;
                appState.prefsEditor.putInt("keyMediaPlayPause", keyCode);
            } else if (appState.keySetupSlot == 6) {
                appState.keyMediaNextMenu = keyCode;
                appState.prefsEditor.putInt("keyMediaNextMenu", keyCode);
            } else if (appState.keySetupSlot == 7) {
                appState.keyMediaNextSubMenu = keyCode;
                appState.prefsEditor.putInt("keyMediaNextSubMenu", keyCode);
            }
            appState.keySetupSlot = 0;
            // Learning ends after one key: the preference is applied, the hint hidden and a saved
            // toast shown.
            appState.prefsEditor.apply();
            findViewById(R.id.tv_setkey).setVisibility(View.GONE);
            showToast(getResources().getString(R.string.saved));
        } else {
            // Slots are compared in a fixed order. For example, with keyMediaNext stored as 87,
            // pressing key 87 sets pendingKey to 20, the same code the on-screen next button uses.
            if (keyCode == appState.keyMediaNext) {
                pendingKey = 20;
            } else if (keyCode == appState.keyMediaPrev) {
                pendingKey = 19;
            } else if (keyCode == appState.keyMediaFF) {
                pendingKey = 100;
            } else if (keyCode == appState.keyMediaPP) {
                pendingKey = 99;
            } else if (keyCode == appState.keyMediaPlayPause) {
                pendingKey = 15;
            } else if (keyCode == appState.keyMediaNextMenu) {
                pendingAction = 92;
                delayHandler.postDelayed(keyRunnable, 100);
            } else if (keyCode == appState.keyMediaNextSubMenu) {
                pendingAction = 1192;
                delayHandler.postDelayed(keyRunnable, 100);
            }
        }
        logMessage("keycode:" + keyCode);
        logMessage("ekey:" + event.getKeyCode());
        // Every key is logged and passed to super, so default handling such as back still runs.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only adds a low mem toast after the framework call.
     */
    @Override
    public void

    onLowMemory() {
        super.onLowMemory();
        showToast("low mem");
    }

    /**
     * A new intent that arrives before the first full onResume ends the process, closing serial
     * CAN first. After that it is only logged.
     */
    @Override
    protected void

    onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!resumed) {
            if (carMode == 2)
                engine.closeCan();
            System.exit(0);
        }
        logMessage("newintent");
    }

    /**
     * Stores the active source in pausedMode: the LogicHelper source id for HU, radio.frequency
     * for apk, and the canBus timeout for serial, where CAN is also closed. It then sets paused
     * and releases fragments, camera and the phone reader. carMode 0 leaves pausedMode unchanged.
     * While webLoading is set only skipTick is raised, and any error is dropped.
     */
    @Override
    protected void

    onPause() {
        super.onPause();
        try {
            logMessage("pause");
            if (radio != null)
                radio.skipTick = true;
            if (webLoading) return;
            if (carMode == 1) {//hu
                pausedMode = LogicHelper.getInstance().getSourceId();
            } else if (carMode == 3) { //apk
                if (radio != null) {
                    pausedMode = radio.frequency;
                    // Settings are saved on pause only when the car stands with the ignition on,
                    // the odometer is known, and more than 200 units have passed since appState.lastOdo.
                    if (engine.speed == 0 && !engine.ignitionState.equals("OFF") && appState.lastOdo != 0 && (engine.odometer - appState.lastOdo) > 200)
                        appState.saveSettings(true);
                }
            } else if (carMode == 2) {//serial
                pausedMode = canBus.timeout;
                engine.closeCan();
                if (engine.speed == 0 && !engine.ignitionState.equals("OFF") && appState.lastOdo != 0 && (engine.odometer - appState.lastOdo) > 200)
                    appState.saveSettings(true);
            }
            paused = true;
            releaseResources();
            if (phoneController != null) {
                phoneController.release();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Only request 1001 is handled: the stored geolocation callback is granted for mapUrl, without
     * keeping the grant. The requests with code 0 from btm and okButton fall through, and errors
     * are logged.
     */
    @Override
    public void

    onRequestPermissionsResult(int requestCode,
                               String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            logMessage("mapppp3" + requestCode);
            if (requestCode == 1001) {
                geoCallback.invoke(mapUrl, true, false);

            }
        } catch (Exception ex) {
            logMessage("e mapp...");
        }
    }

    /**
     * Lifecycle logging only.
     */
    @Override
    protected void

    onRestart() {
        super.onRestart();
        logMessage("restart");
    }

    /**
     * Raises skipTick. Then, unless the web map is loading, it marks resumed, hides the call
     * banner and lets dispatchPendingKey restore source and page. The wallpaper becomes the
     * background only when both storage permissions are held on API 21 and up; otherwise the
     * permission values are logged and the method returns.
     */
    @Override
    protected void

    onResume() {
        super.onResume();
        if (radio != null)
            radio.skipTick = true;
        if (webLoading) return;
        resumed = true;
        logMessage("res");
        try {
            incomingCallLayout.setVisibility(View.GONE);
        } catch (Exception exx) {
            logMessage("ll:" + exx.toString());
        }
        dispatchPendingKey();
        try {
            if (Build.VERSION.SDK_INT >= 21 && (
                    ContextCompat.checkSelfPermission(hostActivity, "android.permission.READ_EXTERNAL_STORAGE") !=
                            PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(hostActivity, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                                    PackageManager.PERMISSION_GRANTED)) {
                logMessage("shit" + ContextCompat.checkSelfPermission(hostActivity, "android.permission.READ_EXTERNAL_STORAGE") + " - " + ContextCompat.checkSelfPermission(hostActivity, "android.permission.WRITE_EXTERNAL_STORAGE") + " - " + PackageManager.PERMISSION_GRANTED);
                return;
            }
            WallpaperManager manager = WallpaperManager.getInstance(this);

            Drawable myDrawable = manager.getDrawable();

            backgroundImage.setImageDrawable(myDrawable);

        } catch (Exception ex) {
        }
    }

    @Override
    protected void

    onStart() {
        super.onStart();
        logMessage("start");
    }

    @Override
    protected void

    onStop() {
        super.onStop();
        logMessage("stop");
    }

}
