/*
 * Holds the dashboard's shared runtime state and the helpers that act on it. The constructor reads
 * preferences, picks one of several main layouts and wires the full-screen web and video views,
 * and saveSettings writes the same keys back. Trip logging stages typed, little-endian records in
 * a 1024-byte buffer. appendRecord(0x01) resets it and opens a session, the append methods add
 * records only while the logger's activeMode is above 1, and flushLogFile appends the buffer to a
 * file and closes the session. Car time goes out as CAN frames, and OBD commands go over a
 * Bluetooth socket that sendCommand reconnects once on failure.
 */
package com.torbebex.wicardcl;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import app.settings.CanWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

public class AppState {

    /**
     * Host activity for every findViewById, dialog and toast in this class; the constructor sets
     * its content view before any lookup, so every view id used here must exist in the chosen
     * layout.
     */
    Activity activity;

    CameraDevice cameraDevice;
    Camera cameraHandle = null;

// Retrieved from prefs
    SharedPreferences prefs;
    /**
     * saveSettings writes through this editor, while the constructor and other methods read
     * through prefs; each key must be spelled the same on both sides or a saved value is never
     * read back.
     */
    SharedPreferences.Editor prefsEditor;

    public boolean hijriCalendar; // Hijri/Shamsi/gregorian
    public boolean canEnabled; // Enable canbus
    public boolean weatherData; // Weather data
    public boolean showMediaTitle; // Show media title
    public boolean use24h; // Time shown in 24h fomat or 12 format with AM symbol
    public boolean saveHistory;
    public boolean alsEnabled; // Enable or disable ambient light sensor
    public boolean accChange; // When off, screen is kept on
    public boolean travelVideo;
    public boolean stationVideo;
    public boolean analogClock;
    public boolean dynamicColumns;
    public boolean elmMode; // ELM OBD-II mode
    public boolean speechEnabled; // Enable or disable speech
    public int textSize; // Clock text size
    public int defaultMap; // Default map
    public int carModel; // Car model [0-6]

    public int dayOfYear; // Day of year
    public boolean autoSync; // Automatic synichronization
    /**
     * Loaded from "lastCurrentTime", defaulting to the construction-time clock; syncTimeIfNeeded
     * measures elapsed time from it, and saveSettings stores the clock minus timeOffset under the
     * same key.
     */
    Long lastCurrentTime;

    /**
     * Matched with exact, case-sensitive equals against bonded device names in
     * showBluetoothDialog; a device button click replaces it, and saveSettings persists it under
     * "elm".
     */
    String elmName = "OBDII";
    public int refreshInterval = 10;
    public int themeIndex; // Theme Index
    public int tpmsValue; // TPMS Value
    public String mapLink;

//Video view
    public FrameLayout loadingView;
    VideoView menuVideoView;
    FrameLayout videoFrame;
    FrameLayout tvFrame;
    WebView tvWebView;

// Key codes
    int keyMediaNext = -1000, keyMediaPrev = -1000, keyMediaFF = -1000, keyMediaPP = -1000, keyMediaPlayPause = -1000, keyMediaNextMenu = -1000, keyMediaNextSubMenu = -1000;

    public int mainType; // Type of main screen layout
    /**
     * Fixed service UUID passed to createInsecureRfcommSocketToServiceRecord in connectBluetooth.
     */
    private static final UUID SERIAL_UUID = UUID.fromString("0001101-0000-1000-8000-00805F9B34FB");
    BluetoothDevice btDevice = null;
    /**
     * Replaced on every connectBluetooth call after the old socket is closed; btInputStream and
     * btOutputStream always belong to the most recent socket.
     */
    BluetoothSocket btSocket = null;
    InputStream btInputStream;
    OutputStream btOutputStream;
    ShopClient dataCallback;
    ShortcutMenu mainState;
    /**
     * carOk comes from "bCarOk"; checkConnection refuses to start a request when the logger mode
     * is nonzero and carOk is false.
     */
    boolean bFullMode, carOk, bMenuEnabled;
    public boolean btConnected, dataReady;
    WeatherFragment menuState = null;
    Menu2Fragment carModelState = null;
    Menu3Fragment screenState = null;
    StatusIconController statusPanel = null;
    ShortcutMenu widgetHost;
    MapFragment mapFragment = null;
    WeatherFetcher navigationState;
    MediaPlaybackController settings;
    ConnectivityManager connectivityManager; //check current network onlina or offline
    CanbusPanel dataLogger;
    /**
     * Holds only the list dialogs (Bluetooth device list, car model list) so their buttons can
     * dismiss them; each handler then sets it back to null.
     */
    AlertDialog currentDialog = null;
    int tripRecord;
    public int mapLoadState, speedNow, runTime, runTimeSlow, lastOdo; // Web map load state (0 none, 1 network, 2 cache), trip data
    /**
     * themeColor starts as the blue value, which applyTheme leaves in place when themeIndex is
     * outside 0..6. mainMode is read by nibbles: the top nibble (0xf000) in saveSettings, and the
     * low nibble or low byte in the layout methods.
     */
    public int leftMediaBackground, rightMediaBackground, centerMediaBackground, sideButtonBackground, appBackground, themeColor = 0xff0040ff, mainMode, speedMax;
    public double accelTop;
    /**
     * Milliseconds; zero until syncTimeIfNeeded sets it or sendSyncTimeOffset resets it. It is
     * added to the time sent by sendSyncTime and subtracted from every logged timestamp and from
     * the saved lastCurrentTime.
     */
    public long timeOffset;
    /**
     * Staging buffer for log records. A nonzero byte 0 marks an open session; logLength is the
     * next write index, and each append leaves logBuffer[logLength] at 0 so the records end at a
     * zero byte.
     */
    public byte[] logBuffer;
    public double avgFuel;
    /**
     * appendSummaryRecord writes fuelTotal / fuelSamples, keeps that quotient in fuelTotal, and
     * skips the whole summary when fuelSamples is 0.
     */
    public int fuelTotal, fuelSamples, logLength;
    public int gpsOdo;

    SpeedometerView avgSpeed, avgSpeedCounter, topSpeedView;

    /**
     * Start at -1 and are reset to -1 by appendRecord(0x01); saveSettings logs them two per record
     * under codes 0x04 to 0x07.
     */
    public byte recordTypeA = -1;
    public byte recordTypeB = -1;
    public byte recordTypeC = -1;
    public byte recordTypeD = -1;
    public byte recordTypeE = -1;
    public byte recordTypeF = -1;
    public byte recordTypeG = -1;
    public byte recordTypeH = -1;

    /**
     * Start at 0 and are reset to 0 by appendRecord(0x01); saveSettings logs them two per record
     * under codes 0x08 to 0x0B.
     */
    public byte recordValueA = 0;
    public byte recordValueB = 0;
    public byte recordValueC = 0;
    public byte recordValueD = 0;
    public byte recordValueE = 0;
    public byte recordValueF = 0;
    public byte recordValueG = 0;
    public byte recordValueH = 0;

    /**
     * Reset values reapplied by appendRecord(0x01). saveSettings logs both plus 40, so the
     * defaults become 255 and 0, and each fits in one unsigned byte.
     */
    public int tpmsPressure = 215;
    public int tempOffset = -40;

    /**
     * scanning blocks repeated requests in checkConnection until showBluetoothDialog clears it;
     * nonetFlag lets checkConnection skip the network check.
     */
    boolean flagB0, nonetFlag, scanning;
    public boolean menuOpen, connected, pollNetwork, auxPlugged; // menu timer, network state, headset plug
    public int tickCounter, sourceDelay, keySetupSlot; // clock ticks 119..0, source restore delay, key being learned
    /**
     * Applied as the left and top margins whenever layoutTv, layoutRadio or layoutVideo place the
     * web or video view.
     */
    int marginTop, marginLeft;
    /**
     * Cached frame sizes: 0 by 0 means not yet measured and makes the layout methods register a
     * global-layout listener. layoutTv caches into radioWidth/radioHeight and layoutRadio into
     * tvWidth/tvHeight.
     */
    int videoWidth, videoHeight, tvWidth, tvHeight, radioWidth, radioHeight;

    /**
     * logFlag is cleared by appendRecord(0x01); logCounter is logged as a single byte (code 0x03)
     * when saveSettings closes a batch.
     */
    boolean logFlag;
    int logCounter;

    /**
     * setContentView must run before applyTheme and every findViewById below, since they all look
     * up views in the layout picked here. The MediaPlaybackController is kept as settings.
     */
    public AppState(Activity a, SharedPreferences p, SharedPreferences.Editor pe, MediaPlaybackController sp, CanbusPanel dataLogger, ShopClient dataCallback, ShortcutMenu state) {
        activity = a;

        // Retrieving preferences
        prefs = p;
        prefsEditor = pe;
        carOk = prefs.getBoolean("bCarOk", false);
        // Default 4 applies when no layout type was saved.
        mainType = p.getInt("iMainType", 4); // Main screen layout type [0-6]
        // Values up to 1 share the first layout and 2 to 3 the second, while 4, 5 and 6 each have
        // their own. saveSettings can store 1, which lands in the first branch on the next start.
        if (mainType <= 1) // Portrait View Of Navi
        {
            activity.setContentView(R.layout.activity_main);
        } else if (mainType <= 3) // Landscape View Of Navi
        {
            activity.setContentView(R.layout.activity_main_horizontal);
        } else if (mainType == 4) // BMW Style
        {
            activity.setContentView(R.layout.activity_main_bmw);
        } else if (mainType == 5) // Tesla Style
        {
            activity.setContentView(R.layout.activity_main_tesla);
        } else if (mainType == 6) // Bugatti Style
        {
            activity.setContentView(R.layout.activity_main_bugatti);
        }
        this.dataLogger = dataLogger;
        settings = sp;
        // Byte 0 is 0, so no session is open; the session-gated appends write nothing until
        // appendRecord(0x01) runs.
        logBuffer = new byte[1024];
        logBuffer[0] = 0;
        this.dataCallback = dataCallback;
        elmName = p.getString("elm", "OBDII"); // Last connected OBD-II device name
        // The calendar default depends on R.string.lang being "fa"; a stored "bHijiriCalendar"
        // value wins in either case.
        if (activity.getResources().getString(R.string.lang).equals("fa")) {
            hijriCalendar = p.getBoolean("bHijiriCalendar", true);
        } else {
            hijriCalendar = p.getBoolean("bHijiriCalendar", false);
        }
        canEnabled = p.getBoolean("bCan", true);
        weatherData = p.getBoolean("bWData", true);
        showMediaTitle = p.getBoolean("bShowMediaTitle", true);
        use24h = p.getBoolean("b24h", true);
        saveHistory = p.getBoolean("bsavehis", true);
        alsEnabled = p.getBoolean("bals", true);
        accChange = p.getBoolean("baccchg", false);
        travelVideo = p.getBoolean("btrvid", false);
        stationVideo = p.getBoolean("bstvid", false);
        analogClock = p.getBoolean("banalog", false);
        dynamicColumns = p.getBoolean("dyncol", true);
        elmMode = p.getBoolean("belm", false);
        speechEnabled = p.getBoolean("bSpeech", true);
        textSize = p.getInt("iSize", 1);
        defaultMap = p.getInt("iDefMap", 2);
        carModel = p.getInt("iCarModel", 0);
        dayOfYear = p.getInt("iDayOfYear",-1);
        autoSync = p.getBoolean("bAutoSynch",false);
        lastCurrentTime=p.getLong("lastCurrentTime",System.currentTimeMillis());

        themeIndex = p.getInt("iTheme", 0);
        // Needs the fields above and the content view, because it sets backgrounds on views of the
        // chosen layout.
        applyTheme(); // Color themes

        tpmsValue = p.getInt("iTPMS", 12816); // Default TPMS 00110010 00010000
        mapLink = p.getString("sMapLink", "https://www.google.com/maps"); // Default map link

        // Key codes
        keyMediaNext = p.getInt("keyMediaNext", -1000);
        keyMediaPrev = p.getInt("keyMediaPrev", -1000);
        keyMediaFF = p.getInt("keyMediaFF", -1000);
        keyMediaPP = p.getInt("keyMediaPP", -1000);
        keyMediaPlayPause = p.getInt("keyMediaPlayPause", -1000);
        keyMediaNextMenu = p.getInt("keyMediaNextMenu", -1000);
        keyMediaNextSubMenu = p.getInt("keyMediaNextSubMenu", -1000);

        // With accChange off, the keep-screen-on flag is added to the whole window, and nothing in
        // this class clears it.
        if (!accChange) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        tvFrame = (FrameLayout) a.findViewById(R.id.tv_full);
        tvWebView = (WebView) a.findViewById(R.id.wv_tv);
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing links
        // to another app.
        tvWebView.setWebViewClient(new WebViewClient());
        tvWebView.getSettings().setJavaScriptEnabled(true);
        tvWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        tvWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // setMediaPlaybackRequiresUserGesture exists from API 17, hence the SDK_INT > 16 guard;
        // passing false lets page media start without a tap.
        if (Build.VERSION.SDK_INT > 16) {
            tvWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        tvWebView.setWebChromeClient(new WebChromeClient());
        // Loading overlay shown by checkConnection and Bluetooth device clicks, and hidden again
        // in showBluetoothDialog.
        loadingView = (FrameLayout) a.findViewById(R.id.con_loading);

        //Menu video view
        menuVideoView = (VideoView) a.findViewById(R.id.vv_menu3_vid_frame_full);
        videoFrame = (FrameLayout) a.findViewById(R.id.con_menu3_vid_frame_full);
        // Acts only while videoCollapsed is false. Clicks alternate between expanding the video to
        // the full parent and placing it back over the video list fragment's frame. With no list
        // fragment it shrinks to the 100x30 placeholder, which sets videoCollapsed and so stops
        // further clicks from acting.
        videoFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!videoCollapsed) //if not collapsed
                {
                    if (radioVisible) {
                        VideoBrowserFragment f = null;
                        // Both screenState and its vlistFragment may be null, and either one sends
                        // the click to shrinkVideoView.
                        if (screenState != null && screenState.vlistFragment != null) {
                            f = screenState.vlistFragment;
                        }
                        if (f != null) {
                            layoutVideo(f.videoFrame);
                        } else {
                            shrinkVideoView();
                        }
                        radioVisible = false;
                    } else {
                        expandVideoView();
                        radioVisible = true;
                    }
                }
            }
        });
        // Hides the full-screen TV frame. When a TV list fragment exists, the web view is first
        // moved back over that fragment's container through layoutTv; otherwise its layout params
        // stay as they are.
        tvFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TvFragment f = null;
                if (screenState != null && screenState.tvlistFragment != null) {
                    f = screenState.tvlistFragment;
                }
                if (f != null) {
                    layoutTv(f.webContainer);
                }
                tvVisible = false;
                tvFrame.setVisibility(View.GONE);
            }
        });
        // In 24h mode the AM/PM label is removed, and the temperature view gets width 0 with
        // weight 2 so it takes the freed space in its LinearLayout row.
        if (use24h) {
            ((TextView) a.findViewById(R.id.tv_timeam)).setVisibility(View.GONE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2f);
            ((TextView) a.findViewById(R.id.tv_temp)).setLayoutParams(params);
        }
    }

    /**
     * Maps themeIndex 0..6 to a set of background drawables and a color, then applies them to the
     * side buttons, top bar and media buttons. Any other index keeps the previous field values; at
     * first these are drawable id 0, which setBackgroundResource treats as no background.
     */
    void applyTheme() {
        if (themeIndex == 0) {
            sideButtonBackground = R.drawable.btn_sidewhite;
            leftMediaBackground = R.drawable.media_left_backwhite;
            rightMediaBackground = R.drawable.media_right_backwhite;
            centerMediaBackground = R.drawable.media_center_backwhite;
            appBackground = R.drawable.app_backwhite;
            themeColor = 0xfff0f0f0;
        } else if (themeIndex == 1) {
            sideButtonBackground = R.drawable.btn_sideblue;
            leftMediaBackground = R.drawable.media_left_backblue;
            rightMediaBackground = R.drawable.media_right_backblue;
            centerMediaBackground = R.drawable.media_center_backblue;
            appBackground = R.drawable.app_backblue;
            themeColor = 0xff0040ff;
        } else if (themeIndex == 2) {
            sideButtonBackground = R.drawable.btn_sidegreen;
            leftMediaBackground = R.drawable.media_left_backgreen;
            rightMediaBackground = R.drawable.media_right_backgreen;
            centerMediaBackground = R.drawable.media_center_backgreen;
            appBackground = R.drawable.app_backgreen;
            themeColor = 0xff40ff00;
        } else if (themeIndex == 3) {
            sideButtonBackground = R.drawable.btn_sidepink;
            leftMediaBackground = R.drawable.media_left_backpink;
            rightMediaBackground = R.drawable.media_right_backpink;
            centerMediaBackground = R.drawable.media_center_backpink;
            appBackground = R.drawable.app_backpink;
            themeColor = 0xffff4000;
        } else if (themeIndex == 4) {
            sideButtonBackground = R.drawable.btn_sidepurple;
            leftMediaBackground = R.drawable.media_left_backpurple;
            rightMediaBackground = R.drawable.media_right_backpurple;
            centerMediaBackground = R.drawable.media_center_backpurple;
            appBackground = R.drawable.app_backpurple;
            themeColor = 0xffff4080;
        } else if (themeIndex == 5) {
            sideButtonBackground = R.drawable.btn_sidedark;
            leftMediaBackground = R.drawable.media_left_backdark;
            rightMediaBackground = R.drawable.media_right_backdark;
            centerMediaBackground = R.drawable.media_center_backdark;
            appBackground = R.drawable.app_backdark;
            themeColor = 0xff202020;
        } else if (themeIndex == 6) {
            sideButtonBackground = R.drawable.btn_sidered;
            leftMediaBackground = R.drawable.media_left_backred;
            rightMediaBackground = R.drawable.media_right_backred;
            centerMediaBackground = R.drawable.media_center_backred;
            appBackground = R.drawable.app_backred;
            themeColor = 0xffff0040;
        }

        // The eight round frames are styled only in layout 4: frames 1 to 4 get the left
        // background and 5 to 8 the right one.
        if (mainType == 4) {
            ((FrameLayout) this.activity.findViewById(R.id.round_fr1)).setBackgroundResource(leftMediaBackground);
            ((FrameLayout) this.activity.findViewById(R.id.round_fr2)).setBackgroundResource(leftMediaBackground);
            ((FrameLayout) this.activity.findViewById(R.id.round_fr3)).setBackgroundResource(leftMediaBackground);
            ((FrameLayout) this.activity.findViewById(R.id.round_fr4)).setBackgroundResource(leftMediaBackground);
            ((FrameLayout) this.activity.findViewById(R.id.round_fr5)).setBackgroundResource(rightMediaBackground);
            ((FrameLayout) this.activity.findViewById(R.id.round_fr6)).setBackgroundResource(rightMediaBackground);
            ((FrameLayout) this.activity.findViewById(R.id.round_fr7)).setBackgroundResource(rightMediaBackground);
            ((FrameLayout) this.activity.findViewById(R.id.round_fr8)).setBackgroundResource(rightMediaBackground);

        }
        ((LinearLayout) this.activity.findViewById(R.id.ll_top)).setBackgroundResource(sideButtonBackground);
        ((ImageButton) this.activity.findViewById(R.id.button1)).setBackgroundResource(sideButtonBackground);
        ((ImageButton) this.activity.findViewById(R.id.button2)).setBackgroundResource(sideButtonBackground);
        ((ImageButton) this.activity.findViewById(R.id.button3)).setBackgroundResource(sideButtonBackground);
        ((ImageButton) this.activity.findViewById(R.id.button4)).setBackgroundResource(sideButtonBackground);
        ((ImageButton) this.activity.findViewById(R.id.button5)).setBackgroundResource(sideButtonBackground);
        ((ImageButton) this.activity.findViewById(R.id.btn_menu1_p)).setBackgroundResource(leftMediaBackground);
        // In layout 6 the second and fourth media buttons take end backgrounds, so the row reads
        // left, left, center, right, right. Every other layout uses left, center, center, center,
        // right.
        if (mainType == 6) {
            ((ImageButton) this.activity.findViewById(R.id.btn_menu1_pp)).setBackgroundResource(leftMediaBackground);
        } else {
            ((ImageButton) this.activity.findViewById(R.id.btn_menu1_pp)).setBackgroundResource(centerMediaBackground);
        }
        ((ImageButton) this.activity.findViewById(R.id.btn_menu1_pl)).setBackgroundResource(centerMediaBackground);
        if (mainType == 6) {
            ((ImageButton) this.activity.findViewById(R.id.btn_menu1_nn)).setBackgroundResource(rightMediaBackground);
        } else {
            ((ImageButton) this.activity.findViewById(R.id.btn_menu1_nn)).setBackgroundResource(centerMediaBackground);
        }
        ((ImageButton) this.activity.findViewById(R.id.btn_menu1_n)).setBackgroundResource(rightMediaBackground);
    }

    /**
     * Builds one 8-byte time frame from local wall-clock time shifted by timeOffset, sends it,
     * then sends a 2-byte command frame. Each call creates its own CanWriter, and any exception is
     * only logged.
     */
    public void sendSyncTime() // Sending current time to car
    {
        try {
            CanWriter canWriter = new CanWriter();
            byte[] byteArray = new byte[8];
            String sYear, sMonth, sDay, sHour, sMin, sSec;
            int nYear, nMonth, nDay, nHour, nMin, nSec;
            // timeOffset is added here, while the append methods subtract it from logged
            // timestamps.
            long lNavigCurrentTime = System.currentTimeMillis() + timeOffset;
            Date d = new Date(lNavigCurrentTime);
            // SimpleDateFormat with only a pattern uses the default time zone, so every field is
            // local time. Each field is formatted on its own and parsed back to an int.
            SimpleDateFormat Year = new SimpleDateFormat("yyyy");
            SimpleDateFormat Month = new SimpleDateFormat("MM");
            SimpleDateFormat Day = new SimpleDateFormat("dd");
            SimpleDateFormat Hour = new SimpleDateFormat("HH");
            SimpleDateFormat Minute = new SimpleDateFormat("mm");
            SimpleDateFormat Second = new SimpleDateFormat("ss");
            sYear = Year.format(d);
            sMonth = Month.format(d);
            sDay = Day.format(d);
            sHour = Hour.format(d);
            sMin = Minute.format(d);
            sSec = Second.format(d);
            nYear = Integer.parseInt(sYear);
            nMonth = Integer.parseInt(sMonth);
            nDay = Integer.parseInt(sDay);
            nHour = Integer.parseInt(sHour);
            nMin = Integer.parseInt(sMin);
            nSec = Integer.parseInt(sSec);

            // Frame layout: bytes 0 and 1 are the 0xA8 0x02 header, then the year minus 1970,
            // month 1 to 12 ("MM" is 1-based), day, hour 0 to 23, minute and second.
            byteArray[0] = (byte) 0xA8;//T;
            byteArray[1] = (byte) 0x02;//T;
            // The year goes out as an offset from 1970 masked to one byte, so a year 53 after 1970
            // is sent as 53, and offsets past 255 wrap.
            byteArray[2] = (byte) ((nYear - 1970) & 0xff);//T/Y;
            byteArray[3] = (byte) nMonth;//T/M;
            byteArray[4] = (byte) nDay;//T/D;
            byteArray[5] = (byte) (nHour & 0xff);//T/h;
            byteArray[6] = (byte) (nMin & 0xff);//T/m;
            byteArray[7] = (byte) (nSec & 0xff);//T/s;
            // Two frames go out in order: the 8-byte time frame, then the 2-byte command frame.
            // The boolean result of each write is only logged.
            boolean hex_err2 = false; //SendTime
            hex_err2 = canWriter.write(byteArray); //T/1
            logMessage("88 2:" + hex_err2);
            boolean hex_err3 = false; //SendSyncCmd
            hex_err3 = canWriter.write(new byte[]{(byte) 0xA8, (byte) 0x01}); //T/1
            logMessage("synctime:" + hex_err3);
        } catch (Exception err) {
            // sendSyncTimeOffset logs its exceptions under the same prefix, so this log entry does
            // not tell the two senders apart.
            logMessage("btn3err:" + (err.toString()));
        }
    }

    /**
     * Sends the same two frames as sendSyncTime, but with the clock shifted back by a fixed
     * constant. timeOffset is reset to 0 first, so later logged timestamps are unshifted until
     * syncTimeIfNeeded sets the offset again.
     */
    public void sendSyncTimeOffset() // Sending shifted time to car
    {
        try {
            CanWriter canWriter = new CanWriter();
            byte[] byteArray = new byte[8];
            String sYear, sMonth, sDay, sHour, sMin, sSec;
            int nYear, nMonth, nDay, nHour, nMin, nSec;
            // Worked value: 447 × 24 × 3600 × 1000 = 38,620,800,000, minus 16,200,000 gives
            // 38,604,600,000 ms.
            Long lNavigOffset = 447L * 24L * 3600L * 1000L - 16200000L; // 447 days minus 4.5 hours
            timeOffset=0;
            // This method subtracts the constant directly instead of going through timeOffset,
            // which it has just set to 0.
            Long lNavigCurrentTime=System.currentTimeMillis()-lNavigOffset;
            Date d = new Date(lNavigCurrentTime);
            SimpleDateFormat Year = new SimpleDateFormat("yyyy");
            SimpleDateFormat Month = new SimpleDateFormat("MM");
            SimpleDateFormat Day = new SimpleDateFormat("dd");
            SimpleDateFormat Hour = new SimpleDateFormat("HH");
            SimpleDateFormat Minute = new SimpleDateFormat("mm");
            SimpleDateFormat Second = new SimpleDateFormat("ss");
            sYear = Year.format(d);
            sMonth = Month.format(d);
            sDay = Day.format(d);
            sHour = Hour.format(d);
            sMin = Minute.format(d);
            sSec = Second.format(d);
            nYear = Integer.parseInt(sYear);
            nMonth = Integer.parseInt(sMonth);
            nDay = Integer.parseInt(sDay);
            nHour = Integer.parseInt(sHour);
            nMin = Integer.parseInt(sMin);
            nSec = Integer.parseInt(sSec);

            byteArray[0] = (byte) 0xA8;//T;
            byteArray[1] = (byte) 0x02;//T;
            byteArray[2] = (byte) ((nYear - 1970) & 0xff);//T/Y;
            byteArray[3] = (byte) nMonth;//T/M;
            byteArray[4] = (byte) nDay;//T/D;
            byteArray[5] = (byte) (nHour & 0xff);//T/h;
            byteArray[6] = (byte) (nMin & 0xff);//T/m;
            byteArray[7] = (byte) (nSec & 0xff);//T/s;
            boolean hex_err2 = false; //SendTime
            hex_err2 = canWriter.write(byteArray); //T/1
            logMessage("88 2:" + hex_err2);
            boolean hex_err3 = false; //SendSyncCmd
            hex_err3 = canWriter.write(new byte[]{(byte) 0xA8, (byte) 0x01}); //T/1
            logMessage("synctime:" + hex_err3);
        } catch (Exception err) {
            logMessage("btn3err:" + (err.toString()));
        }
    }

    /**
     * Informational dialog; its single button has an empty handler, so pressing it only closes the
     * dialog.
     */
    void showNewRevisionDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder
                .setTitle(R.string.newrev)
                .setMessage(R.string.newrevd)
                .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() // Show dialog box, Cancel button
                {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        dialogBuilder.show();
    }

    public void showToast(String s) {
        // Toast.makeText needs a thread with a Looper, so callers must be on the main thread or
        // another Looper thread.
        Toast.makeText(activity.getApplicationContext(), s, Toast.LENGTH_SHORT).show();
    }

// Checking connection before starting a request
    public void checkConnection() {
        String errMsg = "";
        // Logger mode 4 always ends with a fixed built-in message, whatever the network state.
        if (dataLogger.mode == 4) {
            errMsg = "نسخه آزمایشی!!!";
        } else if (dataLogger.mode != 0 && !carOk) {
            errMsg = activity.getResources().getString(R.string.conerr);
        } else if (nonetFlag || (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected())) {
// Starting request
            if (!scanning) {
                scanning = true;
                loadingView.setVisibility(View.VISIBLE);
                dataCallback.startRequest(dataLogger.activeMode);
            }
            // The success path returns here so it never reaches the toast below.
            return;
        } else {
            errMsg = activity.getResources().getString(R.string.nonet);
        }
        showToast(errMsg);
    }

// Holding few informations in shared database
// Average Speed, Average acceleration, Moving times, Top speed, Top acceleration
    public void saveSettings(boolean saveToFile) {
        // Picks the mode code for settings.saveState from the top nibble of mainMode. 0x1000 gives
        // 0 or 100000 by radioActive, and 0x2000 gives 3 or 11 by btMode when Bluetooth is
        // connected, else 100011. 0x4000 gives 104099, 0x5000 gives 204099, and anything else
        // 4099. Example: 0x2013 with Bluetooth connected and btMode false gives 11.
        int mode = 0;
        if ((this.mainMode & 0xf000) == 0x1000) {
            if (this.settings.radioActive) {
                mode = 0;
            } else {
                mode = 100000;
            }
        } else if ((this.mainMode & 0xf000) == 0x2000) {
            if (this.settings.btConnected) {
                if (this.settings.btMode) {
                    mode = 3;
                } else {
                    mode = 11;
                }
            } else {
                mode = 100011;
            }
        } else if ((this.mainMode & 0xf000) == 0x4000) {
            mode = 104099;
        } else if ((this.mainMode & 0xf000) == 0x5000) {
            mode = 204099;
        } else {
            mode = 4099;
        }
        // Trip statistics are copied from the logger's fields into fixed keys, and the double
        // values are narrowed to float.
        prefsEditor.putInt("iStartodo", this.dataLogger.rawValue);
        prefsEditor.putInt("aveSpeed", this.dataLogger.averageSpeed);
        prefsEditor.putInt("aveSpeedCounter", this.dataLogger.averageSpeedCount);
        prefsEditor.putFloat("aveAccel", (float) this.dataLogger.averageAccel);
        prefsEditor.putInt("aveAccelCounter", this.dataLogger.averageAccelCount);
        prefsEditor.putInt("topSpeed", this.dataLogger.maxSpeed2);
        prefsEditor.putFloat("topAccel", (float) this.dataLogger.fuelValue);
        prefsEditor.putInt("slowTime", this.dataLogger.boostValue);
        prefsEditor.putInt("normalTime", this.dataLogger.errorCounter);
        settings.saveState(mode);
        prefsEditor.putString("elm", elmName);
        prefsEditor.putBoolean("bHijiriCalendar", hijriCalendar);
        prefsEditor.putBoolean("bCan", canEnabled);
        prefsEditor.putBoolean("bWData", weatherData);
        prefsEditor.putBoolean("bShowMediaTitle", showMediaTitle);
        prefsEditor.putBoolean("b24h", use24h);
        prefsEditor.putBoolean("bsavehis", saveHistory);
        prefsEditor.putBoolean("bals", alsEnabled);
        prefsEditor.putBoolean("baccchg", accChange);
        prefsEditor.putBoolean("btrvid", travelVideo);
        prefsEditor.putBoolean("bstvid", stationVideo);
        prefsEditor.putBoolean("banalog", analogClock);
        prefsEditor.putBoolean("dyncol", dynamicColumns);
        prefsEditor.putBoolean("belm", elmMode);
        prefsEditor.putString("sMapLink", mapLink);
        prefsEditor.putInt("iTPMS", tpmsValue);
        prefsEditor.putBoolean("bSpeech", speechEnabled);
        prefsEditor.putInt("iSize", textSize);
        prefsEditor.putInt("iDefMap", defaultMap);
        prefsEditor.putInt("iCarModel", carModel);
        prefsEditor.putInt("iDayOfYear",dayOfYear);
        prefsEditor.putBoolean("bAutoSynch",autoSync);
        prefsEditor.putInt("iTheme", themeIndex);

        // Example: activeMode 0 with mainType 5 stores 1, so the next constructor run picks the
        // first layout; in every other case mainType is stored unchanged.
        if (dataLogger.activeMode == 0 && mainType > 3) prefsEditor.putInt("iMainType", 1);
        else prefsEditor.putInt("iMainType", mainType);
        long currentTime=System.currentTimeMillis();
        // Stored minus timeOffset, so it is on the same scale as the logged timestamps; the next
        // constructor reads it back as lastCurrentTime.
        prefsEditor.putLong("lastCurrentTime",currentTime-timeOffset);
        // Logger mode 0 stores lastTickTime under "lGPSOdo", which refreshMenuVisibility reads
        // back; mode 3 stores calibratedMid as "lastfuel"; other modes write neither key.
        if (dataLogger.mode == 0) prefsEditor.putLong("lGPSOdo", dataLogger.lastTickTime);
        else if (dataLogger.mode == 3) prefsEditor.putInt("lastfuel", dataLogger.calibratedMid);
        // apply() commits every put above as one asynchronous batch.
        prefsEditor.apply();
// Saving logs to file
        if (saveToFile)if (logBuffer[0] != 0) if(saveHistory) {
        appendRecord((byte) 0x1A);
        // Longitude goes first and latitude second, each as the raw 8-byte bits of the double.
        appendGpsRecord((byte) 0x19, dataLogger.longitude, dataLogger.latitude);
        // logCounter is cut to its low byte.
        appendPairRecord((byte) 0x03, (byte) logCounter);
        appendTripleRecord((byte) 0x04, recordTypeA, recordTypeB); // Logging back
        appendTripleRecord((byte) 0x05, recordTypeC, recordTypeD); // Logging back
        appendTripleRecord((byte) 0x06, recordTypeE, recordTypeF); // Logging back
        appendTripleRecord((byte) 0x07, recordTypeG, recordTypeH); // Logging back
        appendTripleRecord((byte) 0x08, recordValueA, recordValueB); // Logging back
        appendTripleRecord((byte) 0x09, recordValueC, recordValueD); // Logging back
        appendTripleRecord((byte) 0x0A, recordValueE, recordValueF); // Logging back
        appendTripleRecord((byte) 0x0B, recordValueG, recordValueH); // Logging back
        // The +40 bias maps the default 215 to 255 and the default -40 to 0.
        appendPairRecord((byte) 0x0C, (byte) (tpmsPressure + 40));
        appendPairRecord((byte) 0x0D, (byte) (tempOffset + 40));
        // The consumption and summary records are conditional, so either one can be missing from a
        // batch.
        appendConsumptionRecord(); // Adding Fuel Consumption Status
        appendSummaryRecord(); // Adding trip summary
        // Flushing also clears byte 0, which closes the session.
        flushLogFile();
    }
        // Logged on every call, including those that write no file.
        logMessage("Saved!");
    }

    public void flushLogFile() // Write to file
    {
        // Uses the same activeMode > 1 gate as the appends, and does nothing when no session is
        // open.
        if (dataLogger.activeMode > 1) // Check Log is enable or Logger is active
            try {
                if (logBuffer[0] != 0) {
                    File logFile;
                    // legacyRoot is joined to the file name with no separator, so it must already
                    // end in one; otherwise the external storage root is used with "/".
                    if (settings.legacyStorage) {
                        logFile = new File(settings.legacyRoot + "qsdlogs.qsd");
                    } else {
                        logFile = new File(android.os.Environment.getExternalStorageDirectory() + "/qsdlogs.qsd");
                    }
                    if (!logFile.exists()) {
                        logFile.createNewFile(); // Creating a new file if it's not available
                    }
                    // Opened in append mode, so each flush adds to the end of the existing file.
                    FileOutputStream logStream = new FileOutputStream(logFile, true); // Append param
                    try {
                        // Always writes all 1024 bytes, whatever logLength is; the records end at
                        // the zero byte kept at logLength.
                        logStream.write(logBuffer, 0, 1024);
                    } finally {
                        logStream.close();
                    }
                    // Clearing byte 0 closes the session. appendTimedRecord, appendEventRecord and
                    // the saveSettings batch then do nothing until appendRecord(0x01) opens a new
                    // one.
                    logBuffer[0] = 0; // Resetting to 0
                    logLength = 0;
                }
            } catch (Exception err) {
                logMessage("det:" + (err.toString()));
            }
    }

    /**
     * Appends a 10-byte record: code 0x1F, an 8-byte little-endian timestamp, then val. It needs
     * activeMode above 1 and an open session.
     */
    public void appendTimedRecord(byte val) {
        if (dataLogger.activeMode > 1) // Nothing can be added to currupted file
            if (logBuffer[0] != 0) {
                byte[] recordBuffer = new byte[10]; // Creating the buffer
                // Bound check: at logLength 1013 the record fills indexes 1013 to 1022 and the
                // terminator lands on 1023, the last slot.
                if (logLength < 1014) {
                    long millis;
                    recordBuffer[0] = 0x1F; // logging code
// Converting long to byte[], please!
                    if (autoSync == true) {
                        syncTimeIfNeeded();
                    }
                    // Byte 1 gets the lowest 8 bits; for example, millis 0x0102 becomes 02 01 00
                    // 00 00 00 00 00 in bytes 1 to 8.
                    millis = System.currentTimeMillis()-timeOffset;
                    recordBuffer[1] = (byte) (millis & 0xFF);
                    recordBuffer[2] = (byte) ((millis >> 8) & 0xFF);
                    recordBuffer[3] = (byte) ((millis >> 16) & 0xFF);
                    recordBuffer[4] = (byte) ((millis >> 24) & 0xFF);
                    recordBuffer[5] = (byte) ((millis >> 32) & 0xFF);
                    recordBuffer[6] = (byte) ((millis >> 40) & 0xFF);
                    recordBuffer[7] = (byte) ((millis >> 48) & 0xFF);
                    recordBuffer[8] = (byte) ((millis >> 56) & 0xFF);
                    recordBuffer[9] = val;
                    for (int i = 0; i < 10; i++) {
                        logBuffer[logLength] = recordBuffer[i];
                        logLength++;
                    }
                    logBuffer[logLength] = 0; // Disabling last one
                } else logMessage("Out of limit!");
            }
    }

    /**
     * Same 10-byte layout and limits as appendTimedRecord, but the record code is 0x1E.
     */
    public void appendEventRecord(byte val) {
        if (dataLogger.activeMode > 1) // Nothing can be added to currupted file
            if (logBuffer[0] != 0) {
                byte[] recordBuffer = new byte[10]; // Creating the buffer
                if (logLength < 1014) {
                    long millis;
                    recordBuffer[0] = 0x1E; // logging button(including acc) code
// Converting long to byte[], please!
                    if (autoSync == true) {
                        // As in appendTimedRecord, an autoSync time sync can send CAN frames
                        // before the timestamp is taken.
                        syncTimeIfNeeded();
                    }
                    millis = System.currentTimeMillis()-timeOffset;
                    recordBuffer[1] = (byte) (millis & 0xFF);
                    recordBuffer[2] = (byte) ((millis >> 8) & 0xFF);
                    recordBuffer[3] = (byte) ((millis >> 16) & 0xFF);
                    recordBuffer[4] = (byte) ((millis >> 24) & 0xFF);
                    recordBuffer[5] = (byte) ((millis >> 32) & 0xFF);
                    recordBuffer[6] = (byte) ((millis >> 40) & 0xFF);
                    recordBuffer[7] = (byte) ((millis >> 48) & 0xFF);
                    recordBuffer[8] = (byte) ((millis >> 56) & 0xFF);
                    recordBuffer[9] = val;
                    for (int i = 0; i < 10; i++) {
                        logBuffer[logLength] = recordBuffer[i];
                        logLength++;
                    }
                    logBuffer[logLength] = 0; // Disabling last one
                } else logMessage("Out of limit!");
            }
    }

    public void appendConsumptionRecord() {
        if (dataLogger.activeMode > 1) {
            // All five reference values come from preferences, not from fields, and every one must
            // be nonzero or no record is written.
            int lastRefLit = prefs.getInt("lastrefLit", 0);
            int lastRefOdo = prefs.getInt("lastrefOdo", 0);
            long refDate = prefs.getLong("refDate", 0);
            int refLit = prefs.getInt("refLit", 0);
            int refOdo = prefs.getInt("refOdo", 0);
            if (lastRefLit != 0 && lastRefOdo != 0 && refDate != 0 && refLit != 0 && refOdo != 0) {
                // A distance of zero or less is skipped, which also guards the division below.
                if ((refOdo - lastRefOdo) > 0) {
                    // Integer division; for example lastRefLit 40 over distance 5 gives 400 / 5 =
                    // 80. Only results from 31 to 299 are logged.
                    int fuelCon = ((lastRefLit * 10) / (refOdo - lastRefOdo));
                    if (fuelCon > 30 && fuelCon < 300) {
                        // 13-byte record: code 0x0E, the 8-byte little-endian refDate, two bytes
                        // for refLit / 10000 and two for fuelCon.
                        byte[] recordBuffer = new byte[13];
                        recordBuffer[0] = 0x0E; // logging code
                        recordBuffer[1] = (byte) (refDate & 0xFF);
                        recordBuffer[2] = (byte) ((refDate >> 8) & 0xFF);
                        recordBuffer[3] = (byte) ((refDate >> 16) & 0xFF);
                        recordBuffer[4] = (byte) ((refDate >> 24) & 0xFF);
                        recordBuffer[5] = (byte) ((refDate >> 32) & 0xFF);
                        recordBuffer[6] = (byte) ((refDate >> 40) & 0xFF);
                        recordBuffer[7] = (byte) ((refDate >> 48) & 0xFF);
                        recordBuffer[8] = (byte) ((refDate >> 56) & 0xFF);
                        // Each value is split into a ones byte and a tens byte. refLit 250000
                        // gives 25, written as 5 then 2; fuelCon 80 gives 0 then 8, and 150 gives
                        // 0 then 15.
                        recordBuffer[9] = (byte) (((refLit / 10000) % 10));
                        recordBuffer[10] = (byte) (((refLit / 10000) / 10));
                        recordBuffer[11] = (byte) (fuelCon % 10);
                        recordBuffer[12] = (byte) ((fuelCon) / 10);
                        // This method does not check for an open session; saveSettings calls it
                        // only inside its own check. The bound puts the last byte at index 1022
                        // and the terminator at 1023.
                        if (logLength < 1011) {
                            for (int i = 0; i < 13; i++) {
                                logBuffer[logLength] = recordBuffer[i];
                                logLength++;
                            }
                            logBuffer[logLength] = 0; // Disabling last one
                        } else logMessage("Out of limit!");
                    }
                }
            }
        }
    }

    /**
     * Appends 17 bytes: elemType followed by the raw little-endian bits of both doubles. It checks
     * activeMode but not the session byte.
     */
    public void appendGpsRecord(byte elemType, double val, double val2) {
        if (dataLogger.activeMode > 1) {
            byte[] recordBuffer = new byte[17];
            long millis;
            recordBuffer[0] = elemType; //0x19 GPS logging code
// Converting double to byte[], please!
            millis = Double.doubleToLongBits(val);
            recordBuffer[1] = (byte) (millis & 0xFF);
            recordBuffer[2] = (byte) ((millis >> 8) & 0xFF);
            recordBuffer[3] = (byte) ((millis >> 16) & 0xFF);
            recordBuffer[4] = (byte) ((millis >> 24) & 0xFF);
            recordBuffer[5] = (byte) ((millis >> 32) & 0xFF);
            recordBuffer[6] = (byte) ((millis >> 40) & 0xFF);
            recordBuffer[7] = (byte) ((millis >> 48) & 0xFF);
            recordBuffer[8] = (byte) ((millis >> 56) & 0xFF);
            millis = Double.doubleToLongBits(val2);
            recordBuffer[9] = (byte) (millis & 0xFF);
            recordBuffer[10] = (byte) ((millis >> 8) & 0xFF);
            recordBuffer[11] = (byte) ((millis >> 16) & 0xFF);
            recordBuffer[12] = (byte) ((millis >> 24) & 0xFF);
            recordBuffer[13] = (byte) ((millis >> 32) & 0xFF);
            recordBuffer[14] = (byte) ((millis >> 40) & 0xFF);
            recordBuffer[15] = (byte) ((millis >> 48) & 0xFF);
            recordBuffer[16] = (byte) ((millis >> 56) & 0xFF);
            // The bound 1007 lets 17 bytes fit: from 1006 they fill indexes 1006 to 1022, with the
            // terminator at 1023.
            if (logLength < 1024 - 17) {
                for (int i = 0; i < 17; i++) {
                    logBuffer[logLength] = recordBuffer[i];
                    logLength++;
                }
                logBuffer[logLength] = 0; // Disabling last one
            } else logMessage("Out of limit!");
        }
    }

    public void appendSummaryRecord() {
        // The nested ifs need samples, a GPS distance and room for 16 bytes; the else belongs to
        // the last if, so "Out of limit!" appears only when the first three hold and the buffer is
        // full.
        if (dataLogger.activeMode > 1) // Nothing can be added to currupted file
            if (fuelSamples > 0) if (gpsOdo > 0) if (logLength < 1024 - 16) {
                logBuffer[logLength] = 0x10; // logging code
                logLength++;
                // Fields are overwritten in place: fuelTotal becomes the quotient, and avgFuel,
                // runTime, runTimeSlow and lastOdo are rewritten below, so a second call would
                // divide again. For example, 900 over 10 samples stores and logs 90.
                logBuffer[logLength] = (byte) (fuelTotal = fuelTotal / fuelSamples); // Avg fuel (byte)
                logLength++;
                // avgFuel is divided by gpsOdo, stored, and logged times 10; for example 60.0 /
                // 100 = 0.6 is logged as 6.
                logBuffer[logLength] = (byte) ((avgFuel = avgFuel / gpsOdo) * 10); // Avg fuel (byte)
                logLength++;
                logBuffer[logLength] = (byte) speedMax; // Max speed (byte)
                logLength++;
                // accelTop × 10, so 3.5 is logged as 35; the byte cast keeps only the low 8 bits.
                logBuffer[logLength] = (byte) (accelTop * 10.0); // Max accel (byte)
                logLength++;
                // runTime is halved and stored, then written as two little-endian bytes; for
                // example 5000 becomes 2500, written as 0xC4 then 0x09.
                logBuffer[logLength] = (byte) ((runTime = runTime / 2) & 0xFF); // Running time (word)
                logLength++;
                logBuffer[logLength] = (byte) (((runTime) >> 8) & 0xFF); // Running time (word)
                logLength++;
                logBuffer[logLength] = (byte) ((runTimeSlow = runTimeSlow / 2) & 0xFF); // Slow time (word)
                logLength++;
                logBuffer[logLength] = (byte) (((runTimeSlow) >> 8) & 0xFF); // Slow time (word)
                logLength++;
                // lastOdo becomes the distance since its previous value; odometer 120000 with
                // lastOdo 119500 gives 500, written as F4 01 00.
                logBuffer[logLength] = (byte) ((lastOdo = dataLogger.odometer - lastOdo) & 0xFF); // Last distance (3 bytes)
                logLength++;
                logBuffer[logLength] = (byte) ((lastOdo) >> 8 & 0xFF); // Last distance (3 bytes)
                logLength++;
                logBuffer[logLength] = (byte) ((lastOdo) >> 16 & 0xFF); // Last distance (3 bytes)
                logLength++;
                // The full odometer follows as four little-endian bytes, bringing the record to 16
                // bytes after the 0x10 code.
                logBuffer[logLength] = (byte) ((dataLogger.odometer) & 0xFF); // Odometer (dword)
                logLength++;
                logBuffer[logLength] = (byte) ((dataLogger.odometer) >> 8 & 0xFF); // Odometer (dword)
                logLength++;
                logBuffer[logLength] = (byte) ((dataLogger.odometer) >> 16 & 0xFF); // Odometer (dword)
                logLength++;
                logBuffer[logLength] = (byte) ((dataLogger.odometer) >> 24 & 0xFF); // Odometer (dword)
                logLength++;
                logBuffer[logLength] = 0; // Disabling last one
            } else logMessage("Out of limit!");
    }

// Adding record to log file
// Time, Value
    public void appendRecord(byte val) {
        if (dataLogger.activeMode > 1) { // Nothing can be added to currupted file
            byte[] recordBuffer = new byte[0]; // Creating the buffer
            // 0x01 opens a session by clearing the buffer and every trip statistic, while 0x1A
            // (sent by saveSettings) keeps them. Both get a 9-byte record of the code plus an
            // 8-byte timestamp.
            if (val == 0x01 || val == 0x1A) { // Buffer: 1 byte val, payload 8 byte mills
                if (val == 0x01) {
                    // After the reset, the record below writes 0x01 at index 0, and that nonzero
                    // byte is what marks the session as open.
                    logBuffer[0] = 0; // Reset old messages
                    logLength = 0;
                    recordTypeA = -1;
                    recordTypeB = -1;
                    recordTypeC = -1;
                    recordTypeD = -1;
                    recordTypeE = -1;
                    recordTypeF = -1;
                    recordTypeG = -1;
                    recordTypeH = -1;
                    recordValueA = 0;
                    recordValueB = 0;
                    recordValueC = 0;
                    recordValueD = 0;
                    recordValueE = 0;
                    recordValueF = 0;
                    recordValueG = 0;
                    recordValueH = 0;

                    tpmsPressure = 215;
                    tempOffset = -40;
                    fuelTotal = 0;
                    fuelSamples = 0;
                    speedMax = 0;
                    avgFuel = 0;
                    gpsOdo = 0;
                    accelTop = 0;
                    runTime = 0;
                    runTimeSlow = 0;
                    lastOdo = 0;
                    logFlag = false;
                }
                recordBuffer = new byte[9];
                // With autoSync, time syncing and any CAN sends happen before the timestamp, as in
                // the other timed appends.
                if (autoSync == true) {
                    syncTimeIfNeeded();
                }
                long millis = System.currentTimeMillis()-timeOffset;
                recordBuffer[1] = (byte) (millis & 0xFF);
                recordBuffer[2] = (byte) ((millis >> 8) & 0xFF);
                recordBuffer[3] = (byte) ((millis >> 16) & 0xFF);
                recordBuffer[4] = (byte) ((millis >> 24) & 0xFF);
                recordBuffer[5] = (byte) ((millis >> 32) & 0xFF);
                recordBuffer[6] = (byte) ((millis >> 40) & 0xFF);
                recordBuffer[7] = (byte) ((millis >> 48) & 0xFF);
                recordBuffer[8] = (byte) ((millis >> 56) & 0xFF);
            }
            recordBuffer[0] = val;
            // For 9-byte records the bound is 1015: from logLength 1014 they fill indexes 1014 to
            // 1022, with the terminator at 1023.
            if (logLength < 1024 - recordBuffer.length) { // Secure data
                for (int i = 0; i < recordBuffer.length; i++) {
                    logBuffer[logLength] = recordBuffer[i];
                    logLength++;
                }
                logBuffer[logLength] = 0; // Disabling last one
            } else logMessage("Out of limit!");
        }
    }

    /**
     * Two-byte record with no session check; the bound lets logLength 1021 write indexes 1021 and
     * 1022, with the terminator at 1023.
     */
    public void appendPairRecord(byte elemType, byte val) {
        if (dataLogger.activeMode > 1) { // Nothing can be added to currupted file
            if (logLength < 1024 - 2) {
                logBuffer[logLength] = elemType;
                logLength++;
                logBuffer[logLength] = val;
                logLength++;
                logBuffer[logLength] = 0; // Disabling last one
            } else logMessage("Out of limit!");
        }
    }

    /**
     * Three-byte record with no session check; at logLength 1020 the values fill indexes 1020 to
     * 1022, with the terminator at 1023.
     */
    public void appendTripleRecord(byte elemType, byte val, byte val2) {
        if (dataLogger.activeMode > 1) { // Nothing can be added to currupted file
            if (logLength < 1024 - 3) {
                logBuffer[logLength] = elemType;
                logLength++;
                logBuffer[logLength] = val;
                logLength++;
                logBuffer[logLength] = val2;
                logLength++;
                logBuffer[logLength] = 0; // Disabling last one
            } else logMessage("Out of limit!");
        }
    }

// Sending command to OBD device
// Returns true if the command was written
    public boolean sendCommand(String command) {
        // A carriage return ends each command; getBytes uses the platform default charset.
        byte[] buffer = (command + "\r").getBytes(); // Send to output stream
        try {
            // An unset btOutputStream throws here too and takes the same reconnect path.
            btOutputStream.write(buffer);
            return true;
        } catch (Exception err) {
            logMessage("bterr1:" + (err.toString()));
// Connection lost
            if (!connectBluetooth()) {
// Show dialog
                showBluetoothDialog(true);
                btConnected = false;
                return false;
            } else {
                try {
                    btOutputStream.write(buffer);
                    return true;
                } catch (Exception err2) {
                    logMessage("bterr2:" + (err2.toString()));
                    showBluetoothDialog(true);
                    btConnected = false;
                    return false;
                }
            }
        }
    }

    /**
     * Sets timeOffset to the fixed constant (38,604,600,000 ms) on every call. It then sends the
     * car time when the raw clock is no more than that far past lastCurrentTime, so while that
     * holds, every timed append sends two CAN frames.
     */
    public void syncTimeIfNeeded()
    {
        // Offset is 447 days minus 4.5 hours
        Long lNavigOffset = 447L * 24L * 3600L * 1000L - 16200000L;
        timeOffset=lNavigOffset;
        Long l_currentTime=System.currentTimeMillis();
        if((l_currentTime-lastCurrentTime)<=timeOffset)
        {
            sendSyncTime();
        }
    }

    public boolean showBluetoothDialog(boolean goQuery)// Bluetooth device selection
    {
        // Cleared first, so it ends true only when the matched device connects in the loop below.
        btConnected = false;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        ScrollView scrollView = new ScrollView(activity);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        int len = 0;
        try {
            // Any exception, such as a null default adapter on a device without Bluetooth, is
            // caught below and leaves len at 0, which shows the message dialog.
            Set<BluetoothDevice> btPairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
            for (BluetoothDevice btDevices : btPairedDevices) {
                // Exact name match with elmName; a null device name throws and ends the scan
                // through the catch.
                if (btDevices.getName().equals(elmName)) {
                    btDevice = btDevices;
                    logMessage("elm:" + btDevice.getName() + " " + btDevice.getAddress());
                    // Set before the attempt. connectBluetooth clears it on failure, so the loop
                    // goes on and this device still gets a button.
                    btConnected = true;
                    // On success the loop stops before adding a button, and the method returns
                    // true without showing any dialog.
                    if (connectBluetooth()) break;
                }
                final Button button = new Button(activity);
                button.setText(btDevices.getName());
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The clicked name becomes elmName. After 500 ms the method reruns with
                        // goQuery false, so a failed connect shows only the message dialog, not
                        // the list again.
                        elmName = button.getText().toString();
                        scanning = true;
                        loadingView.setVisibility(View.VISIBLE);
                        // The no-argument Handler uses the current thread's Looper, which is the
                        // main thread for a click.
                        Handler handler2 = new Handler();
                        handler2.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showBluetoothDialog(false);
                            }
                        }, 500);
                        // Safe to dismiss here because the list dialog is the one stored in
                        // currentDialog.
                        currentDialog.dismiss();
                        currentDialog=null;
                    }
                });
                linearLayout.addView(button);
            }
            // Counts every bonded device, not only those that got a button.
            len = btPairedDevices.size();
        } catch (Exception err) {
            logMessage("bt:" + (err.toString()));
            len = 0;
        }
        // Every path clears scanning and hides the loading overlay, ending what checkConnection or
        // a device click started.
        scanning = false;
        loadingView.setVisibility(View.GONE);
        if (btConnected) return true;
        dialogBuilder.setTitle(R.string.obd);
        // The device list appears only when goQuery is set and at least one bonded device exists;
        // otherwise only the message is shown.
        if (goQuery && len > 0) {
            dialogBuilder.setMessage(R.string.obdq);
            scrollView.addView(linearLayout);
            dialogBuilder.setView(scrollView);
        } else {
            dialogBuilder.setMessage(R.string.obdbtoff);
        }
        dialogBuilder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() // Show dialog box, Cancel button
        {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        // Only the list dialog is kept in currentDialog, because only its buttons need to dismiss
        // it.
        if (goQuery && len > 0) {
            currentDialog = dialogBuilder.create();
            currentDialog.setCancelable(true);
            currentDialog.show();
        } else dialogBuilder.show();

        ((ImageView) activity.findViewById(R.id.iv_not_bt)).setImageResource(R.drawable.bt_connecting);
        // Failure path: the connecting icon is shown and averageLabel hidden, the same as a failed
        // connectBluetooth.
        dataLogger.averageLabel.setVisibility(View.GONE);
        return false;
    }

    boolean connectBluetooth() {
        try {
            // The previous socket is closed before a new one is created, and any close error is
            // ignored.
            if (btSocket != null) {
                try {
                    btSocket.close();
                } catch (Exception ignored) {
                }
            }
            // A null btDevice throws here and the method returns false through the failure path.
            btSocket = btDevice.createInsecureRfcommSocketToServiceRecord(SERIAL_UUID);
            // The streams are taken before connect and replace those of the previous socket.
            btInputStream = btSocket.getInputStream();
            btOutputStream = btSocket.getOutputStream();
            // connect() blocks the calling thread until it succeeds or throws.
            if (!btSocket.isConnected())
                btSocket.connect(); // Instantiating and opening bluetooth socket
            // Success shows the Bluetooth icon and averageLabel. It does not set btConnected;
            // showBluetoothDialog does that.
            if (btSocket.isConnected()) {
                ((ImageView) activity.findViewById(R.id.iv_not_bt)).setImageResource(R.drawable.bt); // Bluetooth icon
                dataLogger.averageLabel.setVisibility(View.VISIBLE);
                return true;
            }
        } catch (Exception err) {
            logMessage("sock:" + (err.toString()));
        }
        // Every failure closes the socket and clears btConnected, leaving the connecting icon on
        // screen.
        if (btSocket != null) {
            try {
                btSocket.close();
            } catch (Exception ignored) {
            }
        }
        btConnected = false;
        ((ImageView) activity.findViewById(R.id.iv_not_bt)).setImageResource(R.drawable.bt_connecting);
        dataLogger.averageLabel.setVisibility(View.GONE);
        return false;
    }

    public void refreshMenuVisibility() {
        // Layouts 4 and up keep the side panels' space with INVISIBLE; the other layouts drop it
        // with GONE.
        if (mainType >= 4) { // BMW, ...
            ((LinearLayout) activity.findViewById(R.id.tv_menu1_rightb)).setVisibility(View.INVISIBLE);
            ((LinearLayout) activity.findViewById(R.id.tv_menu1_leftb)).setVisibility(View.INVISIBLE);
        } else {
            ((LinearLayout) activity.findViewById(R.id.tv_menu1_rightb)).setVisibility(View.GONE);
            ((LinearLayout) activity.findViewById(R.id.tv_menu1_leftb)).setVisibility(View.GONE);
        }

        // Engine speed is shown only in layouts 5 and 6; the temperature rows are always hidden
        // here, and updateCarImages can show them again in logger mode 3.
        if (mainType == 5 || mainType == 6) {
            ((TextView) activity.findViewById(R.id.tv_menu1_engspeed)).setVisibility(View.VISIBLE);
            ((TextView) activity.findViewById(R.id.tv_menu1_engspeedtxt)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) activity.findViewById(R.id.tv_menu1_engspeedtxt)).setVisibility(View.GONE);
            ((TextView) activity.findViewById(R.id.tv_menu1_engspeed)).setVisibility(View.GONE);
        }

        ((TextView) activity.findViewById(R.id.tv_menu1_engtemp)).setVisibility(View.GONE);
        ((TextView) activity.findViewById(R.id.tv_menu1_engtmptxt)).setVisibility(View.GONE);
        // The ELM data row is hidden only in layouts 2 and 3; other layouts leave it as it is.
        if (mainType == 2 || mainType == 3) { // Horizontal layouts
            ((LinearLayout) activity.findViewById(R.id.ll_elmdata)).setVisibility(View.GONE);
        }

// Refreshing GPS
        dataLogger.lastTickTime = prefs.getLong("lGPSOdo", 0);
        // Reads back the value saveSettings stored in logger mode 0; for example 1234567 gives
        // odometer 12345.
        dataLogger.odometer = (int) (dataLogger.lastTickTime / 100);
        logMessage("gpodo:" + dataLogger.lastTickTime);
    }

    public void layoutTv(final FrameLayout frame) {
        // The first call, with 0 by 0 cached, measures through a global-layout listener; later
        // calls reuse the cached size.
        if (radioWidth == 0 && radioHeight == 0) { // Measuring frame
            ViewTreeObserver observer = frame.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Measures only when the low byte of mainMode is 0x53. Otherwise the listener
                    // removes itself without measuring, so a later call registers a new one. While
                    // the frame is hidden or unmeasured, the listener stays and retries on the
                    // next layout pass.
                    if ((mainMode & 0xff) == 0x53) {
                        if (frame != null) if (frame.getVisibility() == View.VISIBLE) if (frame.getMeasuredWidth() != 0) {
                            frame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            radioWidth = frame.getMeasuredWidth();
                            radioHeight = frame.getMeasuredHeight();
                            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) tvWebView.getLayoutParams();
                            marginParams.width = radioWidth;
                            marginParams.height = radioHeight;
                            marginParams.leftMargin = marginLeft;
                            marginParams.topMargin = marginTop;
                            marginParams.bottomMargin = 0;
                            marginParams.rightMargin = 0;
                            tvWebView.setLayoutParams(marginParams);
                        }
                    } else {
                        frame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    logMessage("origtv");
                }
            });
        } else {
            // Cached path: the web view gets the stored size and the shared margins at once.
            ViewGroup.MarginLayoutParams rfl1 = (ViewGroup.MarginLayoutParams) tvWebView.getLayoutParams();
            rfl1.width = radioWidth;
            rfl1.height = radioHeight;
            rfl1.leftMargin = marginLeft;
            rfl1.topMargin = marginTop;
            rfl1.bottomMargin = 0;
            rfl1.rightMargin = 0;
            tvWebView.setLayoutParams(rfl1);
        }
    }

    public void layoutRadio() {
        // The else belongs to the inner if, so this method does nothing unless the low nibble of
        // mainMode is 3. The cached path runs only when that nibble is 3 and the size is already
        // known.
        if ((mainMode & 0xf) == 3) if (tvWidth == 0 && tvHeight == 0) { // Measuring frame
            final FrameLayout submenus = (FrameLayout) activity.findViewById(R.id.fl_submenus);
            ViewTreeObserver observer = submenus.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener keeps firing, and logs "origradio" each time, until the submenu
                    // frame is visible and measured.
                    if (submenus.getVisibility() == View.VISIBLE) if (submenus.getMeasuredWidth() != 0) {
                        submenus.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        tvWidth = submenus.getMeasuredWidth();
                        tvHeight = submenus.getMeasuredHeight();
                        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) tvWebView.getLayoutParams();
                        marginParams.width = tvWidth;
                        marginParams.height = tvHeight;
                        marginParams.leftMargin = marginLeft;
                        marginParams.topMargin = marginTop;
                        marginParams.bottomMargin = 0;
                        marginParams.rightMargin = 0;
                        tvWebView.setLayoutParams(marginParams);
                        // The web view is shown only for sub-mode 0x10 in the second nibble; for
                        // example mainMode 0x13 gives nibble 3 and 0x13 & 0xf0 = 0x10.
                        if ((mainMode & 0xf) == 3) if ((mainMode & 0xf0) == 0x10) { // Radios
                            tvWebView.setVisibility(View.VISIBLE);
                            logMessage("rad 1" + tvWidth + " " + tvHeight);
                        }
                    }
                    logMessage("origradio");
                }
            });
        } else {
            ViewGroup.MarginLayoutParams rfl1 = (ViewGroup.MarginLayoutParams) tvWebView.getLayoutParams();
            rfl1.width = tvWidth;
            rfl1.height = tvHeight;
            rfl1.leftMargin = marginLeft;
            rfl1.topMargin = marginTop;
            rfl1.bottomMargin = 0;
            rfl1.rightMargin = 0;
            tvWebView.setLayoutParams(rfl1);
            if ((mainMode & 0xf) == 3) if ((mainMode & 0xf0) == 0x10) tvWebView.setVisibility(View.VISIBLE); // Radios
        }
    }

    /**
     * Places videoFrame over the given frame, but only when the low nibble of mainMode is 3; it
     * measures once and then reuses videoWidth and videoHeight.
     */
    public void layoutVideo(final FrameLayout frame) {
        if ((mainMode & 0xf) == 3) {
            if (videoWidth == 0 && videoHeight == 0) { // Measuring frame
                ViewTreeObserver observer = frame.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener stays registered until the target frame is visible and
                        // measured.
                        if (frame.getVisibility() == View.VISIBLE) if (frame.getMeasuredWidth() != 0) {
                            frame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            videoWidth = frame.getMeasuredWidth();
                            videoHeight = frame.getMeasuredHeight();
                            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) videoFrame.getLayoutParams();
                            marginParams.width = videoWidth;
                            marginParams.height = videoHeight;
                            marginParams.leftMargin = marginLeft;
                            marginParams.topMargin = marginTop;
                            marginParams.bottomMargin = 0;
                            marginParams.rightMargin = 0;
                            videoFrame.setLayoutParams(marginParams);
                        }
                        logMessage("origvid");
                    }
                });
            } else {
                ViewGroup.MarginLayoutParams rfl1 = (ViewGroup.MarginLayoutParams) videoFrame.getLayoutParams();
                rfl1.width = videoWidth;
                rfl1.height = videoHeight;
                rfl1.leftMargin = marginLeft;
                rfl1.topMargin = marginTop;
                rfl1.bottomMargin = 0;
                rfl1.rightMargin = 0;
                videoFrame.setLayoutParams(rfl1);
            }
        }
    }

    /**
     * Lists seven buttons that set carModel 0 to 6 in order and dismiss the dialog through
     * currentDialog. This method only sets the field; saveSettings persists it and updateCarImages
     * applies it. Cancel does nothing, and errors are logged under the "bt:" prefix.
     */
    void showCarModelDialog()
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        ScrollView scrollView = new ScrollView(activity);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        try {
            Button button = new Button(activity);
            button.setText(activity.getResources().getString(R.string.carmodelqat));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    carModel = 0;
                    currentDialog.dismiss();
                    currentDialog=null;
                }
            });
            linearLayout.addView(button);

            Button button2 = new Button(activity);
            button2.setText(activity.getResources().getString(R.string.carmodelqm));
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    carModel = 1;
                    currentDialog.dismiss();
                    currentDialog=null;
                }
            });
            linearLayout.addView(button2);

            Button button3 = new Button(activity);
            button3.setText(activity.getResources().getString(R.string.carmodelaat));
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    carModel = 2;
                    currentDialog.dismiss();
                    currentDialog=null;
                }
            });
            linearLayout.addView(button3);

            Button button4 = new Button(activity);
            button4.setText(activity.getResources().getString(R.string.carmodelam));
            button4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    carModel = 3;
                    currentDialog.dismiss();
                    currentDialog=null;
                }
            });
            linearLayout.addView(button4);

            Button button5 = new Button(activity);
            button5.setText(activity.getResources().getString(R.string.carmodelshat));
            button5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    carModel = 4;
                    currentDialog.dismiss();
                    currentDialog=null;
                }
            });
            linearLayout.addView(button5);

            Button button6 = new Button(activity);
            button6.setText(activity.getResources().getString(R.string.carmodelshpat));
            button6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    carModel = 5;
                    currentDialog.dismiss();
                    currentDialog=null;
                }
            });
            linearLayout.addView(button6);

            Button button7 = new Button(activity);
            button7.setText(activity.getResources().getString(R.string.carmodelshm));
            button7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    carModel = 6;
                    currentDialog.dismiss();
                    currentDialog=null;
                }
            });
            linearLayout.addView(button7);

            dialogBuilder.setTitle(R.string.welcome);
            dialogBuilder.setMessage(R.string.carmodel);

            scrollView.addView(linearLayout);
            dialogBuilder.setView(scrollView);

            dialogBuilder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() // Show dialog box, Cancel button
            {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            currentDialog = dialogBuilder.create();
            currentDialog.setCancelable(true);
            currentDialog.show();
        } catch (Exception err) {
            logMessage("bt:" + (err.toString()));
        }
    } // Car model dialog

    public void scaleClockText() {
        ((TextView) activity.findViewById(R.id.tv_time)).setScaleX(1 + (textSize - 1) / 10f);
        ((TextView) activity.findViewById(R.id.tv_time)).setScaleY(1 + (textSize - 1) / 10f);
        ((TextView) activity.findViewById(R.id.tv_date)).setScaleX(1 + (textSize - 1) / 10f);
        ((TextView) activity.findViewById(R.id.tv_date)).setScaleY(1 + (textSize - 1) / 10f);
    }

    /**
     * Fills the parent with 3 px margins on every side; it leaves videoCollapsed unchanged.
     */
    public void expandVideoView() {
        ViewGroup.MarginLayoutParams rfl1 = (ViewGroup.MarginLayoutParams) videoFrame.getLayoutParams();
        rfl1.width = FrameLayout.LayoutParams.MATCH_PARENT;
        rfl1.height = FrameLayout.LayoutParams.MATCH_PARENT;
        rfl1.leftMargin = 3;
        rfl1.topMargin = 3;
        rfl1.bottomMargin = 3;
        rfl1.rightMargin = 3;
        videoFrame.setLayoutParams(rfl1);
    }

    /**
     * Fills the parent with the web view, 3 px margins on every side, and shows the full-screen TV
     * frame, which the frame's click handler hides again.
     */
    public void showMediaView() {
        ViewGroup.MarginLayoutParams rfl1 = (ViewGroup.MarginLayoutParams) tvWebView.getLayoutParams();
        rfl1.width = FrameLayout.LayoutParams.MATCH_PARENT;
        rfl1.height = FrameLayout.LayoutParams.MATCH_PARENT;
        rfl1.leftMargin = 3;
        rfl1.topMargin = 3;
        rfl1.bottomMargin = 3;
        rfl1.rightMargin = 3;
        tvWebView.setLayoutParams(rfl1);
        tvFrame.setVisibility(View.VISIBLE);
    }

    /**
     * videoCollapsed starts true and shrinkVideoView sets it true; the video frame click handler
     * acts only while it is false. radioVisible tracks that handler's toggle, and tvVisible is
     * cleared by a TV frame click.
     */
    boolean videoCollapsed = true;
    boolean radioVisible, tvVisible;

    /**
     * Parks the frame as a fixed 100x30 box 200 px from the left and makes the playback view fully
     * transparent; alpha 0 hides drawing but keeps the view in layout.
     */
    public void shrinkVideoView() {
        ViewGroup.MarginLayoutParams rfl1 = (ViewGroup.MarginLayoutParams) videoFrame.getLayoutParams();
        rfl1.width = 100;
        rfl1.height = 30;
        rfl1.leftMargin = 200;
        rfl1.topMargin = 0;
        rfl1.bottomMargin = 0;
        rfl1.rightMargin = 0;
        videoFrame.setLayoutParams(rfl1);
        settings.videoView.setAlpha(0.0f);
        videoCollapsed = true;
    }

    public void logMessage(String message) {
        // All diagnostics from this class go through LicenseUtil.logMessage; the short prefixes
        // tell where each message came from.
        LicenseUtil.logMessage(message);
    }

    // Called by MainActivity on every menu switch; like CanbusPanel.onPause, nothing here has to stop.
    public void onPause() {
    }

    // Car images and labels by car model
    void updateCarImages()
    {
        // Models 0 to 1 use the first top image, 2 to 3 the second, and 4 and above the third with
        // a different trunk drawable.
        if (carModel < 2) {
            ((ImageView) activity.findViewById(R.id.imageView_top2)).setImageResource(R.drawable.top);
            ((ImageView) activity.findViewById(R.id.iv_main_bcm_top_door_trunk)).setImageResource(R.drawable.doors_top_trunk);
        } else if (carModel < 4) {
            ((ImageView) activity.findViewById(R.id.imageView_top2)).setImageResource(R.drawable.atlas_top);
            ((ImageView) activity.findViewById(R.id.iv_main_bcm_top_door_trunk)).setImageResource(R.drawable.doors_top_trunk);
        } else {
            ((ImageView) activity.findViewById(R.id.imageView_top2)).setImageResource(R.drawable.shahin_top);
            ((ImageView) activity.findViewById(R.id.iv_main_bcm_top_door_trunk)).setImageResource(R.drawable.doors_top_trunk2);
        }
        // Models 1, 3, 5 and 6 get "Gear"; 0, 2, 4 and any other value get "CVT".
        if (carModel == 1 || carModel == 3 || carModel == 5 || carModel == 6) {
            ((TextView) activity.findViewById(R.id.textView3_cvt)).setText("Gear");
        } else {
            ((TextView) activity.findViewById(R.id.textView3_cvt)).setText("CVT");
        }
        // In logger mode 3, models 0 to 1 show all six engine and fuel fields and the label
        // "Fuel". Other models show engine speed only in layouts 5 and 6, always show engine
        // temperature, show fuel consumption only for model 6, and use "x1000". Outside mode 3,
        // only engine speed is shown.
        if (dataLogger.mode == 3) {
            if (carModel < 2) {
                ((TextView) activity.findViewById(R.id.tv_menu1_engspeed)).setVisibility(View.VISIBLE);
                ((TextView) activity.findViewById(R.id.tv_menu1_engspeedtxt)).setVisibility(View.VISIBLE);
                ((TextView) activity.findViewById(R.id.tv_menu1_engtemp)).setVisibility(View.VISIBLE);
                ((TextView) activity.findViewById(R.id.tv_menu1_engtmptxt)).setVisibility(View.VISIBLE);
                ((TextView) activity.findViewById(R.id.tv_menu1_fuelcons)).setVisibility(View.VISIBLE);
                ((TextView) activity.findViewById(R.id.tv_menu1_fuelconstxt)).setVisibility(View.VISIBLE);
                ((TextView) activity.findViewById(R.id.textView3)).setText("Fuel");
            } else {
                if (mainType == 6 || mainType == 5) {
                    ((TextView) activity.findViewById(R.id.tv_menu1_engspeed)).setVisibility(View.VISIBLE);
                    ((TextView) activity.findViewById(R.id.tv_menu1_engspeedtxt)).setVisibility(View.VISIBLE);
                    ((TextView) activity.findViewById(R.id.tv_menu1_lever)).setVisibility(View.GONE);
                } else {
                    ((TextView) activity.findViewById(R.id.tv_menu1_engspeedtxt)).setVisibility(View.GONE);
                    ((TextView) activity.findViewById(R.id.tv_menu1_engspeed)).setVisibility(View.GONE);
                }

                ((TextView) activity.findViewById(R.id.tv_menu1_engtemp)).setVisibility(View.VISIBLE);
                ((TextView) activity.findViewById(R.id.tv_menu1_engtmptxt)).setVisibility(View.VISIBLE);
                if (carModel == 6) ((TextView) activity.findViewById(R.id.tv_menu1_fuelcons)).setVisibility(View.VISIBLE);
                else ((TextView) activity.findViewById(R.id.tv_menu1_fuelcons)).setVisibility(View.GONE);
                ((TextView) activity.findViewById(R.id.tv_menu1_fuelconstxt)).setVisibility(View.GONE);
                ((TextView) activity.findViewById(R.id.textView3)).setText("x1000");
            }
        } else {
            ((TextView) activity.findViewById(R.id.tv_menu1_engspeed)).setVisibility(View.VISIBLE);
            ((TextView) activity.findViewById(R.id.tv_menu1_engspeedtxt)).setVisibility(View.VISIBLE);
            ((TextView) activity.findViewById(R.id.tv_menu1_engtemp)).setVisibility(View.GONE);
            ((TextView) activity.findViewById(R.id.tv_menu1_engtmptxt)).setVisibility(View.GONE);
            ((TextView) activity.findViewById(R.id.tv_menu1_fuelcons)).setVisibility(View.GONE);
            ((TextView) activity.findViewById(R.id.tv_menu1_fuelconstxt)).setVisibility(View.GONE);
        }
    }

}
