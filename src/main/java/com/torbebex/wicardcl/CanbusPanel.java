/*
 * Gathers vehicle data from a head-unit CAN listener, Android broadcasts, a serial stream or a
 * Bluetooth OBD adapter into the shared frameData rows, and turns it into dashboard text, gauges,
 * icons, status lines and alarm warnings. A background thread fills the 4096-byte ring cbuf2, and
 * readKey unframes it and hands each checked frame to storeCanbusFrame, checkBuhBtn or parseCAN.
 * Periodic calls such as updateDisplay, updateMode and setSecondPageActive read the rows, count
 * column 0 down as a freshness mark, and latch alarms as bit pairs in alarmBits, which updateMode
 * turns into showWarning calls. initViews must run first, and activeMode 0 ends the process.
 */
package com.torbebex.wicardcl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.logic.LogicHelper;
import app.settings.CanProxy;
import app.settings.RegistManager;
import app.settings.SettingsProxy;
import app.source.Source;
import java.io.FileInputStream;
import java.lang.reflect.Array;

/**
 * All methods share this one instance's fields directly: the reader thread, the broadcast
 * receiver, the head-unit listener and the periodic callers all touch frameData, buffer, gearCode
 * and the ring indexes.
 */
public class CanbusPanel {

    public int pageIndex;
    public ImageButton btnMain;
    SharedPreferences.Editor prefsEditor;
    Handler soundHandler;
    public int layoutWidth;
    public int layoutHeight;
    public int marginLeft;
    public SerialSender serialLink;
    public int marginTop;
    public int themeColor;
    /**
     * Holds the frame being handled. canReceiver replaces it with each broadcast's byte array,
     * openCan reallocates it at 1024 bytes, and readKey writes unescaped serial bytes into it
     * before calling storeCanbusFrame, checkBuhBtn or parseCAN, which all read it at fixed
     * offsets.
     */
    public byte []buffer;
    public int accentColor;
    byte [] rdoData;
    public int brightness;
    AudioManager audioManager;
    public CanProxy canProxy;
    public int selectedService;
    boolean paused = false;
    boolean stopped = false;
    long lastTime = 0L;
    public int voltage = 0;
    public int throttle = 0;
    public boolean reverse = false;
    public int keyRepeat = 0;
    int keyCount = 0;
    public int unitMode = 0;
    public int language = 0;
    public int backgroundColor = -16777216;
    int pageCount = 0;
    public int tripKm = 0;
    public int alarmCode = 0;
    public int insideTemp = 0;
    public int oilTemp = 0;
    public int coolantTemp = 0;
    public String vinCode = "";
    public int vinLength = 0;
    /**
     * Takes one of "", "ON", "OFF", "ACC" or "START". It starts empty until the first decision,
     * and the periodic methods compare it to choose their display, alarm and status paths.
     */
    public String ignitionState = "";
    public double fuelConsumption = 0.0;
    /**
     * There are 50 rows of 10 bytes. Column 0 marks the row as updated (9, or 100 for an unmatched
     * id in row 1), and columns 1 to 9 hold the payload.
     * Indexed as [row][byte]. Rows 5, 40 and 41 are read by updateMode, and row 5 byte 0 is
     * also counted down there.
     * Each row is indexed by frame slot. Bytes are signed, so readers mask with 0xFF wherever a 0
     * to 255 value is needed.
     * Frames are indexed by frame id. Byte 0 of a frame is compared against 7 and counted down in
     * setThirdPageActive, so alarms read from a frame stop once that byte falls to 7.
     * 50 rows of 10 bytes, filled by the CAN listener in attachHeadUnit(). The row index comes from
     * codeToLevel, so a code outside 0..49 throws inside the listener and is only logged.
     */
    public byte[][]frameData=new byte[50][10];
    /**
     * Up to 50 service entries, kept in parallel with serviceKm and serviceDays;
     * recalculateServices fills 26 of them, and serviceCount tells how many are live.
     */
    public String serviceNames[]=new String[50];
    /**
     * Kilometre deadlines, which checkTimeouts compares with odometer / 1000.
     */
    public int serviceKm[]= new int [50];
    /**
     * Day deadlines, compared with counter, the number of days since the stored "today" value.
     */
    public int serviceDays[]= new int [50];
    public int totalKm = 0;
    /**
     * Distance reading. It comes from frameData row 41 in CAN mode, from OBD reply 41 A6, from
     * lastTickTime / 100 in the GPS paths, or from the refuel dialog as typed kilometres × 1000;
     * every service check reads odometer / 1000.
     */
    public int odometer = 0;
    public int rangeKm = 0;
    /**
     * Raw 0..255 byte from OBD reply 41 2F; updateMode uses 40 and 60 as the thresholds of its
     * mode 3 fuel alarm.
     */
    public int fuelLevel = 0;
    public int tankSize = 0;
    public int avgSpeedCount = 0;
    public double avgConsumption = 0.0;
    public int consumptionCount = 0;
    public int tripCount = 0;
    public boolean alarmActive = false;
    public boolean highlight = false;
    public double latitude = 0.0;
    public double longitude = 0.0;
    public long lastUpdate = 0L;
    boolean logging = false;
    int logCount = 0;
    String logText = "";
    boolean soundEnabled = false;
    int soundId = 0;
    int soundVolume = 0;
    int soundRepeat = 0;
    boolean warningShown = false;
    boolean warningMuted = false;
    int lastKm = 1000000;
    int lastDays = 1000000;
    boolean serviceDue = false;
    public boolean debugMode = false;
    boolean nightMode = false;

    // Receives raw canbus frames, source changes, key events and radio updates
    public BroadcastReceiver canReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // The intent action picks the handler. An intent with no action throws at equals
                // and lands in the catch below, so it is only logged.
                if (action.equals("com.stt.canbus.readdata")) {
                    buffer = intent.getByteArrayExtra("Canbusdata");
                    int len = intent.getIntExtra("CanbusLen", 0);
                    if (buffer != null && len > 0) {
                        // Byte 0 selects the parser: 193 goes to parseDataFrame and 230 to
                        // parseCanbusFrame, and any other type is ignored. buffer now points at
                        // the broadcast's array, which readKey also writes into.
                        int frameType = buffer[0] & 0xff;
                        if (frameType != 193) {
                            if (frameType == 230) {
                                parseCanbusFrame();
                            }
                        } else {
                            parseDataFrame();
                        }
                    } else {
                        int length = frameData.length;
                    }
                } else if (action.equals("com.stt.SERVICE_TO_CLIENT")) {
                    if (intent.hasExtra("source")) {
                        // Maps the reported source to sourceFlags. In mode 3, showWarning reads
                        // sourceFlags as the current source, and the fallback value 4099 equals
                        // 0x1003, the value that lets it pause the app's own player.
                        int source = intent.getIntExtra("source", Source.SOURCE_NONE.ordinal());
                        if (source == Source.SOURCE_RADIO.ordinal()) {
                            appState.settings.sourceFlags = 0;
                        } else if (source == Source.SOURCE_AUX.ordinal()) {
                            appState.settings.sourceFlags = 11;
                        } else if (source == Source.SOURCE_DIAL.ordinal()) {
                            appState.settings.sourceFlags = 3;
                        } else {
                            appState.settings.sourceFlags = 4099;
                        }
                    }
                    // Key handling needs action_fuction; without it the receiver returns here,
                    // after the source update above.
                    String function = intent.getStringExtra("action_fuction");
                    if (function == null) {
                        return;
                    }
                    // The two inequality tests are implied by the equality test, so only "onKey"
                    // reaches the key mapping.
                    if (!function.equals("onSourceAction") && !function.equals("onUserAction")
                            && function.equals("onKey")) {
                        // map head unit key ids to panel key codes
                        int id = intent.getIntExtra("id", 0);
                        // Ids that are not listed leave gearCode as it was. Ids 6, 13, 14 and 20
                        // map exactly as parseDataFrame maps the same values of buffer[2], and 42
                        // and 43 repeat the codes of 14 and 13.
                        if (id == 6) {
                            // Key id 6 turns gearCode 16 or 17 into 15, and anything else into 17.
                            gearCode = gearCode == 16 || gearCode == 17 ? 15 : 17;
                        } else if (id == 20) {
                            gearCode = 92;
                        } else if (id == 13) {
                            gearCode = 20;
                        } else if (id == 14) {
                            gearCode = 19;
                        } else if (id == 42) {
                            gearCode = 19;
                        } else if (id == 43) {
                            gearCode = 20;
                        }
                    }
                } else if (action.equals("com.stt.radio.action")) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        int msgType = extras.getInt("msgtype", 0);
                        // Type 1 packs the frequency in the low 16 bits and radioFlags in bits
                        // 16-23. A frequency outside 522..1620 is stored divided by 10: data (3 <<
                        // 16) | 10270 gives radioFlags 3 and frequency 1027, while 1000 is kept as
                        // is.
                        if (msgType == 1) {
                            int data = extras.getInt("data");
                            int frequency = 0xffff & data;
                            appState.settings.frequency = frequency;
                            appState.settings.radioFlags = data >> 16 & 0xff;
                            if (frequency < 522 || frequency > 1620) {
                                appState.settings.frequency /= 10;
                            }
                        } else if (msgType == 2) {
                            String name = extras.getString("rsd_name");
                            if (name != null) {
                                appState.settings.radioName = name;
                            }
                        } else if (msgType == 8) {
                            String message = extras.getString("rsd_msg");
                            if (message != null) {
                                appState.settings.radioText = message;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while handling an intent, such as a missing action, is logged with
                // the brd: prefix and the broadcast is dropped.
                log("brd:" + e.toString());
            }
        }
    };
    /**
     * 16-bit little-endian value from frame 40 bytes 7-8 or row 39 bytes 5-6. updateDisplay
     * divides it by speed to infer gear or engine speed, and in modes 1 and 2 it overwrites it
     * with a computed display value.
     */
    int speedRaw = 0;
    int speedRawPrev = 0;
    /**
     * Midpoint of the byte-10 samples of frame 40, refreshed every 1024 samples; updateDisplay
     * reads it as the fuel level on a 0..255 scale.
     */
    int calibratedMid = 0;
    int maxSample = 0;
    /**
     * Starts above any byte value, so the first sample always becomes the minimum.
     */
    int minSample = 100000;
    int sampleCount = 0;

    /**
     * Paints the side buttons while any alarm is latched. When the low nibble of code is 2, the
     * main button gets a red colour filter and each of the four side buttons shows its alarm
     * group; bits 0xf00 pick the one button styled by text colour instead of background. Otherwise
     * only the main button's background turns red. highlight makes the main-button change happen
     * once until updateMode clears it. Example: code 0x302 gives the red filter and styles
     * ecuButton by text colour.
     */
    private void updateButtonColors(int code) {
        if ((code & 0xf)==2) {
            if (!highlight)
            {
                highlight=true;
                btnMain.setColorFilter(Color.RED);
            }
            if (appState.carModelState!=null) {
                // alarmBits: mask 0x155540 drives alarms, 0x4 drives bcm, 0x1 drives ecu and
                // 0x10 drives services.
                if ((alarmBits & 0x155540) != 0) {
                    // 0x155540 is the OR of the lower bit of eight pairs: 64 speed, 256 belt, 1024
                    // handbrakedown, 4096 pedal, 16384 lever, 65536 fuel, 262144 hotwheel and
                    // 1048576 tra.
                    if ((code & 0xf00)==0x100)
                        appState.carModelState.alarmsButton.setTextColor(Color.RED);
                    else
                        appState.carModelState.alarmsButton.setBackgroundResource(R.drawable.btn_side_red);
                } else {
                    if ((code & 0xf00)==0x100)
                        appState.carModelState.alarmsButton.setTextColor(0xffaaaaaa);
                    else
                        appState.carModelState.alarmsButton.setBackgroundResource(appState.sideButtonBackground);
                }
                if ((alarmBits & 0x00000004) != 0) {
                    if ((code & 0xf00)==0x200)
                        appState.carModelState.bcmButton.setTextColor(Color.RED);
                    else
                        appState.carModelState.bcmButton.setBackgroundResource(R.drawable.btn_side_red);
                } else {
                    if ((code & 0xf00)==0x200)
                        appState.carModelState.bcmButton.setTextColor(0xffaaaaaa);
                    else
                        appState.carModelState.bcmButton.setBackgroundResource(appState.sideButtonBackground);
                }
                if ((alarmBits & 0x00000001) != 0) {
                    if ((code & 0xf00)==0x300)
                        appState.carModelState.ecuButton.setTextColor(Color.RED);
                    else
                        appState.carModelState.ecuButton.setBackgroundResource(R.drawable.btn_side_red);
                } else {
                    if ((code & 0xf00)==0x300)
                        appState.carModelState.ecuButton.setTextColor(0xffaaaaaa);
                    else
                        appState.carModelState.ecuButton.setBackgroundResource(appState.sideButtonBackground);
                }
                if ((alarmBits & 0x00000010) != 0) {
                    if ((code & 0xf00)==0x400)
                        appState.carModelState.servicesButton.setTextColor(Color.RED);
                    else
                        appState.carModelState.servicesButton.setBackgroundResource(R.drawable.btn_side_red);
                } else {
                    if ((code & 0xf00)==0x400)
                        appState.carModelState.servicesButton.setTextColor(0xffaaaaaa);
                    else
                        appState.carModelState.servicesButton.setBackgroundResource(appState.sideButtonBackground);
                }
            }
        }
        else
            if (!highlight){
                highlight=true;
                btnMain.setBackgroundResource(R.drawable.btn_side_red);
            }
    }

    /**
     * Decodes one broadcast CAN frame, chosen by buffer[4], into its frameData row and sets column
     * 0 to 9, the freshness mark that readers count down. Codes that are not handled leave every
     * row untouched. Any exception, such as a broadcast shorter than the offsets read, is
     * swallowed, so a partly written row can remain.
     */
    private void parseCanbusFrame() {
        try {
            int frameCode = buffer[4] & 0xff;
            // Code 0x71 carries the four odometer bytes, which updateDisplay, readOdometer and
            // restoreState read little-endian from row 41.
            if (frameCode== 0x71) {
                frameData[41][0] = 9;
                frameData[41][1] = buffer[10];
                frameData[41][2] = buffer[11];
                frameData[41][3] = buffer[12];
                frameData[41][4] = buffer[13];
                return;
            }
            // Code 66 fills row 35 with four pressure bytes (1-4) and four temperature bytes
            // (5-8), in the slot order that setSecondPageActive displays.
            if (frameCode== 66) {
                frameData[35][0]=9;
                frameData[35][1] = buffer[6];
                frameData[35][2] = buffer[7];
                frameData[35][3] = buffer[8];
                frameData[35][4] = buffer[9];
                frameData[35][5] = buffer[10];
                frameData[35][6] = buffer[11];
                frameData[35][7] = buffer[12];
                frameData[35][8] = buffer[13];
                // The first pressure byte also drives ignition here. 94 turns ignitionState ON,
                // and 255 turns it OFF and clears active3, each only on a change.
                if (frameData[35][1] == 94 && ignitionState.equals("ON") == false) {
                    ignitionState = "ON";
                } else if ((frameData[35][1] & 0xff) == 255 && ignitionState.equals("ON")) {
                    ignitionState= "OFF";
                    active3=false;
                }

            } else if (frameCode== 67) {
                // Code 67 holds the per-wheel alarm bytes and is stored only while ignitionState
                // is ON.
                if (ignitionState.equals("ON")) {
                    frameData[36][0]=9;
                    // A wheel's alarm byte is zeroed when row 35 holds 94, 255 or 0 for that
                    // wheel, or when the incoming byte is 4 or 0; otherwise it is copied. Row 35
                    // comes from code 66, so every alarm stays 0 until a 66 frame arrives.
                    if (frameData[35][1] == 94 || (frameData[35][1] & 0xff) == 255 || frameData[35][1] == 0 || buffer[8] == 4 || buffer[8] == 0)
                        frameData[36][1] =0;
                    else
                        frameData[36][1] = buffer[8];
                    if (frameData[35][2] == 94 || (frameData[35][2] & 0xff) == 255 || frameData[35][2] == 0 || buffer[9] == 4 || buffer[9] == 0)
                        frameData[36][2] =0;
                    else
                        frameData[36][2] = buffer[9];
                    if (frameData[35][3] == 94 || (frameData[35][3] & 0xff) == 255 || frameData[35][3] == 0 || buffer[10] == 4 || buffer[10] == 0)
                        frameData[36][3] =0;
                    else
                        frameData[36][3] = buffer[10];
                    if (frameData[35][4] == 94 || (frameData[35][4] & 0xff) == 255 || frameData[35][4] == 0 || buffer[11] == 4 || buffer[11] == 0)
                        frameData[36][4] =0;
                    else
                        frameData[36][4] = buffer[11];
                }

            } else if (frameCode== 33) {
                frameData[15][0]=9;
                // Stores b * 2 + 80 as a byte, which updateDisplay and refreshDisplay undo with
                // ((v & 255) - 80) / 2. For example, b = 50 is stored as 180 and read back as 50.
                // For b above 87 the sum passes 255 and wraps, so b = 100 reads back as -28.
                int rds=(buffer[11] & 0xff)*2+80;
                frameData[15][1]=(byte)rds;
                return;
            } else if (frameCode== 40) {
                frameData[40][0]=9;
                // Byte 6 becomes the speed byte that updateDisplay scales by 1.03.
                frameData[40][6] = buffer[6];
                speedRaw = buffer[7] & 0xff;
                speedRaw |= (buffer[8] & 0xff) << 8;
                // track min/max of the sample byte to derive a calibrated midpoint
                if (buffer[10]!=0 && (buffer[10] & 0xff)!=0xff) {
                    int sample = buffer[10] & 0xff;
                    if (sample > maxSample)
                        maxSample = sample;
                    if (sample < minSample)
                        minSample = sample;
                    sampleCount++;
                    // Samples of 0 and 255 are skipped. After 1024 samples, calibratedMid becomes
                    // the midpoint of the window (min 40 and max 60 give 50) and the window
                    // restarts. Until the first window ends, calibratedMid takes the first sample
                    // seen.
                    if (sampleCount == 1024) {
                        if (maxSample!=0)
                            calibratedMid = (minSample + maxSample) / 2;
                        sampleCount = 0;
                        minSample = 10000;
                        maxSample = 0;
                    }
                    else
                if (calibratedMid == 0)
                    calibratedMid = buffer[10] & 0xff;
                }
                return;
            } else if (frameCode== 64) {
                // Code 64 sets bit 0x02 of row 5 byte 5 when buffer[8] bit 7 is clear; that bit is
                // read as alarmOn and as the brake lamp. It also copies buffer[6] bit 4 into bit
                // 0x10, which updateMode tests for the belt in mode 1.
                frameData[5][0] = 9;
                if ((buffer[8] & 0x80) == 128)
                    frameData[5][5] = (byte) (frameData[5][5] & 0xFD);
                else
                    frameData[5][5] = (byte) (frameData[5][5] | 0x02);
                if ((buffer[6] & 0x10) != 0)
                    frameData[5][5] = (byte) (frameData[5][5] | 0x10);
                else
                    frameData[5][5] = (byte) (frameData[5][5] & 0xEF);
                // Bits 0x02 and 0x04 of row 20 byte 6 follow buffer[6] bits 3 and 5.
                frameData[20][0] = 9;
                if ((buffer[6] & 0x08) != 0)
                    frameData[20][6] = (byte) (frameData[20][6] | 0x02);
                else
                    frameData[20][6] = (byte) (frameData[20][6] & 0xFD);
                if ((buffer[6] & 0x20) != 0)
                    frameData[20][6] = (byte) (frameData[20][6] | 0x04);
                else
                    frameData[20][6] = (byte) (frameData[20][6] & 0xFB);
                return;
            } else if (frameCode== 36) {
                // Code 36 rebuilds the door bits. Row 5 byte 2 starts at 31, and each set input
                // bit clears one door bit: 0x80 clears 0x02, 0x40 clears 0x01, 0x20 clears 0x08,
                // 0x10 clears 0x04 and 0x08 clears 0x10. Readers show a door when its bit is
                // clear, so buffer[6] = 0xC0 leaves 0x1C and shows both front doors.
                frameData[5][0]=9;
                frameData[5][2] =  31;
                if ((buffer[6] & 0x80) == 128)
                    frameData[5][2] = (byte) (frameData[5][2] & 0x1D);
                if ((buffer[6] & 0x40) == 64)
                    frameData[5][2] = (byte) (frameData[5][2] & 0x1E);
                if ((buffer[6] & 0x20) == 32)
                    frameData[5][2] = (byte) (frameData[5][2] & 0x17);
                if ((buffer[6] & 0x10) == 16)
                    frameData[5][2] = (byte) (frameData[5][2] & 0x1B);
                if ((buffer[6] & 0x08) == 8)
                    frameData[5][2] = (byte) (frameData[5][2] & 0x0F);
                // Bit 0x04 of row 5 byte 5 is set when buffer[7] bit 5 is clear; updateMode's
                // handbrake test reads it.
                if ((buffer[7] & 0x20) == 32)
                    frameData[5][5] = (byte) (frameData[5][5] & 0xFB);
                else
                    frameData[5][5] = (byte) (frameData[5][5] | 0x04);

                // Row 30 gets lamp bits: byte 1 bit 0x04 from buffer[7] bit 0, bit 0x01 from bit
                // 1, and byte 2 bit 0x40 from buffer[8] bit 2. setSecondPageActive shows its
                // indicator and daytime icons from these, and updateDisplay reads byte 2 bit 0x40
                // in its ignition logic.
                frameData[30][0] = 9;
                if ((buffer[7] & 0x01) == 1)
                    frameData[30][1] = (byte) (frameData[30][1] | 0x04);
                else
                    frameData[30][1] = (byte) (frameData[30][1] & 0xFB);
                if ((buffer[7] & 0x02) == 2)
                    frameData[30][1] = (byte) (frameData[30][1] | 0x01);
                else
                    frameData[30][1] = (byte) (frameData[30][1] & 0xFE);
                if ((buffer[8] & 0x04) == 4)
                    frameData[30][2] = (byte) (frameData[30][2] | 0x40);
                else
                    frameData[30][2] = (byte) (frameData[30][2] & 0xBF);
                // Byte 1 bit 0x40 follows buffer[8] bits 5-6. Bit 0x10 is updated from buffer[9]
                // bit 7 only while those bits are clear, and otherwise keeps its last value.
                if ((buffer[8] & 0x60) != 0)
                    frameData[30][1] = (byte) (frameData[30][1] | 0x40);
                else {
                    frameData[30][1] = (byte) (frameData[30][1] & 0xBF);
                    if ((buffer[9] & 0x80) == 128)
                        frameData[30][1] = (byte) (frameData[30][1] | 0x10);
                    else
                        frameData[30][1] = (byte) (frameData[30][1] & 0xEF);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores a serial frame of type 0x30 in the row that LicenseUtil.codeToLevel returns for the
     * 16-bit id in bytes 4-5. A row outside 0..49 throws here, and readKey's catch answers that by
     * resetting the ring and reconnecting.
     */
    private void storeCanbusFrame() {
        int code=LicenseUtil.codeToLevel(((buffer[4] & 0xff) << 8) + (buffer[5] & 0xff));
        // When the row is 0, row 1 records the id bytes under marker 100, and the payload below
        // still lands in row 0.
        if (code == 0) {
            frameData[1][0] = 100;
            frameData[1][2] = buffer[4];
            frameData[1][3] = buffer[5];
        }
        frameData[code][0] = 9;
        // buffer[3] is the payload length. Bytes 6 to 5 + length go to columns 1 onward, capped at
        // column 9 by the break at byte 14. Length 4 fills columns 1-4, length 12 stops after
        // column 9, and length 0 copies nothing but still marks the row.
        int ln = ((buffer[3] & 0xff) + 6);
        for (int i = 6; i < ln; i++) {
            frameData[code][i - 5] = buffer[i];
            if (i==14) break;
        }
        if (code==40){
            // This calls closeCan() and shortens dle from 60 to 6 only when bits 0x3c of column
            // 2 equal 0x28.
            if((frameData[40][2]&0x3c)==0x28) {
                closeCan();
                // From 6, readKey's countdown reaches 1 (closeCan) on the fifth later call and 0
                // (openCan, then back to 60) on the sixth.
                dle=6;
            }
        }
        else if (code==39){
            // Row 39 bytes 5-6 become speedRaw, little-endian, the same role that frame 40 plays
            // in parseCanbusFrame.
            speedRaw=(frameData[39][5]&0xff) |(frameData[39][6]&0xff) <<8;
                }
    }

    /**
     * Writes entries 0 to serviceCount - 1 under keys suffixed with the index, matching
     * loadServices. The editor is not applied here, so the values reach storage only when this
     * editor is later applied or committed.
     */
    public void saveServices(){
        for (int i=0; i<serviceCount; i++)
        {
            prefsEditor.putString("sServiceName" + i, serviceNames[i]);
            prefsEditor.putInt("iServiceDays" + i, serviceDays[i]);
            prefsEditor.putInt("iServiceKm" + i, serviceKm[i]);
        }
        prefsEditor.putInt("iTotalServices", serviceCount);
    }

/**
 * Main display panel: service schedule and warning alerts with sound.
 */
	
	Activity activity;
	AppState appState;
	public ImageView alarmImage;
	/**
	 * Posts the 10-second hide of alarmImage.
	 */
	Handler uiHandler;
    /**
     * Non-null from the creation of an alert sound until its restore runnable releases it;
     * showWarning starts a new sound only while it is null.
     */
    MediaPlayer alertPlayer;
	// vehicle variant selecting which alarms apply
	int mode = 0;
	boolean ready = false;
    /**
     * Holds the rear-right pressure byte set in setSecondPageActive.
     */
    public int lastCode = 0;
    public int lastValue = 0;

    /**
     * The four data bytes of the OBD reply to PID 01; setThirdPageActive raises an OBD warning
     * when bit 7 of the first is set.
     */
    int[] counters=new int[4];

	int maxValue = 1000000; // volume saved while an alert plays, 1000000 when none
    
    boolean waiting = false;

    public int level;

    // Values checked against 105 for the temperature warning
    public int engineTemp;
    public int intakeTemp;
    public int gearValue;
    public int coolantTemp3;

    /**
     * Rebuilds the 26 default service entries from the current odometer. For each interval, the
     * base map is the last multiple of the interval at or below the current kilometre count, and
     * the deadline is map + interval, the next multiple strictly above it.
     */
    public void recalculateServices()
    {
		int km = odometer / 1000;
		// Example: odometer 23,456,000 gives km 23456, map 22000 and deadline 24000 for the 2000
		// km items. The 10000 km items get 30000, and intervals above 23456 get the interval
		// itself. Below the interval, km - km % interval is 0 anyway.
		int map = km < 2000 ? 0 : (km - km%2000);
		
		// Entries are rewritten from index 0, so names or deadlines loaded by loadServices are
		// replaced.
		serviceCount=0;
		
		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser1);
		serviceDays[serviceCount] = 30;
		serviceKm[serviceCount] = (map + 2000);
		serviceCount++;

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser2);
		serviceDays[serviceCount] = 30;
		serviceKm[serviceCount] = (map + 2000);
		serviceCount++;

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser3);
		serviceDays[serviceCount] = 30;
		serviceKm[serviceCount] = (map + 2000);
		serviceCount++;
		
		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser4);
		serviceDays[serviceCount] = 30;
		serviceKm[serviceCount] = (map + 2000);
		serviceCount++;
		
		map = km < 10000 ? 0 : (km - km%10000);

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser5);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser6);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser7);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;
		
		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser8);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser9);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser10);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser11);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;
		
		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser12);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser13);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser14);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;
		
		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser15);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser16);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser17);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser18);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;
		
		map = km < 20000 ? 0 : (km - km%20000);

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser19);
		serviceDays[serviceCount] = 365 * 2;
		serviceKm[serviceCount] = (map + 20000);
		serviceCount++;

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser20);
		serviceDays[serviceCount] = 365 * 2;
		serviceKm[serviceCount] = (map + 20000);
		serviceCount++;
		
		map = km < 30000 ? 0 : (km - km%30000);
		
		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser21);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 30000);
		serviceCount++;
		
		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser22);
		serviceDays[serviceCount] = 365 * 3;
		serviceKm[serviceCount] = (map + 30000);
		serviceCount++;
		
		map = km < 40000 ? 0 : (km - km%40000);
		
		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser23);
		serviceDays[serviceCount] = 365 * 5;
		serviceKm[serviceCount] = (map + 40000);
		serviceCount++;
	
		map = km < 60000 ? 0 : (km - km%60000);
		
		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser24);
		serviceDays[serviceCount] = 365 * 6;
		serviceKm[serviceCount] = (map + 60000);
		serviceCount++;
		
		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser25);
		serviceDays[serviceCount] = 365 * 2;
		serviceKm[serviceCount] = (map + 60000);
		serviceCount++;

		map = km < 160000 ? 0 : (km - km%160000);
		
		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser26);
		serviceDays[serviceCount] = 3650;
		serviceKm[serviceCount] = (map + 160000);
		serviceCount++;

		if(appState.autoSync)appState.syncTimeIfNeeded();
		
		// Stores the origin for day counting. restoreState later counts whole days from it into
		// counter, which restarts at 0 here, so every day deadline counts from this call.
		prefsEditor.putLong("today", (System.currentTimeMillis() - appState.timeOffset));
    	counter=0;
    }

    public void startCanReading(){}
    public void onStop(){}
    public void onPause(){}
    public void onDestroy(){}
    public void onResume(){}

	// Shows a warning icon and plays its sound alert
	public void showWarning(final int imageResId) {

	    try {
	        // The icon always changes. The view is shown and a 10 s hide is posted only when it
	        // was GONE, so warnings inside that window swap the image without extending it.
	        alarmImage.setImageResource(imageResId);

	        if (alarmImage.getVisibility() == View.GONE) {
	            alarmImage.setVisibility(View.VISIBLE);

	            Runnable hideRunnable = new Runnable() {
					public void run() {
						alarmImage.setVisibility(View.GONE);
						log("clr");
					}
				};
	            uiHandler.postDelayed(hideRunnable, 10000);
	        }

	        // Handling sounds
	        if (alertPlayer == null && appState.alsEnabled) {
	        	// Sound runs only with alsEnabled set and no player held. resumeMusic records
	        	// whether the app's own player was paused and must be restarted.
	        	boolean resumeMusic = false;
	            // Remembers the source to return to after the alert. Modes 1, 2 and 3 read it from
	            // LogicHelper, serialLink.timeout or sourceFlags, and other modes keep 0x1003.
	            int originalSource = 0x1003;
	            
	            if (mode == 1) {
                    originalSource = LogicHelper.getInstance().getSourceId();
	            } else if (mode == 2) {
	                originalSource = serialLink.timeout;
	            } else if (mode == 3) {
	                originalSource = appState.settings.sourceFlags;
	            }
	            
	            // The app's own player is paused only when the remembered source is 0x1003 and the
	            // player is playing.
	            if (originalSource == 0x1003 && appState.settings.audioPlayer != null) {
                    if (appState.settings.audioPlayer.isPlaying()) {
                    	appState.settings.audioPaused = true;
                        appState.settings.audioPlayer.pause();
                        resumeMusic = true;
    	            }
                }

	            // Each mode switches its source to 0x1003 for the alert; the restore runnable sets
	            // it back to the remembered value.
	            if (mode == 1) {
                    if (LogicHelper.getInstance().getSourceId() != 0x1003) {
                        LogicHelper.getInstance().setSourceId(0x1003);
                    }
	            } else if (mode == 2) {
	                serialLink.setTimeout(0x1003);
	            } else if (mode == 3) {
	                appState.settings.switchSource(0x1003);
	            }
	            
	            if(mode == 1) {

			        // Raise a low volume, remembering the old one
		            try {
				        // maxValue 1000000 means no volume is saved. A volume below 12 is saved
				        // and raised to 12: volume 8 is saved and restored to 8 after the alert,
				        // while volume 15 keeps the sentinel so the restore step does nothing.
				        if(maxValue == 1000000) {
							SettingsProxy ss= new SettingsProxy();
				        	if((maxValue = ss.getVol()) < 12) {
								ss.setVol((byte)12);
				        	}
				        	else {
					        	maxValue = 1000000;
				        	}
				        }
				    }
				    catch (Exception e) {
				    	log("vol" + e.toString());
				    }
	            }
			    
	            // Play sound
	            final int finalOriginalSource = originalSource;
	            final boolean finalResumeMusic = resumeMusic;
	            // The player is created one second later on a new Handler. The restore runs
	            // voiceDelay after playback starts: 2500 ms for speech clips or 1000 ms for the
	            // plain tone.
	            new Handler().postDelayed(new Runnable() {
			        public void run() {
			            try {
			            	// If another alert set the player during the delay, this one plays
			            	// nothing and schedules no restore.
			            	if (alertPlayer == null) {
			            		// Without speech every icon plays the same tone; with speech the
			            		// clip follows the icon and the language.
			            		if(appState.speechEnabled == false) {
			            			alertPlayer = MediaPlayer.create(activity, R.raw.pling);
			            		}
			            		else {

			    					// The lang string resource selects the fa clips, and any other
			    					// value selects the en ones. An icon that is not listed leaves
			    					// the player null, so nothing plays but the restore still
			    					// runs.
			    					if(activity.getResources().getString(R.string.lang).equals("fa")){
					            		if(imageResId == R.drawable.icon_belt)alertPlayer = MediaPlayer.create(activity, R.raw.sp_stb_fa);
					            		else if(imageResId == R.drawable.icon_speed)alertPlayer = MediaPlayer.create(activity, R.raw.sp_spe_fa);
					            		else if(imageResId == R.drawable.icon_wrench)alertPlayer = MediaPlayer.create(activity, R.raw.sp_ser_fa);
					            		else if(imageResId == R.drawable.icon_lever)alertPlayer = MediaPlayer.create(activity, R.raw.sp_lev_fa);
					            		else if(imageResId == R.drawable.icon_pedal)alertPlayer = MediaPlayer.create(activity, R.raw.sp_ped_fa);
					            		else if(imageResId == R.drawable.icon_tra)alertPlayer = MediaPlayer.create(activity, R.raw.sp_cre_fa);
					            		else if(imageResId == R.drawable.icon_fuel)alertPlayer = MediaPlayer.create(activity, R.raw.sp_fue_fa);
					            		else if(imageResId == R.drawable.icon_handbrakedown)alertPlayer = MediaPlayer.create(activity, R.raw.sp_hbr_fa);
					            		else if(imageResId == R.drawable.icon_ecuwarn)alertPlayer = MediaPlayer.create(activity, R.raw.sp_ecu_fa);
					            		else if(imageResId == R.drawable.icon_bcmwarn) {
					            			// For icon_bcmwarn, the door clip wins when any of the
					            			// five door bits of row 5 byte 2 is clear while
					            			// moving. Otherwise any temperature above 105 picks
					            			// the temperature clip, and the rest get the pressure
					            			// clip.
					            			if((frameData[5][2] & 0x1F) != 0x1F && speed > 0)alertPlayer = MediaPlayer.create(activity, R.raw.sp_doo_fa);
					            			else if(coolantTemp3 > 105 || engineTemp > 105 || gearValue > 105 || intakeTemp > 105)alertPlayer = MediaPlayer.create(activity, R.raw.sp_tte_fa);
					            			else alertPlayer = MediaPlayer.create(activity, R.raw.sp_tpr_fa);
					            		} 
					            		else if(imageResId == R.drawable.icon_hotwheel) {
					            			if(coolantTemp3 > 105 || engineTemp > 105 || gearValue > 105 || intakeTemp > 105)alertPlayer = MediaPlayer.create(activity, R.raw.sp_tte_fa);
					            			else alertPlayer = MediaPlayer.create(activity, R.raw.sp_tpr_fa);
					            		}
			    					}else {
					            		if(imageResId == R.drawable.icon_belt)alertPlayer = MediaPlayer.create(activity, R.raw.sp_stb_en);
					            		else if(imageResId == R.drawable.icon_speed)alertPlayer = MediaPlayer.create(activity, R.raw.sp_spe_en);
					            		else if(imageResId == R.drawable.icon_wrench)alertPlayer = MediaPlayer.create(activity, R.raw.sp_ser_en);
					            		else if(imageResId == R.drawable.icon_lever)alertPlayer = MediaPlayer.create(activity, R.raw.sp_lev_en);
					            		else if(imageResId == R.drawable.icon_pedal)alertPlayer = MediaPlayer.create(activity, R.raw.sp_ped_en);
					            		else if(imageResId == R.drawable.icon_tra)alertPlayer = MediaPlayer.create(activity, R.raw.sp_cre_en);
					            		else if(imageResId == R.drawable.icon_fuel)alertPlayer = MediaPlayer.create(activity, R.raw.sp_fue_en);
					            		else if(imageResId == R.drawable.icon_handbrakedown)alertPlayer = MediaPlayer.create(activity, R.raw.sp_hbr_en);
					            		else if(imageResId == R.drawable.icon_ecuwarn)alertPlayer = MediaPlayer.create(activity, R.raw.sp_ecu_en);
					            		else if(imageResId == R.drawable.icon_bcmwarn) {
					            			if((frameData[5][2] & 0x1F) != 0x1F && speed > 0)alertPlayer = MediaPlayer.create(activity, R.raw.sp_doo_en);
					            			else if(coolantTemp3 > 105 || engineTemp > 105 || gearValue > 105 || intakeTemp > 105)alertPlayer = MediaPlayer.create(activity, R.raw.sp_tte_en);
					            			else alertPlayer = MediaPlayer.create(activity, R.raw.sp_tpr_en);
					            		} 
					            		else if(imageResId == R.drawable.icon_hotwheel) {
					            			if(coolantTemp3 > 105 || engineTemp > 105 || gearValue > 105 || intakeTemp > 105)alertPlayer = MediaPlayer.create(activity, R.raw.sp_tte_en);
					            			else alertPlayer = MediaPlayer.create(activity, R.raw.sp_tpr_en);
					            		}
					            	}
			            		}
		
				            	if (alertPlayer != null) {
				            	    alertPlayer.start();
				            	}
				            
				            	int voiceDelay = appState.speechEnabled ? 2500 : 1000;
	
				            	soundHandler.postDelayed(new Runnable() {
			            			public void run() {
				            			try {
				                        	// First restore the volume
					                    	if(mode == 1) {
				            		        	try {
						                        	// Restores the volume only when one was saved, then
						                        	// resets the sentinel for the next alert.
						                        	if(maxValue != 1000000) {
						                        		new SettingsProxy().setVol((byte)maxValue);
						                        		maxValue = 1000000;
						                        	}
						                    	}
						                    	catch (Exception e) {
							        				log("vol" + e.toString());
						                    	}
					            	        
					            	        	// Then restore the main sound source
						                    	if (LogicHelper.getInstance().getSourceId() != finalOriginalSource) {
			                                    	LogicHelper.getInstance().setSourceId(finalOriginalSource);
				                            	}
				                        	} else if (mode == 2) {
				                            	serialLink.setTimeout(finalOriginalSource);
				                        	} else if (mode == 3) {
				                            	appState.settings.switchSource(finalOriginalSource);
				                        	}
				
				                        	// Release sound resources
				                        	if (alertPlayer != null) {
				                            	// Releasing and nulling the player is what lets the
				                            	// next warning play a sound.
				                            	alertPlayer.stop();
				                            	alertPlayer.release();
				                            	alertPlayer = null;
				                        	}
				
				                        	// Resume music
				                        	if (finalResumeMusic) {
				        	            		// Restarts the app's player only if this alert
				        	            		// paused it.
				        	            		appState.settings.audioPaused = false;
				        	                	appState.settings.audioPlayer.start();
				        	            	}
				                    	} catch (Exception e) { }
	
				            		}
				            	}, voiceDelay);
			                }
				            
			            } catch (Exception e) { }
			        }
				}, 1000);
	        }
	        
	        // Logged on every call, whether or not a sound was started.
	        log("trig");
	    } catch (Exception e) { }
	}

	public TextView speedText;
	public TextView averageLabel;
	public TextView hintText;
	public TextView infoText;
	public TextView cvtText;
	public TextView engineSpeedText;
	public TextView coolantTempView;
	SharedPreferences prefs;
	boolean gpsActive = false;
	int gpsCount = 0;
	/**
	 * Accuracy in metres of the last GPS fix, written by onLocationChanged. Without an adapter,
	 * updateReadings maps it onto the engine-speed text and gauge.
	 */
	float flashEngineRpm = 2000.0F;
	/**
	 * Time of the last distance step. A value of 0 makes the next step reload the base distance
	 * from lGPSOdo instead of integrating.
	 */
	long lastRefuelMillis = 0L;
	int stepCount = 0;
	/**
	 * GPS speed in km/h (m/s × 3.6). Each time it is displayed it is also rounded down to two
	 * decimals in place.
	 */
	public double accumulator = 0.0;
	/**
	 * Integrated distance at 100 units per odometer unit. Speed in km/h times elapsed ms divided
	 * by 36 adds 1000 for 36 km/h over one second, which is 10 m, and odometer is this value /
	 * 100.
	 */
	public long lastTickTime = 0L;
	public boolean doorOpen = false;
	/**
	 * Counts polls sent to the adapter; its parity and low seven bits choose the next command.
	 */
	int pollCounter = 0;
	/**
	 * Characters of the adapter reply line being assembled; cleared at each terminator.
	 */
	String hexData = "";
	/**
	 * True while a command is outstanding; commandTimeout counts the calls left before giving up
	 * on it.
	 */
	boolean awaitingResponse = false;
	int commandTimeout = 0;
	/**
	 * Counts consecutive NO DATA or UNABLE replies; any 41 or 43 reply resets it.
	 */
	int errorCount = 0;
	int batteryVoltage = 0;
	/**
	 * When true, the next poll sends 04 instead, once.
	 */
	boolean clearCodesRequested = false;
	/**
	 * While true, each reply line is logged and no further commands are sent.
	 */
	boolean rawLogging = false;
	int maxCount = 1000000;
	boolean holdUpdate = false;
	public boolean showPanel = false;
	String statusText = "-";
	int activeColor = -16711936;
	int engineSpeed = 0;

	/**
	 * Fallback used when CAN input is off. With a Bluetooth adapter connected, it decodes every
	 * complete reply line, sends the next poll command and returns. Without one, it maps GPS
	 * accuracy onto the engine-speed gauge, shows GPS speed while fixes keep coming, integrates
	 * distance into odometer and infers ignition from speed. inForeground gates the view updates.
	 */
	public void updateReadings(boolean inForeground) {
		if(appState.btConnected){
			//read response from adapter
			int receivedCount;
			String rawLine;
			// Timeout for the outstanding command. After a send commandTimeout is 8, so a silent
			// adapter is counted down over eight calls and the ninth call sends a new command.
			if(awaitingResponse&&commandTimeout==0)awaitingResponse=false;
			else if(awaitingResponse)commandTimeout--;
			try {
				// Reads every byte available now. '>', '\r' and '\n' end a line, and anything else
				// is appended.
				while (appState.btInputStream.available() > 0 ) {
					char currentByte=(char)appState.btInputStream.read();
					if(currentByte!='>'&&currentByte!='\r'&&currentByte!='\n'){
						hexData=hexData+currentByte;
						continue;
					}
					// Lines of four characters or fewer are dropped without decoding.
					if (hexData.length() > 4) {
						try {
							// A "41 " reply answers a mode 01 poll. With the usual spacing, the
							// PID digits sit at offsets 3-4 and the data bytes start at offsets 6,
							// 9, 12 and 15.
							if ((receivedCount = hexData.indexOf("41 " )) >= 0) {
								awaitingResponse=false;errorCount=0;
								if (hexData.charAt(receivedCount + 3) == '0') {
									// mode 01 PIDs 0x00..0x0F
									if (hexData.charAt(receivedCount + 4) == 'D') {
										// Speed reply: "41 0D 3C" gives 60, which the next line
										// raises by 3 % with truncation to 61.
										rawLine = hexData.substring(receivedCount + 6, receivedCount + 8);
										speed = Integer.decode("0x" + rawLine).intValue();
										speed = (int) (speed + speed * 0.03);
										// Without an active mode, only the speed is shown.
										// Otherwise a speed reply also marks ignition ON, and a
										// first non-zero speed latches active3 and appends record
										// 1.
										if(activeMode<=0){
											speedText.setAlpha(1.0f);
											speedText.setText("" + speed);
											if (inForeground&&(appState.mainType == 1 ||appState.mainType>2))
												appState.avgSpeed.setSpeed(speed);
										}else{
											ignitionState = "ON";
											if(speed>0 && !active3){
												active3 = true;
												textColor = 0x8000ff00;
												infoText.setBackgroundColor(0x8000ff00);
												appState.appendRecord((byte) 1);
											}
											if (inForeground) {
												infoText.setText(ignitionState);

												speedText.setAlpha(1.0f);
												speedText.setText("" + speed);
												if (appState.mainType == 1 ||appState.mainType>2)
													appState.avgSpeed.setSpeed(speed);

												if (!gpsActive){
													averageLabel.setText("--");
												}else {
													// Rounds the stored GPS speed down to two decimals
													// before showing it.
													accumulator = (int) (accumulator * 100);
													accumulator /= 100;
													averageLabel.setText("" + accumulator);
												}
											}
										}
										// Same distance integration as the GPS branch below; the
										// first call after a reset loads the base from lGPSOdo
										// instead.
										if (lastRefuelMillis != 0) {
											lastTickTime += speed * (System.currentTimeMillis() - lastRefuelMillis) / 36;
											odometer = (int) (lastTickTime / 100);
										} else lastTickTime = prefs.getLong("lGPSOdo", 0);
										lastRefuelMillis = System.currentTimeMillis();
									}else if(hexData.charAt(receivedCount + 4) == '1'){
										if(activeMode>0){
											// PID 01 reply: the four raw bytes are kept for
											// setThirdPageActive.
											counters[0] = Integer.decode("0x" + hexData.substring(receivedCount + 6, receivedCount + 8)).intValue();
											counters[1] = Integer.decode("0x" + hexData.substring(receivedCount + 9, receivedCount + 11)).intValue();
											counters[2] = Integer.decode("0x" + hexData.substring(receivedCount + 12, receivedCount + 14)).intValue();
											counters[3] = Integer.decode("0x" + hexData.substring(receivedCount + 15, receivedCount + 17)).intValue();
										}
									}else if(hexData.charAt(receivedCount + 4) == '5'){
										if(activeMode>0){
											rawLine = hexData.substring(receivedCount + 6, receivedCount + 8);
											// Coolant reply: the byte minus 40, so 0x7B reads 83.
											coolantTemp = Integer.decode("0x" + rawLine).intValue();
											coolantTemp -= 40;
											coolantTempView.setText(""+coolantTemp);
										}
									}else if(hexData.charAt(receivedCount + 4) == 'F'){
										// The PID 0F reply is shown the same way in hintText, as
										// the byte minus 40.
										rawLine = hexData.substring(receivedCount + 6, receivedCount + 8);
										hintText.setText(""+(Integer.decode("0x" + rawLine).intValue()-40));
									}else if(hexData.charAt(receivedCount + 4) == 'C'&&activeMode>0){
										// Engine speed reply: (A × 256 + B) / 4, so "1A F8" gives
										// 6904 / 4 = 1726. A value below 200 clears active3 and a
										// value above 300 latches active3 ON; values in between
										// change nothing.
										rawLine = hexData.substring(receivedCount + 6, receivedCount + 8);
										engineSpeed = Integer.decode("0x" + rawLine).intValue();
										engineSpeed <<= 8;
										rawLine = hexData.substring(receivedCount + 9, receivedCount + 11);
										engineSpeed = (engineSpeed | Integer.decode("0x" + rawLine).intValue()) / 4;
										if(engineSpeed<200&&active3){
											textColor=-16777216;
											infoText.setBackgroundColor(0);
											active3=false;
										}else if(engineSpeed>300){
											if(!active3){
												ignitionState="ON";
												infoText.setText("ON");
												active3=true;
												textColor=0x8000ff00;
												infoText.setBackgroundColor(0x8000ff00);
												appState.appendRecord((byte) 1);
											}
										}
										if (inForeground) {
											if(appState.mainType!=6&&appState.mainType!=5)
												engineSpeedText.setText(""+engineSpeed);
											else{
												// The integer division by 100 happens before the
												// float division by 10, so 1726 shows as 1.7 and the
												// gauge gets 1726 / 80 = 21.
												float value = engineSpeed/100/10.0f;
												appState.topSpeedView.setSpeed(engineSpeed/80);
												engineSpeedText.setText(""+value);
											}
										}
									}
								} else if (hexData.charAt(receivedCount + 2) == '2'
										&& hexData.charAt(receivedCount + 3) == 'F') {
									rawLine = hexData.substring(
											receivedCount + 6,
											receivedCount + 8);
									// fuelLevel keeps the raw byte; the text shows it scaled to
									// 0..100, so 128 shows 50.
									fuelLevel = Integer.decode("0x"
											+ rawLine).intValue();
									hintText.setText(""
											+ fuelLevel * 100 / 255);
								} else if (hexData.charAt(receivedCount + 3) == 'A'
										&& hexData.charAt(receivedCount + 4) == '6') {
									// four odometer bytes, most significant first
									rawLine = hexData.substring(
											receivedCount + 6,
											receivedCount + 8);
									// The four bytes combine big-endian and are multiplied by 100:
									// 00 00 27 10 is 10000 and sets odometer to 1,000,000, which
									// the service checks read as 1000.
									odometer = Integer.decode("0x" + rawLine)
											.intValue() << 24;
									rawLine = hexData.substring(
											receivedCount + 9,
											receivedCount + 11);
									odometer = odometer
											| Integer.decode("0x" + rawLine)
													.intValue() << 16;
									rawLine = hexData.substring(
											receivedCount + 12,
											receivedCount + 14);
									odometer = odometer
											| Integer.decode("0x" + rawLine)
													.intValue() << 8;
									rawLine = hexData.substring(
											receivedCount + 15,
											receivedCount + 17);
									odometer = (odometer
											| Integer.decode("0x" + rawLine)
													.intValue()) * 100;
									// The GPS integrator restarts from this reading, kept at 100
									// units per odometer unit.
									lastTickTime = odometer;
									lastTickTime *= 100;
								}
							}else if ((receivedCount = hexData
									.indexOf("43 " )) >= 0) {
								// stored trouble codes
								awaitingResponse=false;errorCount=0;
								// Stored trouble codes start after "43 "; parseFaultCodes reads
								// them only with an active mode.
								if(activeMode>0){
									receivedCount+=3;
									parseFaultCodes(receivedCount);
								}
							}else if (hexData.contains("V")&&hexData.length()==5) {
								// A five-character line containing V is the ATRV voltage reply.
								// For "12.6V" the digits give 100 + 20 + 6 = 126, kept as
								// batteryVoltage and shown as 12.6. The fourth character counts
								// only when a dot sits at index 2.
								awaitingResponse=false;
								if(activeMode>0){
									//reply battery voltage
									float f6,f7;
									f6=(float)(100*(hexData.charAt(0)-48));
									f6+=(float)(10*(hexData.charAt(1)-48));
									if(hexData.charAt(2)=='.')
									f6+=(float)(hexData.charAt(3)-48);
									batteryVoltage=(int)f6;
									f7=(float)f6/(float)10;
									cvtText.setText(""+f7);
									// The gauge value is volts / 16 × 100, so 12.6 V sets 78.75.
									if(appState.mainType==6)appState.avgSpeedCounter.setSpeed(f7/16*100);
								}
							}else if(hexData.contains("NO ")||hexData.contains("UNABLE")){
								awaitingResponse=false;
								// Action starts at the third consecutive failure. From the sixth
								// onward, a NO DATA reply also resets the adapter with ATZ.
								if(++errorCount>2){
									if(hexData.contains("NO DATA")&&errorCount>5){
										appState.sendCommand("ATZ");
									}
									// With an active mode, the engine is considered stopped:
									// active3 clears and, unless the state is ACC, the readings
									// show OFF and dashes.
									if(activeMode>0){
										if(active3){
											textColor=-16777216;
											infoText.setBackgroundColor(0);
											active3=false;
										}
										if(!ignitionState.equals("ACC")){
											ignitionState="OFF";
											infoText.setText("OFF");
											coolantTempView.setText("--");
											engineSpeedText.setText("--");
											cvtText.setText("-");hintText.setText("-");
										}
									}
								}
							}else if(hexData.contains("SEARCH")){
							}else {
								// Unrecognised lines are logged with the poll count and end the
								// wait. Lines containing SEARCH are skipped above and leave the
								// wait running.
								log(hexData);
								log("Not supported: " +pollCounter);
								awaitingResponse=false;
							}
						} catch (Exception e) {
							awaitingResponse=false;
							log("decode:"+e.toString());
						}
					}
					if(rawLogging){
						log(hexData);
					}
					hexData = "";
				}
				// Polling schedule. Even counts poll speed (010D). Odd counts go by their low
				// seven bits: 1 polls 01A6, 17 ATRV, 33 0105, 49 010F, 65 0101, 81 polls stored
				// codes (03) when mainMode and activeMode allow, and every other odd count polls
				// 010C. In 128 polls that gives 64 speed polls and 58 or 59 engine-speed polls.
				if (!awaitingResponse&&!rawLogging) {
					// A clear request sends 04 and sets the count to 80. The increment below makes
					// it 81, so the very next poll can read the codes back.
					if(clearCodesRequested) {
						clearCodesRequested=false;
						pollCounter=80;
						appState.sendCommand("04");
					}
					else if ((pollCounter & 1) == 0)
						appState.sendCommand("010D");
					else if ((pollCounter & 0x7f) == 1)
						appState.sendCommand("01A6");
					else if ((pollCounter & 0x7f) == 0x11)
						appState.sendCommand("ATRV");
					else if ((pollCounter & 0x7f) == 33)
						appState.sendCommand("0105");
					else if ((pollCounter & 0x7f) == 49)
						appState.sendCommand("010F");
					else if ((pollCounter & 0x7f) == 65)
						appState.sendCommand("0101");
					else if((pollCounter & 0x7f) == 81&&(appState.mainMode & 0xF)==2&&(appState.mainMode & 0xF0)==32&&activeMode>1){
						appState.sendCommand("03");
					}else{
						appState.sendCommand("010C");}
					pollCounter++;
					commandTimeout=8;
					awaitingResponse=true;
				}
			} catch (Exception e) {
				// A stream failure drops the Bluetooth flag, so later calls take the GPS path
				// while it stays false.
				log("bt:"+e.toString());
				appState.btConnected=false;
			}
			return;
		}

		// Maps GPS accuracy a onto the gauge in pieces. Above 1165, or exactly 0, it shows 0.
		// Above 165 it gives (1150 - a) / 50 (665 → 9). Above 15 it gives (165 - a) / 5 + 20 (65 →
		// 40). Otherwise it gives (15 - a) × 3 + 55 (5 → 85).
		int gaugeValue;
		if(flashEngineRpm>1165||flashEngineRpm==0){
			engineSpeedText.setText("0");
			if(appState.mainType==5||appState.mainType==6){
				appState.topSpeedView.setSpeed(0.0);
			}
		}else if(flashEngineRpm>165){
			gaugeValue=(1150-(int)flashEngineRpm)/50;
			engineSpeedText.setText(""+gaugeValue);
			if(appState.mainType==5||appState.mainType==6){
				appState.topSpeedView.setSpeed(gaugeValue);
			}
		}else if(flashEngineRpm>15){
			gaugeValue=(165-(int)flashEngineRpm)/5+20;
			engineSpeedText.setText(""+gaugeValue);
			if(appState.mainType==5||appState.mainType==6){
				appState.topSpeedView.setSpeed(gaugeValue);
			}
		}else {
			gaugeValue=(15-(int)flashEngineRpm)*3+55;
			engineSpeedText.setText(""+gaugeValue);
			if(appState.mainType==5||appState.mainType==6){
				appState.topSpeedView.setSpeed(gaugeValue);
			}
		}

		// Each fix raises gpsCount, and this step reads it. A count that is not a marker and above
		// 0 means a fix came, and the count resets to 0. With no fixes the count goes 0 → 100 →
		// 200 → 300, logging "no gps data" on the last step, and the next call clears gpsActive:
		// four calls after the last reset.
		if (gpsActive) {
			if(gpsCount==100)
				gpsCount=200;
			else if(gpsCount==200){gpsCount=300;log("no gps data");}
			else if(gpsCount==300)
				gpsActive=false;
			else gpsCount=gpsCount>0?0:100;
			// GPS speed is truncated to whole km/h for display and distance.
			speed = (int) accumulator;
			if (inForeground) {
				speedText.setAlpha(1.0f);
				speedText.setText("" + speed);

				if (appState.mainType == 1 ||appState.mainType>2)
					appState.avgSpeed.setSpeed(speed);
			}

			if (lastRefuelMillis != 0){
				lastTickTime += speed * (System.currentTimeMillis() - lastRefuelMillis) / 36;
				odometer = (int) (lastTickTime / 100);
			} else {
				lastTickTime = prefs.getLong("lGPSOdo", 0 );
			}
			lastRefuelMillis = System.currentTimeMillis();
		}else{
			if (inForeground) {
				speedText.setAlpha(0.6f);
			}
		}

		// Ignition from speed. With accChange set and no open door, the state goes OFF. With a
		// door open and no latch, it is ACC up to 5 km/h. Without accChange, an unlatched engine
		// stays OFF up to 5. Above 5, an unlatched engine latches ON, appends record 1 and colours
		// infoText.
		if(activeMode>0){
			boolean turnOn=false;
			if(appState.accChange){
				if(active3){
					if(doorOpen==false){
						active3=false;ignitionState="OFF";
						textColor=-16777216;
						infoText.setBackgroundColor(0);
					}
				}else if(doorOpen==false){
					ignitionState="OFF";
					if(textColor!=-16777216){
						textColor=-16777216;
						infoText.setBackgroundColor(0);
					}
				}else if(speed<=5){
					ignitionState="ACC";
				}else turnOn=true;
			}else if(!active3){
				if(speed<=5){
					ignitionState="OFF";
				}else turnOn=true;
			}
			if(turnOn){
				active3=true;
				appState.appendRecord((byte) 1);
				ignitionState="ON";
				textColor=0x8000ff00;
				infoText.setBackgroundColor(0x8000ff00);
			}
			if (inForeground)infoText.setText(ignitionState);
		}
	}

    public TextView consumptionLabel;

    /**
     * Reader thread and serial stream, owned by openCan and closeCan.
     */
    Thread canThread;
    FileInputStream canStream;
    boolean multiChannel = false;

    public int statusCode = 0;

    int frameIndex = 0;
    int[] repeatCounter = new int[4];

    /**
     * Restarts serial reading. It resets the ring, stops any earlier thread and stream, and opens
     * the port for mode 2 (LauncherDetector.serialPort) or mode 3 (/dev/ttyS3). It then starts a
     * thread that copies bytes into cbuf2 and calls connection.readAvailable() on every loop.
     * Other modes open nothing: the thread then throws at its first available() call and ends with
     * started false, and readKey answers that by shortening its reconnect countdown.
     */
    public void openCan() {
        try {
            buffer = new byte[1024];
            cbuf2 = new byte[4096];
            ql = 0;
            qindex = 0;
            if (canThread != null) {
                canThread.interrupt();
                canThread = null;
            }
            if (canStream != null) {
                canStream.close();
                canStream = null;
            }

            if (mode == 2) {
                canStream = new FileInputStream(LauncherDetector.serialPort);
            } else if (mode == 3) {
                canStream = new FileInputStream("/dev/ttyS3");
            }

            final FileInputStream stream = canStream;
            canThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    started = true;
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            if (stream.available() > 0) {
                                // Write position at the end: wrap to 0 and fill only up to one
                                // byte before the read position, so write never lands on read.
                                // With ql at 1 or 0 nothing is read and the writer stays
                                // at 4096.
                                if (qindex == 4096) {
                                    int limit = ql;
                                    if (limit > 1) {
                                        limit--;
                                        qindex = 0;
                                        qindex = stream.read(cbuf2, 0, limit);
                                    }
                                } else if (ql > qindex) {
                                    qindex += stream.read(cbuf2, qindex, ql - qindex - 1);
                                } else {
                                    qindex += stream.read(cbuf2, qindex, 4096 - qindex);
                                }
                            }
                        } catch (Exception ex) {
                            break;
                        }
                        connection.readAvailable();
                    }
                    started = false;
                }
            });

            canThread.setPriority(Thread.MAX_PRIORITY);
            canThread.start();
        } catch (Exception e) {
            log("siherr:" + e.toString());
        }
    }

    public void closeCan() {
        try {
            if (canThread != null) {
                canThread.interrupt();
                canThread = null;
            }
            if (canStream != null) {
                canStream.close();
                canStream = null;
            }
        } catch (Exception e) {
            log("siserr:" + e.toString());
        }
    }

    void decodeFrame() {
        try {
            if (this.frameData[35][0] == 9) {
                byte[][] canRelayData = new byte[4][3];
                byte originalRelayMask = this.frameData[36][6];
                boolean hasSecondaryFrame = this.frameData[36][0] == 9;

                for (int channelIndex = 0; channelIndex < 4; channelIndex++) {
                    canRelayData[channelIndex][0] = this.frameData[35][channelIndex + 1];
                    canRelayData[channelIndex][1] = this.frameData[35][channelIndex + 5];
                    if (hasSecondaryFrame) {
                        canRelayData[channelIndex][2] = this.frameData[36][channelIndex + 1];
                    }
                }

                // tpmsValue holds one 2-bit source index per slot, at bits 0-1, 4-5, 8-9 and
                // 12-13. A slot is skipped when its field equals its own index (0, 1, 2, 3).
                int currentChannel = this.appState.tpmsValue & 3;
                if (currentChannel != 0) {
                    this.frameData[35][1] = canRelayData[currentChannel][0];
                    this.frameData[35][5] = canRelayData[currentChannel][1];
                    if (hasSecondaryFrame) {
                        this.frameData[36][1] = canRelayData[currentChannel][2];
                        int i = this.frameData[36][6];
                        this.frameData[36][6] = (byte) (i & 251);
                        this.frameData[36][6] = (byte) (((originalRelayMask >> (currentChannel + 2)) & 1) << 2 | this.frameData[36][6]);
                    }
                }
                int currentChannel2 = this.appState.tpmsValue & 48;
                if (currentChannel2 != 16) {
                    int channelIndex2 = currentChannel2 >> 4;
                    this.frameData[35][2] = canRelayData[channelIndex2][0];
                    this.frameData[35][6] = canRelayData[channelIndex2][1];
                    if (hasSecondaryFrame) {
                        this.frameData[36][2] = canRelayData[channelIndex2][2];
                        byte[] bArr = this.frameData[36];
                        bArr[6] = (byte) (bArr[6] & 247);
                        byte[] bArr2 = this.frameData[36];
                        bArr2[6] = (byte) ((((originalRelayMask >> (channelIndex2 + 2)) & 1) << 3) | bArr2[6]);
                    }
                }
                int i2 = this.appState.tpmsValue & 768;
                if (i2 != 512) {
                    int channelIndex3 = i2 >> 8;
                    this.frameData[35][3] = canRelayData[channelIndex3][0];
                    this.frameData[35][7] = canRelayData[channelIndex3][1];
                    if (hasSecondaryFrame) {
                        this.frameData[36][3] = canRelayData[channelIndex3][2];
                        byte[] bArr3 = this.frameData[36];
                        bArr3[6] = (byte) (bArr3[6] & 239);
                        byte[] bArr4 = this.frameData[36];
                        bArr4[6] = (byte) ((((originalRelayMask >> (channelIndex3 + 2)) & 1) << 4) | bArr4[6]);
                    }
                }
                int i3 = this.appState.tpmsValue & 12288;
                if (i3 != 12288) {
                    int channelIndex4 = i3 >> 12;
                    this.frameData[35][4] = canRelayData[channelIndex4][0];
                    this.frameData[35][8] = canRelayData[channelIndex4][1];
                    if (hasSecondaryFrame) {
                        this.frameData[36][4] = canRelayData[channelIndex4][2];
                        byte[] bArr5 = this.frameData[36];
                        bArr5[6] = (byte) (bArr5[6] & 223);
                        byte[] bArr6 = this.frameData[36];
                        bArr6[6] = (byte) ((((originalRelayMask >> (channelIndex4 + 2)) & 1) << 5) | bArr6[6]);
                    }
                }
                this.frameData[35][0] = 0;
                this.frameData[36][0] = 0;
            }
        } catch (Exception e) {
            log("tr:" + e.toString());
        }
    }

    public void refreshDisplay() {
        if (this.frameData[15][0] == 9) {
            this.coolantTemp2 = ((this.frameData[15][1] & 255) - 80) / 2;
            this.frameData[15][0] = 8;
        }

        int rawSpeed = this.frameData[40][6] & 255;
        this.speed = (int) (rawSpeed + rawSpeed * 0.03d);

        if (this.frameData[40][0] >= 7) {
            byte[] bArr = this.frameData[40];
            bArr[0] = (byte) (bArr[0] - 1);
        } else if (this.speed < 20) {
            this.speed = 0;
        } else {
            if (this.frameData[40][0] < 4) {
                this.speed = 0;
            }
            byte[] bArr2 = this.frameData[40];
            bArr2[0] = (byte) (bArr2[0] - 1);
        }

        this.speedText.setText(this.speed + "");

        if (Math.abs(this.speed - this.accumulator) < 7.0d) {
            this.accumulator *= 100.0d;
            this.accumulator = (int) this.accumulator;
            this.accumulator /= 100.0d;
            this.averageLabel.setText(this.accumulator + "");
        } else {
            this.averageLabel.setText("--");
        }

        if (this.appState.mainType == 1 || this.appState.mainType >= 3) {
            this.appState.avgSpeed.setSpeed(this.speed);
        }
    }

    SerialStatusReader connection;
    boolean active = false;
    boolean active2 = false;
    public int previousFuel = 0;
    public int frameIndex2 = 0;
    public int lastLevel = 0;
    public boolean alarmPending = false;
    public String gear2 = "";
    public int coolantTemp2 = -40;
    public int speed = 0, engineRpm = 0, gear = 0;
    int accCounter = 0;
    // zero terminates the application
    public int activeMode = 0, lastKey = 0;
    public int textColor = Color.BLACK;
    public boolean alarmOn = false, active3 = false;
    int volumeLevel = 1000000;
    boolean calibrated = false;
    boolean autoOnFlag = false;

    public void updateDisplay(boolean draw) {

        if (!appState.canEnabled) {
            updateReadings(draw);
            return;
        }
        if (frameData[15][0] == 9) {
            coolantTemp2 = frameData[15][1] & 0xff;
            coolantTemp2 = (coolantTemp2 - 80) / 2;
            frameData[15][0] = 8;
            if (activeMode > 1) {
                if (coolantTemp2 > appState.tempOffset) {
                    appState.tempOffset = coolantTemp2;
                } else if (coolantTemp2 < appState.tpmsPressure) {
                    appState.tpmsPressure = coolantTemp2;
                }
            }
        }
        //calculate speed/gear/temperature/fuel average

        speed = (int) ((frameData[40][6] & 0xff) + (frameData[40][6] & 0xff) * 0.03);
        if (frameData[40][0] < 7) {
            if (speed < 20) speed = 0;
            else {
                if (frameData[40][0] < 4) speed = 0;
                frameData[40][0]--;
            }
        } else frameData[40][0]--;
        byte cc = frameData[40][1];
        if (mode == 1 || mode == 2) {
            engineRpm = (frameData[40][4] & 0xff) | ((frameData[40][5] & 0xff) << 8);
            if (active) {
                if (frameData[5][0] > 4 && (frameData[5][6] & 0x10) == 0x10) {
                    activity.findViewById(R.id.tv_menu1_doorlock).setVisibility(View.INVISIBLE);
                    active = false;
                }
            } else if (frameData[5][0] > 4 && (frameData[5][6] & 0x10) == 0) {
                activity.findViewById(R.id.tv_menu1_doorlock).setVisibility(View.VISIBLE);
                active = true;
            }
            if (active2) {
                if (frameData[30][0] > 4 && (frameData[30][6] & 0x10) == 0x10) {
                    activity.findViewById(R.id.tv_menu1_windowlock).setVisibility(View.INVISIBLE);
                    active2 = false;
                }
            } else if (frameData[30][0] > 4 && (frameData[30][6] & 0x10) == 0) {
                activity.findViewById(R.id.tv_menu1_windowlock).setVisibility(View.VISIBLE);
                active2 = true;
            }
            if (engineRpm > 2900) {
                if (engineRpm >= 18000) {
                    gear = 0;
                } else if (engineRpm >= 17500) {
                    gear = 1;
                } else if (engineRpm > 17000) {
                    gear = 2;
                } else
                    gear = 3 + ((17000 - engineRpm) * 98) / 14100;
            } else gear = 105;
        } else if (appState.carModel == 0 || appState.carModel == 2 || appState.carModel == 4) {
            if (speed > 0 && speedRaw > 500) {
                engineRpm = (int) (17000 - (375000.0 / (speedRaw / (double) speed)));
            } else {
                if (engineRpm < 16000)
                    engineRpm = (int) (16000 + (Math.random() * 1000));
            }
            if (engineRpm > 2900) {
                if (engineRpm >= 18000) {
                    gear = 0;
                } else if (engineRpm >= 17500) {
                    gear = 1;
                } else if (engineRpm > 17000) {
                    gear = 2;
                } else
                    gear = 3 + ((17000 - engineRpm) * 98) / 14100;
            } else gear = 105;
        } else if (appState.carModel == 1 || appState.carModel == 3) {
            if (speed > 0) {
                gear = 674 * speedRaw / speed;

                if (gear > 82000 && gear < 84000) gear = 9;
                else if (gear > 80000 && gear < 81000) gear = 1;
                else if (gear > 44000 && gear < 46000) gear = 2;
                else if (gear > 29000 && gear < 31000) gear = 3;
                else if (gear > 22000 && gear < 24000) gear = 4;
                else if (gear > 17000 && gear < 19000) gear = 5;
                else gear = 0;
            } else gear = 0;
        } else if (appState.carModel == 5) {
            if (speed > 0) {
                gear = 703 * speedRaw / speed;

                if (gear > 80000 && gear < 85000) gear = 9;
                else if (gear > 100000 && gear < 110000) gear = 1;
                else if (gear > 60000 && gear < 65000) gear = 2;
                else if (gear > 38000 && gear < 42000) gear = 3;
                else if (gear > 28000 && gear < 32000) gear = 4;
                else if (gear > 20000 && gear < 23000) gear = 5;
                else if (gear > 16000 && gear < 19000) gear = 6;
                else gear = 0;
            } else gear = 0;
        } else {//default
            if (speed > 0) {
                gear = 636 * speedRaw / speed;

                if (gear > 75000 && gear < 80000) gear = 9;
                else if (gear > 80000 && gear < 100000) gear = 1;
                else if (gear > 44000 && gear < 48000) gear = 2;
                else if (gear > 30000 && gear < 38000) gear = 3;
                else if (gear > 23000 && gear < 28000) gear = 4;
                else if (gear > 16000 && gear < 22000) gear = 5;
                else gear = 0;
            } else gear = 0;
        }
        if (activeMode == 0) {
            System.exit(0);
        }
        if (odometer == 0 && frameData[41][0] >= 7) {
            odometer = (frameData[41][1] & 0xff) | ((frameData[41][2] & 0xff) << 8);
            odometer = odometer | ((frameData[41][3] & 0xff) << 16);
            odometer = odometer | ((frameData[41][4] & 0xff) << 24);
            checkTimeouts();
        } else {
            odometer = (frameData[41][1] & 0xff) | ((frameData[41][2] & 0xff) << 8);
            odometer = odometer | ((frameData[41][3] & 0xff) << 16);
            odometer = odometer | ((frameData[41][4] & 0xff) << 24);
        }

        gear2 = getGearPos(frameData[40][2] & 0x3C);
        if (mode == 1 && active3) {
            if ((appState.mainMode & 0xf) != 2 || (appState.mainMode & 0xf0) != 0x50) {
                try {
                    if (gear2.equals("R")) {
                        if (volumeLevel == 1000000) {

                            SettingsProxy settingsProxy = new SettingsProxy();
                            volumeLevel = settingsProxy.getVol();
                            if (volumeLevel > 6) {
                                settingsProxy.setVol((byte) 6);
                            } else {
                                volumeLevel = 1000000;
                            }
                        }
                    } else {
                        if (volumeLevel != 1000000) {
                            SettingsProxy settingsProxy = new SettingsProxy();
                            settingsProxy.setVol((byte) volumeLevel);
                            volumeLevel = 1000000;
                        }
                    }
                } catch (Exception ex) {
                    log("vol" + ex.toString());
                }
            }
        }
        int tempData = (frameData[40][2] & 0x40);
        if (mode == 1 || mode == 2) {
            if ((frameData[10][8] & 0x1) == 0x1) {
                if ((frameData[10][8] & 0x6) != 0) {
                    ignitionState = "ON";
                } else {
                    if (active3) ignitionState = "OFF";
                    else ignitionState = "ACC";
                }
                alarmPending = true;
            } else if (alarmPending == false) {

                if ((frameData[10][8] & 0x6) == 0 && (frameData[30][2] & 0x40) != 0x40 && !active3 && (frameData[30][8] & 0x8) == 0 && (frameData[30][6] & 0x10) != 0x10) {
                    if (ignitionState.equals("ON")) ignitionState = "OFF";
                    else if (ignitionState == "") ignitionState = "ACC";
                    else if (!ignitionState.equals("START")) {
                        if ((frameData[30][2] & 0x40) == 0x40 || speed > 0 || (frameData[30][1] & 0x40) == 0x40 || (frameData[30][2] & 1) == 1) {
                            active3 = true;
                            appState.appendRecord((byte) 1);
                            ignitionState = "ON";
                        }
                    } else ignitionState = "ON";
                    accCounter = 0;
                } else {
                    ignitionState = "ON";
                    if (accCounter != 5) accCounter++;
                    if ((frameData[30][6] & 0x10) == 0 && (frameData[30][8] & 0x8) == 0 && (frameData[30][2] & 0x40) == 0 && (frameData[30][1] & 0x40) == 0 && (frameData[30][2] & 1) == 0) {
                        active3 = false;
                        ignitionState = "OFF";
                    }
                }
            } else ignitionState = "OFF";
            if ((frameData[10][8] & 0x8) == 0x8) ignitionState = "START";
            else if (frameData[40][0] > 7 && speed > 0 && !ignitionState.equals("ON")) {
                ignitionState = "ON";
                autoOnFlag = true;
            }
        } else {
            if (!active3 && speedRaw > 700) {
                active3 = true;
                appState.appendRecord((byte) 1);
                ignitionState = "ON";
                calibrated = true;
            } else if (ignitionState == "") {
                active3 = false;
                ignitionState = "ACC";
            } else if (ignitionState.equals("ON")) {
                if (speedRaw < 700) {
                    active3 = false;
                    ignitionState = "OFF";
                }
            }
        }
        alarmOn = (frameData[5][5] & 2) == 2;
        if (active3) {
            if (!ignitionState.equals("ON")) active3 = false;
            if (mode == 3 && appState.carModel == 0) {
                if (calibratedMid != 0 && odometer != 0) {
                    if (calibrated) {
                        calibrated = false;
                        if (appState.prefs.getLong("lastrefDate", 0) == 0) {
                            appState.prefsEditor.putLong("lastrefDate", System.currentTimeMillis());
                            appState.prefsEditor.putInt("lastrefLit", (calibratedMid * 4200000) / 255);
                            appState.prefsEditor.putInt("lastrefOdo", odometer);
                            appState.prefsEditor.putInt("lastfuel", calibratedMid);
                            appState.prefsEditor.apply();
                        } else if (calibratedMid > 32 && appState.prefs.getInt("lastfuel", 0) * 15 < calibratedMid * 10) {
                            int lastfuel = appState.prefs.getInt("lastrefLit", 0);
                            int lastFuelLit = appState.prefs.getInt("lastfuel", 0) * 4200000 / 255;

                            int refLit = (int) (appState.prefs.getInt("refLit", 0));
                            if (lastfuel > lastFuelLit) {

                                if (refLit > 0) {
                                    appState.prefsEditor.putLong("lastrefDate", appState.prefs.getLong("refDate", 0));
                                    appState.prefsEditor.putInt("lastrefLit", refLit);
                                    appState.prefsEditor.putInt("lastrefOdo", appState.prefs.getInt("refOdo", 0));
                                } else
                                    appState.prefsEditor.putInt("lastrefLit", (int) (lastfuel - lastFuelLit));

                                appState.prefsEditor.putLong("refDate", System.currentTimeMillis());
                                appState.prefsEditor.putInt("refLit", (int) ((calibratedMid * 4200000 / 255) - lastFuelLit));
                                appState.prefsEditor.putInt("refOdo", odometer);
                            } else {

                                appState.prefsEditor.putLong("lastrefDate", System.currentTimeMillis());
                                appState.prefsEditor.putInt("lastrefLit", (int) ((calibratedMid * 4200000 / 255)));
                                appState.prefsEditor.putInt("lastrefOdo", odometer);
                                appState.prefsEditor.putLong("refDate", 0);
                                appState.prefsEditor.putInt("refLit", 0);
                                appState.prefsEditor.putInt("refOdo", 0);
                            }
                            appState.prefsEditor.putInt("lastfuel", calibratedMid);
                            appState.prefsEditor.apply();
                        }
                    }
                    if (draw) {
                        if ((frameIndex2 & 0x7) == 0)
                            hintText.setText("" + ((calibratedMid * 42) / 255));
                    }
                    if (frameIndex2 != 0) {
                        frameIndex2--;
                    } else {
                        if (calibratedMid > previousFuel) {
                        } else {
                            if (lastLevel == 0) {
                                consumptionLabel.setText("--");
                            } else if (odometer - lastLevel < 5000) consumptionLabel.setText("High");
                            else {
                                double averageTemp = ((previousFuel - calibratedMid) * 161000 / (odometer - lastLevel));
                                averageTemp /= 10;
                                if (averageTemp > 17)
                                    consumptionLabel.setText("High");
                                else
                                    consumptionLabel.setText("" + averageTemp);
                            }
                            lastLevel = odometer;
                        }
                        previousFuel = calibratedMid;
                        if (lastLevel != 0) frameIndex2 = 1200;
                    }
                }
            } else {
                if (draw) {
                    if (calibratedMid == 0 || calibratedMid == 255) {
                    } else {
                        if (appState.carModel >= 5)
                            consumptionLabel.setText("" + (calibratedMid * 50 / 255));
                        else
                            consumptionLabel.setText("" + (calibratedMid * 42 / 255));
                    }
                }
            }
        } else {
            if (ignitionState.equals("ON") && !active3) {
                if ((frameData[30][2] & 0x40) == 0x40 || speed > 0) {
                    active3 = true;
                    appState.appendRecord((byte) 1);
                }
            }
        }
        if (draw) {
            speedText.setText("" + speed);

            if (appState.mainType == 1 || appState.mainType >= 3)
                appState.avgSpeed.setSpeed(speed);
            if (mode != 2) {
                if (Math.abs(speed - accumulator) < 7) {
                    accumulator = (int) (accumulator * 100);
                    accumulator /= 100.0;
                    averageLabel.setText("" + accumulator);
                } else averageLabel.setText("--");
            }

            if (ignitionState.equals("ON")) {
                if (lastKey < 5) {
                    lastKey++;
                    if (appState.mainType == 6) {
                        appState.avgSpeedCounter.setSpeed(0.0);
                        appState.topSpeedView.setSpeed(0.0);
                    } else if (appState.mainType == 5)
                        appState.topSpeedView.setSpeed(0.0);
                } else {
                    if (mode == 1 || mode == 2) {
                        hintText.setText(gear2);
                        cvtText.setText("" + gear);
                        if (appState.mainType == 6)
                            appState.avgSpeedCounter.setSpeed(gear);

                        if (active3 && !gear2.equals("P") && !gear2.equals("N") && !gear2.equals("R")) {
                            if (speed == 0 || gear < 15) {
                                engineSpeedText.setText("--");
                                if (appState.mainType == 6 || appState.mainType == 5)
                                    appState.topSpeedView.setSpeed(8.0);
                            } else {

                                speedRaw = engineRpm * (frameData[40][6] & 0xff) / 100;
                                if (appState.mainType == 6 || appState.mainType == 5) {
                                    float temp = speedRaw / 100 / 10.0f;
                                    engineSpeedText.setText("" + temp);
                                    appState.topSpeedView.setSpeed(speedRaw / 80);
                                } else engineSpeedText.setText("" + speedRaw);
                            }
                        } else {
                            if (appState.mainType == 6 || appState.mainType == 5)
                                appState.topSpeedView.setSpeed(0.0);
                            engineSpeedText.setText("--");
                        }
                    } else if (mode == 3) {
                        if (gear == 9) cvtText.setText("R");
                        else if (gear == 0) {
                            if (speed == 0 && appState.carModel == 5) cvtText.setText("NP");
                            else cvtText.setText("N");
                            if (appState.mainType == 6)
                                appState.avgSpeedCounter.setSpeed(0.0);
                        } else {
                            cvtText.setText("" + gear);
                            if (appState.mainType == 6) {

                                if (appState.carModel == 5)
                                    appState.avgSpeedCounter.setSpeed(gear / 6 * 100);
                                else {
                                    if (appState.carModel == 6 || appState.carModel == 1 || appState.carModel == 3)
                                        appState.avgSpeedCounter.setSpeed(gear / 5 * 100);
                                    else
                                        appState.avgSpeedCounter.setSpeed(gear);
                                }
                            }
                        }

                        if (coolantTemp > 0) coolantTempView.setText("" + coolantTemp);

                        if (appState.mainType == 6 || appState.mainType == 5) {
                            float temp = (float) (speedRaw / 100 / 10.0f);
                            engineSpeedText.setText("" + temp);
                            appState.topSpeedView.setSpeed(speedRaw / 80);
                        } else {
                            if (appState.carModel != 0) {
                                float temp = speedRaw / 100 / 10.0f;
                                hintText.setText("" + temp);
                            } else engineSpeedText.setText("" + speedRaw);
                        }
                    }
                }
            } else {
                hintText.setText("-");
                cvtText.setText("-");
                engineSpeedText.setText("--");
                lastKey = 0;
                if (appState.mainType == 6) {
                    appState.avgSpeedCounter.setSpeed(0.0);
                    appState.topSpeedView.setSpeed(0.0);
                }
                if (appState.mainType == 5)
                    appState.topSpeedView.setSpeed(0.0);
            }
            infoText.setText(ignitionState);
            if (!active3) {
                if (!ignitionState.equals("OFF")) {
                    if (alarmOn && (gear2.equals("P") || gear2.equals("N") || ignitionState.equals("ACC"))) {
                        if (textColor == 0x8000ff00) return;
                        textColor = 0x8000ff00;
                    } else {
                        if (textColor == 0x80ff3d00) return;
                        textColor = 0x80ff3d00;
                    }
                    infoText.setBackgroundColor(textColor);
                } else {
                    if (textColor == Color.BLACK) return;
                    textColor = Color.BLACK;
                    infoText.setBackgroundColor(0);
                }
            } else {
                if (textColor == Color.BLACK) return;
                else {
                    textColor = Color.BLACK;
                    infoText.setBackgroundColor(0);
                }
            }
        }
    }

/**
 * CAN bus side panel manager. Handles the side-panel alarm indicators and
 * maintains the CAN frame state.
 */

    public int pedalCounter = 0;

    public int tractionCounter = 0;

    public int leverCounter = 0;

    // latched alarm state bits, two per indicator
    int alarmBits = 0;
    public boolean standbyMode = false;
    public boolean alarmsCleared = false;
    public boolean alarmVisible = false;
    boolean refreshPending = false;

    /**
     * Display a toast message.
     */
    public void showToast(String text) {
        Toast.makeText(this.activity.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Update the alarm indicator states from CAN frames. Each indicator
     * latches once triggered and only clears once its triggering condition
     * recovers, after which the corresponding alarm action fires.
     */
    public void updateMode(int seatbeltByte2) {
        if ((this.alarmBits & 64) == 0) {
            if (this.speed > 119) {
                this.alarmBits |= 128;
                this.appState.appendEventRecord((byte) 1);
            }
        } else if (this.speed < 120) {
            this.alarmBits |= 192;
            this.appState.appendTimedRecord((byte) 1);
        }
        if ((this.alarmBits & 4096) == 0) {
            if (this.frameData[40][0] > 7 && this.speed == 0 && !this.gear2.equals("R") && !this.gear2.equals("P")
                    && !this.gear2.equals("N") && !this.standbyMode && this.active3) {
                if (this.pedalCounter >= 2) {
                    this.alarmBits |= 8192;
                    this.appState.appendEventRecord((byte) 70);
                } else {
                    this.pedalCounter++;
                }
            } else {
                this.pedalCounter = 0;
            }
        } else if (this.speed > 0 || this.gear2.equals("R") || this.gear2.equals("P") || this.gear2.equals("N")
                || this.standbyMode || !this.active3) {
            this.alarmBits |= 12288;
            this.appState.appendTimedRecord((byte) 70);
        }
        if ((this.alarmBits & 1048576) == 0) {
            if (this.frameData[40][0] > 7 && this.speed > 0 && this.frameData[40][1] != 0 && this.active3) {
                if (this.tractionCounter >= 20) {
                    this.alarmBits |= 2097152;
                    this.appState.appendEventRecord((byte) 76);
                } else {
                    this.tractionCounter++;
                }
            } else {
                this.tractionCounter = 0;
            }
        } else if (this.speed == 0 || this.frameData[40][1] == 0 || !this.active3) {
            this.alarmBits |= 3145728;
            this.appState.appendTimedRecord((byte) 76);
            this.tractionCounter = 0;
        }
        if (this.mode == 1 || this.mode == 2) {
            if ((this.alarmBits & 16384) == 0) {
                if (this.speed > 0 && (this.gear2.equals("P") || this.gear2.equals("N"))) {
                    if (this.frameData[40][0] > 7) {
                        this.alarmBits |= 32768;
                        this.appState.appendEventRecord((byte) 71);
                    }
                } else if (this.active3 && this.speed == 0 && !this.gear2.equals("P") && !this.gear2.equals("N")) {
                    if (this.frameData[40][0] > 7 && this.leverCounter >= 120) {
                        this.alarmBits |= 32768;
                        this.appState.appendEventRecord((byte) 71);
                    }
                    this.leverCounter++;
                } else {
                    this.leverCounter = 0;
                }
            } else if (this.leverCounter >= 120 ? this.speed == 0 || this.gear2.equals("P") || this.gear2.equals("N")
                    : this.speed == 0 || !this.gear2.equals("P") && !this.gear2.equals("N")) {
                this.alarmBits |= 49152;
                this.appState.appendTimedRecord((byte) 71);
            }
        }
        if (this.frameData[5][0] > 5) {
            byte[] row = this.frameData[5];
            row[0] = (byte) (row[0] - 1);
        }
        if (this.frameData[5][0] != 0) {
            if (this.mode == 1) {
                if ((this.alarmBits & 256) == 0) {
                    if (this.speed > 30 && (this.frameData[5][5] & 16) != 0) {
                        this.alarmBits |= 512;
                        this.appState.appendEventRecord((byte) 3);
                    }
                } else if (this.speed < 30 || (this.frameData[5][5] & 16) == 0) {
                    this.alarmBits |= 768;
                    this.appState.appendTimedRecord((byte) 3);
                }
            }
            if ((this.alarmBits & 1024) == 0) {
                if ((this.frameData[40][0] > 7 && this.frameData[5][0] > 7 || this.mode == 1)
                        && ((this.frameData[5][5] & 4) != 0
                                ? this.speed > 0 || this.gear2.equals("D") && !this.standbyMode
                                : this.ignitionState.equals("ON") && this.gear2.equals("P") && !this.standbyMode)) {
                    this.alarmBits |= 2048;
                    this.appState.appendEventRecord((byte) 2);
                }
            } else if (!this.ignitionState.equals("ON") || (this.gear2.equals("P")
                    ? (this.frameData[5][5] & 4) == 4 || this.standbyMode
                    : this.speed == 0 && (!this.gear2.equals("D") || this.standbyMode) || (this.frameData[5][5] & 4) == 0)) {
                this.alarmBits |= 3072;
                this.appState.appendTimedRecord((byte) 2);
            }
        }
        if ((this.alarmBits & 65536) == 0) {
            if ((this.frameData[41][6] & 3) != 0 || this.mode == 3 && this.ignitionState.equals("ON") && this.fuelLevel < 40) {
                this.alarmBits |= 131072;
                this.appState.appendEventRecord((byte) 72);
            }
        } else if ((this.frameData[41][6] & 3) == 0 && this.mode != 3 || this.fuelLevel > 60) {
            this.alarmBits |= 196608;
            this.appState.appendTimedRecord((byte) 72);
        }
        if (this.activeMode == 0) {
            System.exit(0);
        }
        int bits = this.alarmBits;
        if (bits != 0) {
            // Every pair in this pass follows one rule. If both bits are set, both are dropped,
            // the icon is dimmed to 0.2 and alarmImage is hidden. If only the higher bit is set,
            // it moves to the lower bit, the icon goes to full alpha and the warning is shown.
            // carModelState may be null here; alarmImage may not.
            if ((bits & 48) == 48) {
                this.alarmBits &= -49;
                if (this.appState.carModelState != null) {
                    this.appState.carModelState.alarmIcon1.setAlpha(0.2f);
                }
                this.alarmImage.setVisibility(View.GONE);
                this.appState.appendTimedRecord((byte) 0);
            } else if ((bits & 32) != 0) {
                this.alarmBits &= -33;
                this.alarmBits |= 16;
                if (this.appState.carModelState != null) {
                    this.appState.carModelState.alarmIcon1.setAlpha(1.0f);
                }
                showWarning(R.drawable.icon_wrench);
                this.appState.appendEventRecord((byte) 0);
            }
            if ((this.alarmBits & 192) == 192) {
                this.alarmBits &= -193;
                if (this.appState.carModelState != null) {
                    this.appState.carModelState.alarmIcon2.setAlpha(0.2f);
                }
                this.alarmImage.setVisibility(View.GONE);
            } else if ((this.alarmBits & 128) != 0) {
                this.alarmBits &= -129;
                this.alarmBits |= 64;
                if (this.appState.carModelState != null) {
                    this.appState.carModelState.alarmIcon2.setAlpha(1.0f);
                }
                showWarning(R.drawable.icon_speed);
            }
            if ((this.alarmBits & 12288) == 12288) {
                this.alarmBits &= -12289;
                if (this.appState.carModelState != null) {
                    this.appState.carModelState.alarmIcon7.setAlpha(0.2f);
                }
                this.alarmImage.setVisibility(View.GONE);
            } else if ((this.alarmBits & 8192) != 0) {
                this.alarmBits &= -8193;
                this.alarmBits |= 4096;
                if (this.appState.carModelState != null) {
                    this.appState.carModelState.alarmIcon7.setAlpha(1.0f);
                }
                showWarning(R.drawable.icon_pedal);
            }
            if ((this.alarmBits & 3145728) == 3145728) {
                this.alarmBits &= -3145729;
                if (this.appState.carModelState != null) {
                    this.appState.carModelState.alarmIcon11.setAlpha(0.2f);
                }
                this.alarmImage.setVisibility(View.GONE);
            } else if ((this.alarmBits & 2097152) != 0) {
                this.alarmBits &= -2097153;
                this.alarmBits |= 1048576;
                if (this.appState.carModelState != null) {
                    this.appState.carModelState.alarmIcon11.setAlpha(1.0f);
                }
                showWarning(R.drawable.icon_tra);
            }
            if ((this.alarmBits & 49152) == 49152) {
                this.alarmBits &= -49153;
                if (this.appState.carModelState != null) {
                    this.appState.carModelState.alarmIcon8.setAlpha(0.2f);
                }
                this.alarmImage.setVisibility(View.GONE);
            } else if ((this.alarmBits & 32768) != 0) {
                this.alarmBits &= -32769;
                this.alarmBits |= 16384;
                if (this.appState.carModelState != null) {
                    this.appState.carModelState.alarmIcon8.setAlpha(1.0f);
                }
                showWarning(R.drawable.icon_lever);
            }
            if ((this.alarmBits & 3072) == 3072) {
                this.alarmBits &= -3073;
                if (this.appState.carModelState != null) {
                    this.appState.carModelState.alarmIcon3.setAlpha(0.2f);
                }
                this.alarmImage.setVisibility(View.GONE);
            } else if ((this.alarmBits & 2048) != 0) {
                this.alarmBits &= -2049;
                this.alarmBits |= 1024;
                if (this.appState.carModelState != null) {
                    this.appState.carModelState.alarmIcon3.setAlpha(1.0f);
                }
                showWarning(R.drawable.icon_handbrakedown);
            }
            if ((this.alarmBits & 768) == 768) {
                this.alarmBits &= -769;
                if (this.appState.carModelState != null) {
                    this.appState.carModelState.alarmIcon4.setAlpha(0.2f);
                }
                this.alarmImage.setVisibility(View.GONE);
            } else if ((this.alarmBits & 512) != 0) {
                this.alarmBits &= -513;
                this.alarmBits |= 256;
                if (this.appState.carModelState != null) {
                    this.appState.carModelState.alarmIcon4.setAlpha(1.0f);
                }
                showWarning(R.drawable.icon_belt);
            }
            if ((this.alarmBits & 196608) == 196608) {
                this.alarmBits &= -196609;
                if (this.appState.carModelState != null) {
                    this.appState.carModelState.alarmIcon9.setAlpha(0.2f);
                }
                this.alarmImage.setVisibility(View.GONE);
            } else if ((this.alarmBits & 131072) != 0) {
                this.alarmBits &= -131073;
                this.alarmBits |= 65536;
                if (this.appState.carModelState != null) {
                    this.appState.carModelState.alarmIcon9.setAlpha(1.0f);
                }
                showWarning(R.drawable.icon_fuel);
            }
            if ((this.alarmBits & 786432) == 786432) {
                this.alarmBits &= -786433;
                if (this.appState.carModelState != null) {
                    this.appState.carModelState.alarmIcon10.setAlpha(0.2f);
                }
                this.alarmImage.setVisibility(View.GONE);
            } else if ((this.alarmBits & 524288) != 0) {
                this.alarmBits &= -524289;
                this.alarmBits |= 262144;
                if (this.appState.carModelState != null) {
                    this.appState.carModelState.alarmIcon10.setAlpha(1.0f);
                }
                showWarning(R.drawable.icon_hotwheel);
            }
            if ((this.alarmBits & 3) == 3) {
                this.alarmBits &= -4;
                this.appState.appendTimedRecord((byte) 4);
                if (this.appState.carModelState != null) {
                    this.appState.carModelState.alarmIcon5.setAlpha(0.2f);
                }
                this.alarmImage.setVisibility(View.GONE);
            } else if ((this.alarmBits & 2) != 0) {
                this.alarmBits &= -3;
                this.alarmBits |= 1;
                if (this.appState.carModelState != null) {
                    this.appState.carModelState.alarmIcon5.setAlpha(1.0f);
                }
                showWarning(R.drawable.icon_ecuwarn);
            }
            if ((this.alarmBits & 12) == 12) {
                this.alarmBits &= -13;
                this.appState.appendTimedRecord((byte) 50);
                if (this.appState.carModelState != null) {
                    this.appState.carModelState.alarmIcon6.setAlpha(0.2f);
                }
                this.alarmImage.setVisibility(View.GONE);
            } else if ((this.alarmBits & 8) != 0) {
                this.alarmBits &= -9;
                this.alarmBits |= 4;
                if (this.appState.carModelState != null) {
                    this.appState.carModelState.alarmIcon6.setAlpha(1.0f);
                }
                showWarning(R.drawable.icon_bcmwarn);
            }
            if (this.alarmBits == 0) {
                this.highlight = false;
                if (!this.alarmsCleared) {
                    this.alarmsCleared = true;
                    if ((seatbeltByte2 & 15) == 2) {
                        this.btnMain.setColorFilter(-5592406);
                    } else {
                        this.btnMain.setBackgroundResource(this.appState.sideButtonBackground);
                    }
                }
            } else {
                updateButtonColors(seatbeltByte2);
                this.alarmsCleared = false;
            }
        }
    }

    public double averageAccel = 0.0;
    public int averageSpeedCount = 0;
    public int averageAccelCount = 0;

    public int rpmValue;
    public int speedValue;
    public int fuelValue2;

    int counter2 = 0;
    public int maxSpeed2 = 0;

    public int storedCount;
    public int currentIndex = 0;

    public int averageSpeed = 0; // Sum of speed samples
    public int prevSpeed = 0; // Prev Speed
    public int avgSpeed = 0; // Speed at the start of the current acceleration
    public int maxSpeed = 0; // Rising samples in the current acceleration
    public double fuelValue = 0; // Maximum acceleration
    public int boostValue = 0; // Samples below 30
    public int errorCounter = 0; // Samples at 30 or more
    public boolean brakeOn = false;
    boolean lightsOn = false;

    FrameLayout contentFrame;

    ImageView iconCenter;

    ImageView doorFrontRight;
    ImageView doorFrontLeft;
    ImageView doorRearRight;
    ImageView doorRearLeft;

    /**
     * Updates tyre pressure alarms and the lamp and door indicators from the received frames.
     *
     * @param full true to also refresh the dashboard views
     */
    public void setSecondPageActive(boolean full) {
        if (appState.tpmsValue != 12816)
            decodeFrame();
        rpmValue = frameData[35][1] & 0xFF;  // FL pressure
        speedValue = frameData[35][2] & 0xFF; // FR pressure
        fuelValue2 = frameData[35][3] & 0xFF; // RL pressure
        lastCode = frameData[35][4] & 0xFF; // RR pressure
        coolantTemp3 = frameData[35][5] & 0xFF; // FL Temp
        engineTemp = frameData[35][6] & 0xff; // FR Temp
        gearValue = frameData[35][7] & 0xFF; // RL Temp
        intakeTemp = frameData[35][8] & 0xFF; // RR Temp
        // No reading: fall back to default values
        if (rpmValue == 0xFF) {
            rpmValue = 94;
            speedValue = 94;
            fuelValue2 = 94;
            lastCode = 94;
            coolantTemp3 = 65;
            engineTemp = 65;
            gearValue = 65;
            intakeTemp = 65;
        }
        if (active3) {
            // Track highest and lowest pressures
            if (activeMode > 1) {
                if (rpmValue != 94 || coolantTemp3 != 65) {
                    if (rpmValue > (appState.recordValueA & 0xFF)) {
                        appState.recordValueA = (byte) rpmValue;
                        appState.recordValueB = (byte) coolantTemp3;
                    } else if (rpmValue < (appState.recordTypeA & 0xFF)) {
                        appState.recordTypeA = (byte) rpmValue;
                        appState.recordTypeB = (byte) coolantTemp3;
                    }
                }
                if (speedValue != 94 || engineTemp != 65) {
                    if (speedValue > (appState.recordValueC & 0xFF)) {
                        appState.recordValueC = (byte) speedValue;
                        appState.recordValueD = (byte) engineTemp;
                    } else if (speedValue < (appState.recordTypeC & 0xFF)) {
                        appState.recordTypeC = (byte) speedValue;
                        appState.recordTypeD = (byte) engineTemp;
                    }
                }
                if (fuelValue2 != 94 || gearValue != 65) {
                    if (fuelValue2 > (appState.recordValueE & 0xFF)) {
                        appState.recordValueE = (byte) fuelValue2;
                        appState.recordValueF = (byte) gearValue;
                    } else if (fuelValue2 < (appState.recordTypeE & 0xFF)) {
                        appState.recordTypeE = (byte) fuelValue2;
                        appState.recordTypeF = (byte) gearValue;
                    }
                }
                if (lastCode != 94 || intakeTemp != 65) {
                    if (lastCode > (appState.recordValueG & 0xFF)) {
                        appState.recordValueG = (byte) lastCode;
                        appState.recordValueH = (byte) intakeTemp;
                    } else if (lastCode < (appState.recordTypeG & 0xFF)) {
                        appState.recordTypeG = (byte) lastCode;
                        appState.recordTypeH = (byte) intakeTemp;
                    }
                }
            }

            if ((alarmBits & 0x40000) == 0) {
                if (coolantTemp3 > 105 || engineTemp > 105 ||
                        gearValue > 105 || intakeTemp > 105) {
                    alarmBits |= 0x80000;
                    appState.appendEventRecord((byte) 74);  // high temperature
                    if (coolantTemp3 == 255 || engineTemp == 255 ||
                            gearValue == 255 || intakeTemp == 255) {
                        showToast(activity.getResources().getString(R.string.tpmserr));
                    }
                } else {
                    if(rpmValue < 73 || speedValue < 73 || fuelValue2 < 73
                            || lastCode < 73) {
                        alarmBits |= 0x80000;
                        appState.appendEventRecord((byte) 75);   // low pressure
                    }
                }
            } else {
                if (coolantTemp3 < 105 && engineTemp < 105 && gearValue < 105 && intakeTemp < 105
                        && rpmValue > 73 && speedValue > 73 && fuelValue2 > 73 && lastCode > 73) {
                    alarmBits |= 0xC0000;
                    appState.appendTimedRecord((byte) 73);
                }
            }

            if ((alarmBits & 0x0004) == 0) {
                if (frameData[36][1] != 0x00 || (frameData[36][6] & 0xFF & 0x04) != 0) {  // FL tpms
                    alarmBits |= 0x08;
                    Menu2Fragment carModel = appState.carModelState;
                    if (carModel != null)
                        carModel.tpmsFlText.setTextColor(0xFFFF8888);
                    appState.appendEventRecord((byte) 51);
                }
                if (frameData[36][2] != 0x00 || (frameData[36][6] & 0xFF & 0x08) != 0) {
                    alarmBits |= 0x08;
                    Menu2Fragment carModel = appState.carModelState;
                    if (carModel != null)
                        carModel.tpmsFrText.setTextColor(0xFFFF8888);
                    appState.appendEventRecord((byte) 52);  // FR tpms
                }
                if (frameData[36][3] != 0x00 || (frameData[36][6] & 0xFF & 0x10) != 0) {
                    alarmBits |= 0x08;
                    Menu2Fragment carModel = appState.carModelState;
                    if (carModel != null)
                        carModel.tpmsRlText.setTextColor(0xFFFF8888);
                    appState.appendEventRecord((byte) 53);  // RL tpms
                }
                if (frameData[36][4] != 0x00 || (frameData[36][6] & 0xFF & 0x20) != 0) {
                    alarmBits |= 0x08;
                    Menu2Fragment carModel = appState.carModelState;
                    if (carModel != null)
                        carModel.tpmsRrText.setTextColor(0xFFFF8888);
                    appState.appendEventRecord((byte) 54);  // RR tpms
                }
            } else {
                if (frameData[36][1] == 0x00 && frameData[36][2] == 0x00 &&
                        frameData[36][3] == 0x00 && frameData[36][4] == 0x00 &&
                        (frameData[36][6] & 0xFF & 0x3C) == 0) {
                    Menu2Fragment carModel = appState.carModelState;
                    if (carModel != null) {
                        carModel.tpmsFlText.setTextColor(0xFFFFFFFF);
                        carModel.tpmsFrText.setTextColor(0xFFFFFFFF);
                        carModel.tpmsRlText.setTextColor(0xFFFFFFFF);
                        carModel.tpmsRrText.setTextColor(0xFFFFFFFF);
                    }
                    alarmBits |= 0x0C; // 1100
                }
            }

        }

        if (activeMode == 0) {
            System.exit(0);
        }

        if (full) {
            if (appState.carModelState != null) {
                byte[] arr = frameData[30];

                // Driver side front tyre pressure
                double value = ((rpmValue * 1.378 + 100) / 100);
                value = (double) (int) (value * 100) / 100;
                String valueDisplay = value + " bar";
                int intVal = (int) (value * 145.038);
                valueDisplay += "\n" + (double) intVal / 10 + " psi";
                valueDisplay += "\n" + (coolantTemp3 - 40) + " ˚C";
                if ((frameData[36][6] & 0xFF & 0x04) != 0)
                    valueDisplay = "Low Battery\n" + valueDisplay;
                appState.carModelState.tpmsFlText.setText(valueDisplay);

                // Passenger side front tyre pressure
                value = ((speedValue * 1.378 + 100) / 100);
                value = (double) (int) (value * 100) / 100;
                valueDisplay = value + " bar";
                intVal = (int) (value * 145.038);
                valueDisplay += "\n" + (double) intVal / 10 + " psi";
                valueDisplay += "\n" + (engineTemp - 40) + " ˚C";
                if ((frameData[36][6] & 0xFF & 0x08) != 0)
                    valueDisplay = "Low Battery\n" + valueDisplay;
                appState.carModelState.tpmsFrText.setText(valueDisplay);

                // Driver side rear tyre pressure
                value = ((fuelValue2 * 1.378 + 100) / 100);
                value = (double) (int) (value * 100) / 100;
                valueDisplay = value + " bar";
                intVal = (int) (value * 145.038);
                valueDisplay += "\n" + (double) intVal / 10 + " psi";
                valueDisplay += "\n" + (gearValue - 40) + " ˚C";
                if ((frameData[36][6] & 0xFF & 0x10) != 0)
                    valueDisplay = "Low Battery\n" + valueDisplay;
                appState.carModelState.tpmsRlText.setText(valueDisplay);

                // Passenger side rear tyre pressure
                value = ((lastCode * 1.378 + 100) / 100);
                value = (double) (int) (value * 100) / 100;
                valueDisplay = value + " bar";
                intVal = (int) (value * 145.038);
                valueDisplay += "\n" + (double) intVal / 10 + " psi";
                valueDisplay += "\n" + (intakeTemp - 40) + " ˚C";
                if ((frameData[36][6] & 0xFF & 0x20) != 0)
                    valueDisplay = "Low Battery\n" + valueDisplay;
                appState.carModelState.tpmsRrText.setText(valueDisplay);

                if ((arr[1] & 0x10) == 0x10) {  // Low beam
                    appState.carModelState.bcmFrontLowIcon.setVisibility(View.VISIBLE);
                } else {
                    appState.carModelState.bcmFrontLowIcon.setVisibility(View.GONE);
                }

                if ((arr[2] & 0x04) == 0x04) {   // Fog light
                    appState.carModelState.bcmFrontFogIcon.setVisibility(View.VISIBLE);
                } else {
                    appState.carModelState.bcmFrontFogIcon.setVisibility(View.GONE);
                }

                if ((frameData[30][1] & 0x40) == 0x40 || (frameData[30][2] & 0x01) == 0x01) { // High beam
                    appState.carModelState.bcmFrontHighIcon.setVisibility(View.VISIBLE);
                } else {
                    appState.carModelState.bcmFrontHighIcon.setVisibility(View.GONE);
                }

                if ((arr[1] & 0x04) == 0x04) {   // Right indicator
                    appState.carModelState.bcmFrontIndrIcon.setVisibility(View.VISIBLE);
                } else {
                    appState.carModelState.bcmFrontIndrIcon.setVisibility(View.GONE);
                }

                if ((arr[1] & 0x01) == 0x01) {   // Left indicator
                    appState.carModelState.bcmFrontIndlIcon.setVisibility(View.VISIBLE);
                } else {
                    appState.carModelState.bcmFrontIndlIcon.setVisibility(View.GONE);
                }

                if ((arr[2] & 0x40) == 0x40) {   // Daytime running
                    appState.carModelState.bcmFrontDayIcon.setVisibility(View.VISIBLE);
                } else {
                    appState.carModelState.bcmFrontDayIcon.setVisibility(View.GONE);
                }

                if ((arr[2] & 0x10) == 0x10) {   // Back fog
                    appState.carModelState.bcmBackFogIcon.setVisibility(View.VISIBLE);
                } else {
                    appState.carModelState.bcmBackFogIcon.setVisibility(View.GONE);
                }

                if ((arr[3] & 0x04) == 0x04 || (frameData[5][5] & 0x02) == 0x02) {   // Back brakes
                    appState.carModelState.bcmBackBrakeIcon.setVisibility(View.VISIBLE);
                } else {
                    appState.carModelState.bcmBackBrakeIcon.setVisibility(View.GONE);
                }

                if (ignitionState.equals("ON")) {
                    appState.carModelState.bcmBackPosIcon.setVisibility(View.VISIBLE);
                } else {
                    appState.carModelState.bcmBackPosIcon.setVisibility(View.GONE);
                }

                if ((arr[1] & 0x04) == 0x04) {   // Back right indicator
                    appState.carModelState.bcmBackIndrIcon.setVisibility(View.VISIBLE);
                } else {
                    appState.carModelState.bcmBackIndrIcon.setVisibility(View.GONE);
                }

                if ((frameData[30][1] & 0x01) == 0x01) {   // Back left indicator
                    appState.carModelState.bcmBackIndlIcon.setVisibility(View.VISIBLE);
                } else {
                    appState.carModelState.bcmBackIndlIcon.setVisibility(View.GONE);
                }

                if (frameData[5][0] != 0) {   // Doors
                    if ((frameData[5][2] & 0x02) != 0x02) {  // Front right
                        appState.carModelState.bcmTopDoorFrIcon.setVisibility(View.VISIBLE);
                    } else {
                        appState.carModelState.bcmTopDoorFrIcon.setVisibility(View.GONE);
                    }

                    if ((frameData[5][2] & 0x01) != 0x01) {  // Front left
                        appState.carModelState.bcmTopDoorFlIcon.setVisibility(View.VISIBLE);
                    } else {
                        appState.carModelState.bcmTopDoorFlIcon.setVisibility(View.GONE);
                    }

                    if ((frameData[5][2] & 0x08) != 0x08) {  // Back right
                        appState.carModelState.bcmTopDoorRrIcon.setVisibility(View.VISIBLE);
                    } else {
                        appState.carModelState.bcmTopDoorRrIcon.setVisibility(View.GONE);
                    }

                    if ((frameData[5][2] & 0x04) != 0x04) {  // Back left
                        appState.carModelState.bcmTopDoorRlIcon.setVisibility(View.VISIBLE);
                    } else {
                        appState.carModelState.bcmTopDoorRlIcon.setVisibility(View.GONE);
                    }

                    if ((frameData[5][2] & 0x10) != 0x10) {  // Trunk
                        appState.carModelState.bcmTopDoorTrunkIcon.setVisibility(View.VISIBLE);
                    } else {
                        appState.carModelState.bcmTopDoorTrunkIcon.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            if(mode!=1 && mode!=3) {
                // Door state changed: show the door overlay for five seconds
                if (counter2 != (frameData[5][2] & 0x1f)) {

                    if ((frameData[5][2] & 0x02) != 0x02)
                        doorFrontRight.setVisibility(View.VISIBLE);
                    else
                        doorFrontRight.setVisibility(View.GONE);

                    if ((frameData[5][2] & 0x01) != 0x01)
                        doorFrontLeft.setVisibility(View.VISIBLE);
                    else
                        doorFrontLeft.setVisibility(View.GONE);

                    if ((frameData[5][2] & 0x08) != 0x08)
                        doorRearRight.setVisibility(View.VISIBLE);
                    else
                        doorRearRight.setVisibility(View.GONE);

                    if ((frameData[5][2] & 0x04) != 0x04)
                        doorRearLeft.setVisibility(View.VISIBLE);
                    else
                        doorRearLeft.setVisibility(View.GONE);

                    if ((frameData[5][2] & 0x10) != 0x10)
                        iconCenter.setVisibility(View.VISIBLE);
                    else
                        iconCenter.setVisibility(View.GONE);

                    contentFrame.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            contentFrame.setVisibility(View.GONE);
                        }
                    }, 5000);
                }
            }
        } counter2 = (frameData[5][2] & 0x1f);

        if (frameData[5][0] != 0) {
            if((alarmBits & 0x04)!=0 && (frameData[36][1]!=0x00 || frameData[36][2]!=0x00 || frameData[36][3]!=0x00 || frameData[36][4]!=0x00
                    || (frameData[36][6] & 0xFF & 0x3C)!=0x00)) {
                if (active3 && full) {
                    Menu2Fragment carModel = appState.carModelState;
                    if (carModel != null) {
                        ((carModel.tpmsFlText)).setTextColor(frameData[36][1] != 0x00 || (frameData[36][6] & 0xFF & 0x04) != 0 ? 0xFFFF8888 : 0xFFFFFFFF);
                        carModel = appState.carModelState;
                        ((carModel.tpmsFrText)).setTextColor(frameData[36][2] != 0x00 || (frameData[36][6] & 0xFF & 0x08) != 0 ? 0xFFFF8888 : 0xFFFFFFFF);
                        carModel = appState.carModelState;
                        ((carModel.tpmsRlText)).setTextColor(frameData[36][3] != 0x00 || (frameData[36][6] & 0xFF & 0x10) != 0 ? 0xFFFF8888 : 0xFFFFFFFF);
                        carModel = appState.carModelState;
                        ((carModel.tpmsRrText)).setTextColor(frameData[36][4] != 0x00 || (frameData[36][6] & 0xFF & 0x20) != 0 ? 0xFFFF8888 : 0xFFFFFFFF);
                    }
                }
            } else {
                if((alarmBits & 0x04)==0) {
                    if (frameData[40][0] > 7 && speed > 0 && (frameData[5][2] & 0x1f) != 31) {
                        alarmBits = alarmBits & 0xFFFFFFF3;  // Clear bits 0x0C
                        alarmBits |= 0x08;  // Add code 0000 1000
                        appState.appendEventRecord((byte) 55);
                    }
                } else {
                 if (speed != 0 && (frameData[5][2] & 0x1f) != 31) {
                     alarmBits = alarmBits & 0xFFFFFFF7;  // Clear bit 0x08
                 } else {
                     alarmBits = alarmBits | 0x0C;
                     appState.appendTimedRecord((byte) 55);
                 }
                }
            }
        }
    }

    // Checks service intervals by distance and by day
    public void checkTimeouts() {
        if (activeMode > 0) {
            try {
                int all_services_informed = 1;
                int now_s = odometer / 1000;
                for (int i = 0; i < serviceCount; i++) {
                    if (i == 50) break;
                    int remaining_s = serviceKm[i] - now_s;
                    int remaining_c = serviceDays[i] - counter;
                    if (remaining_s > 0 && remaining_c > 0) {
                        continue;
                    } else {
                        if ((alarmBits & 0x0010) == 0) {
                            alarmBits |= 0x20;
                        }
                        all_services_informed = 0;
                    }
                }
                if (all_services_informed == 1 && (alarmBits & 0x0010) != 0) {
                    alarmBits |= 0x0030;
                }
            } catch (Exception e) {
                log("service init err" + e.toString());
            }
        }
    }

    // Records speed and acceleration statistics
    void setRoadPageActive(boolean delay) {
            if (active3) {
                int Vdk = averageSpeed;
                Vdk += speed;
                averageSpeed = Vdk;
                averageSpeedCount++;

                double acceleration = 0;
                if (mode == 0) {
                    if ((maxSpeed & 1) != 0) {
                        maxSpeed++;
                    } else {
                        if (speed <= prevSpeed) {
                            if (maxSpeed >= 4) {
                                double x = prevSpeed - avgSpeed;
                                x = x * 2 / maxSpeed;
                                acceleration = x;
                                averageAccel += acceleration;
                                averageAccelCount++;
                            }
                            maxSpeed = 0;
                        } else {
                            if (maxSpeed == 0)
                                avgSpeed = speed;
                            maxSpeed++;
                        }
                        prevSpeed = speed;
                    }
                } else {
                    if (speed <= prevSpeed) {
                        if (maxSpeed >= 5) {
                            double x = prevSpeed - avgSpeed;
                            x = x * 2 / maxSpeed;
                            acceleration = x;
                            averageAccel += acceleration;
                            averageAccelCount++;
                        }
                        maxSpeed = 0;
                    } else {
                        if (maxSpeed == 0)
                            avgSpeed = speed;
                        maxSpeed++;
                    }
                    prevSpeed = speed;
                }

                if (acceleration > fuelValue)
                    fuelValue = acceleration;
                if (speed > maxSpeed2) {
                    maxSpeed2 = speed;
                }
                if (speed < 30)
                    boostValue++;
                else
                    errorCounter++;

            if (activeMode > 1) {
                appState.fuelTotal += speed;
                appState.fuelSamples++;
                if (acceleration != 0) {
                    appState.avgFuel += acceleration;
                    appState.gpsOdo++;
                    if (acceleration > appState.accelTop)
                        appState.accelTop = acceleration;
                }
                if (speed > appState.speedMax)
                    appState.speedMax = speed;
                if (speed < 30)
                    appState.runTimeSlow++;
                else
                    appState.runTime++;

                if(appState.lastOdo == 0 && odometer != 0)
                    appState.lastOdo = odometer;
            }
        }

        if (activeMode == 0) {
            System.exit(0);
        }
    }

public TextView primaryText;
public TextView secondaryText;
ImageView firstIcon;
ImageView secondIcon;
byte[] cbuf2;
public int glvl=0; 
public char Pcode=0;
public boolean palarm=false;
int checksum=0;
int dlp=0;
boolean dle2=false;
public int sdl=0;
public long cktimer=0;
int fcount=0;
boolean rdi=false;
int vol=1000000;
boolean driver_dashboardview=false;
public boolean statusChecked=false;

	String s1="-",s2="-",s3="-",s4="-",s5="-";
int c1=Color.GREEN,c2=Color.GREEN,c3=Color.GREEN,c4=Color.GREEN,c5=Color.GREEN;
int ql=0,qindex=0;
boolean started=false;
/**
 * Reconnect countdown, taken down once per readKey call: closeCan() runs at 1, openCan() runs
 * at 0, and the count then restarts at 60.
 */
int dle=60;

	public int readOdometer()
	 {
		 int b1=frameData[41][1]&0xff,b2=frameData[41][2]&0xff,b3=frameData[41][3]&0xff,b4=frameData[41][4]&0xff;
		 return b1|(b2<<8)|(b3<<16)|(b4<<24);

	 }

	/**
	 * Called once per refresh. Counters such as Pcode and the frame bytes at index 0 advance on
	 * every call, so the call rate sets their timing. Events are appended only while alarmBits bit 0
	 * is clear, and each appended event sets bit 1.
	 */
	public void setThirdPageActive(boolean mainScreen)
	{
		String smsg;
		Menu2Fragment screen;
		if (mode==1)
		if (ignitionState.equals("START"))
		{
			if (Pcode<5)
			{
				Pcode++;
				appState.logCounter=Pcode;
			}
			else
			{
				if ((alarmBits&1)==0)
				{
				Pcode=30;
				s4="Long Start";
				c4=Color.rgb(255,136,136);
				alarmBits|=2;
				appState.appendEventRecord((byte)5); //long start

				}
				appState.logCounter++;
			}
		}
		else
			if (Pcode>0)
		{
			Pcode--;
			if (Pcode==5)
				if ((alarmBits&1)!=0) 
				{
					alarmBits|=3;
					appState.appendTimedRecord((byte)4); //long start end
				}
		}
		if (ignitionState.equals("ON"))
		{
			if (statusChecked)
			{
			if (mode==0) 
			{
				if (appState.btConnected)
				{
					smsg="";

					if (coolantTemp>=120&&active3==true)
					{
						if ((alarmBits&1)==0)
						{
							alarmBits|=2;
							appState.appendEventRecord((byte)6);
						}
						smsg+="Engine High Temperature ";
					}
					if ((counters[0]&0x80)!=0)
					{
						if ((alarmBits&1)==0)
						{
							alarmBits|=2;
							appState.appendEventRecord((byte)7);
						}
						smsg+="OBD Warning";
					}
					if (smsg!="")
					{
						s1=smsg;
						if (mainScreen) c1=Color.rgb(255,136,136);
					}
					else if (mainScreen) c1=Color.GREEN;
					smsg="";
					if (fcount!=0)
					{
						if (active3)
						{
							if (fcount>=130)
							{
								if (fcount>170)
								{
									Pcode++;
									if (Pcode>3)
									{
										if ((alarmBits&1)==0)
										{
											alarmBits|=2;
											appState.appendEventRecord((byte)7);
										}
										smsg+="High voltage";
									}
								}
								else Pcode=0;
							}
							else
							{
								Pcode++;
								if (Pcode>3)
								{
									if ((alarmBits&1)==0)
									{
										alarmBits|=2;
										appState.appendEventRecord((byte)7);
									}
									smsg+="Low voltage";
								}
							}
						}
						else
						{
							if (fcount>=120)
							{
								if (fcount>130)
								{
									Pcode++;

									if (Pcode>3)
									{
										if ((alarmBits&1)==0)
										{
											alarmBits|=2;
											appState.appendEventRecord((byte)7);
										}
										smsg+="High voltage";
									}
								}
								else Pcode=0;
							}
							else
							{
								Pcode++;
								if (Pcode>3)
								{
									if ((alarmBits&1)==0)
									{
										alarmBits|=2;
										appState.appendEventRecord((byte)7);
									}
									smsg+="Low voltage";
								}
							}
	
						}
						fcount=0;
					}
					if (smsg!="") 
					{
						s4=smsg;
						if (mainScreen) c4=Color.rgb(255,136,136);
					}
					else if (mainScreen) c4=Color.GREEN;
				}
			}	
			else
			{
				smsg="";
				{
					if (coolantTemp>=120&&active3==true)
					{
						if ((alarmBits&1)==0)
						{
							alarmBits|=2;
							appState.appendEventRecord((byte)6);
						}

						smsg+="Engine High Temperature ";
					}
					if (frameData[0x28][0]>6&&(frameData[0x28][3]&2)==2)
						{
							if ((alarmBits&1)==0)
							{
								alarmBits|=2;
								appState.appendEventRecord((byte)7);
							}

							smsg+="OBD Warning";
						}
						else
							if (autoOnFlag)
						{
							if ((alarmBits&1)==0)
							{
								alarmBits|=2;
								appState.appendEventRecord((byte)7);
							}

							smsg+="Comminucation error!";
						}
				}
				if (smsg!="") 
				{
					s1=smsg;
					if (mainScreen) c1=Color.rgb(255,136,136);
				}
				else if (mainScreen) c1=Color.GREEN;

				smsg="";
				if (mode==3)
				{
					if (frameData[0x28][0]>7)
						if ((frameData[0x28][3]&1)==1)
						{
							if ((alarmBits&1)==0)
							{
								alarmBits|=2;
								appState.appendEventRecord((byte)8);
							}

							smsg+="CVT Warning ";
						}
					if (frameData[0x28][0]>7)
						if ((frameData[0x28][3]&4)==4)	
						{
							if ((alarmBits&1)==0)
							{
								alarmBits|=2;
								appState.appendEventRecord((byte)9);
							}

							smsg+="Clutch Overheat ";
						}
					if (frameData[0x28][0]>7)
						if ((frameData[0x28][3]&8)==8)	
						{
							if ((alarmBits&1)==0)
							{
								alarmBits|=2;
								appState.appendEventRecord((byte)10);
							}

							smsg+="CVT Overheat ";
						}
					if (smsg!="")
					{
						s2=smsg;
						if (mainScreen) c2=Color.rgb(255,136,136);
					}
					else if (mainScreen)
					{
						if (s2.contains("Normal"))
						{
							smsg="Normal ["+engineRpm+"] ";
							if (frameData[0x28][1]!=0) smsg+="HAC("+frameData[0x28][1]+") ";
							if ((frameData[0x28][2]&0x40)==0x40) smsg+="Snow Mode";
							s2=smsg;
						}
						c2=Color.GREEN;
					}
				}
				else
				{
					if (frameData[0x28][0]>7)
						if ((frameData[0x28][3]&1)==1)
						{
							if ((alarmBits&1)==0)
							{
								alarmBits|=2;
								appState.appendEventRecord((byte)8);
							}

							smsg+="CVT Warning ";
						}
					if (frameData[0x28][0]>7)
						if ((frameData[0x28][3]&4)==4)	
						{
							if ((alarmBits&1)==0)
							{
								alarmBits|=2;
								appState.appendEventRecord((byte)9);
							}

							smsg+="Clutch Overheat ";
						}
					if (frameData[0x28][0]>7)
						if ((frameData[0x28][3]&8)==8)	
						{
							if ((alarmBits&1)==0)
							{
								alarmBits|=2;
								appState.appendEventRecord((byte)10);
							}

							smsg+="CVT Overheat ";
						}
					if (smsg!="")
					{
						s2=smsg;
						if (mainScreen) c2=Color.rgb(255,136,136);
					}
					else if (mainScreen)
					{
						if (s2.contains("Normal"))
						{
							smsg="Normal [";
							smsg+=gear2+"-";
							smsg+=engineRpm+"] ";
							if (frameData[0x28][1]!=0) smsg+="HAC("+frameData[0x28][1]+") ";
							if ((frameData[0x28][2]&0x40)==0x40) smsg+="Snow Mode";
							s2=smsg;
						}
						c2=Color.GREEN;
					}
				}

				smsg="";
				if (frameData[0x28][0]>7)
					if ((mode==1||mode==2)&&(frameData[0x28][2]&2)==0) 
					{
						if ((alarmBits&1)==0)
						{
							alarmBits|=2;
							appState.appendEventRecord((byte)11);
						}

						smsg+="Cut Off";
					}
				if (smsg!="")
				{
					s3=smsg;
					if (mainScreen) c3=Color.rgb(255,136,136);
				}
				else if (mainScreen) c3=Color.GREEN;

				smsg="";

				if (frameData[0x0a][0]>7) frameData[0x0a][0]--;

				if (frameData[0x0a][0]>7)
					if ((frameData[0x0a][5]&0x10)==0x10) 
					{
						if ((alarmBits&1)==0)
						{
							alarmBits|=2;
							appState.appendEventRecord((byte)12);
						}

						smsg+="PEPS Error ";
					}
				if (frameData[0x0a][0]>7)
					if ((frameData[0x0a][6]&0x1)==0x1) 
					{
						if ((alarmBits&1)==0)
						{
							alarmBits|=2;
							appState.appendEventRecord((byte)13);
						}

						smsg+="Steer Lock Error ";
					}
				if (frameData[0x0a][0]>7)
					if ((frameData[0x0a][2]&0x20)==0x20) 
					{
						if ((alarmBits&1)==0)
						{
							alarmBits|=2;
							appState.appendEventRecord((byte)14);
						}

						smsg+="Remote Not Detected ";
					}

				if (frameData[0x0a][0]>7)
					if ((frameData[0x0a][2]&0x40)==0x40) 
					{
						if ((alarmBits&1)==0)
						{
							alarmBits|=2;
							appState.appendEventRecord((byte)15);
						}

						smsg+="Remote Low Battery ";
					}

				if (Pcode>=5) smsg+="Long Start";
				if (smsg!="")
				{
					s4=smsg;
					if (mainScreen) c4=Color.rgb(255,136,136);
				}
				else if (mainScreen) c4=Color.GREEN;

				smsg="";
				if (frameData[0x14][0]>7) frameData[0x14][0]--;

				if (frameData[0x14][0]>7)
					if ((mode==1||mode==2)&&(frameData[0x14][2]&7)!=0) 
					{
						if ((alarmBits&1)==0)
						{
							alarmBits|=2;
							appState.appendEventRecord((byte)16);
						}

						smsg+="Crash! ";
					}

				if (frameData[0x14][0]>7)
					if ((frameData[0x14][6]&2)==2) 
					{
						if ((alarmBits&1)==0)
						{
							alarmBits|=2;
							appState.appendEventRecord((byte)17);
						}

						smsg+="Airbag Error ";
					}

				if (frameData[0x14][0]>7)
					if ((frameData[0x14][6]&4)==4) 
					{
						if ((alarmBits&1)==0)
						{
							alarmBits|=2;
							appState.appendEventRecord((byte)18);
						}

						smsg+="Passenger Airbag Is Off ";
					}
				if (smsg!="") 
				{
					s5=smsg;
					if (mainScreen) c5=Color.rgb(255,136,136);
				}
				else if (mainScreen) c5=Color.GREEN;
			}
			}
			else if (cktimer==0||System.currentTimeMillis()-cktimer<=10000)
			{
				// the status lines show "Checking..." for 10 seconds after ignition on
				if (cktimer==0)
				{
					cktimer=System.currentTimeMillis();
					if ((alarmBits&1)!=0) alarmBits|=3;
				}
				if (mainScreen)
				{
					s1="Checking...";
					s2="Checking...";
					s3="Checking...";
					s4="Checking...";
					s5="Checking...";
					autoOnFlag=false;
				}
			}
			else
			{
				statusChecked=true;
				s1="Normal";
				c1=Color.GREEN;
				s2="Normal";
				c2=Color.GREEN;
				s3="Normal";
				c3=Color.GREEN;
				s4="Normal";
				c4=Color.GREEN;
				s5="Normal";
				c5=Color.GREEN;
			}
		}
		else
		{
			cktimer=0;
			statusChecked=false;
		}
		if (mainScreen)
		{
			if ((screen=appState.carModelState)!=null)
			{
				screen.ecuText1.setText(s1);
				screen.ecuText1.setTextColor(c1);
				screen.ecuText2.setText(s2);
				screen.ecuText2.setTextColor(c2);
				screen.ecuText3.setText(s3);
				screen.ecuText3.setTextColor(c3);
				screen.ecuText4.setText(s4);
				screen.ecuText4.setTextColor(c4);
				screen.ecuText5.setText(s5);
				screen.ecuText5.setTextColor(c5);
			}
		}
	}

	public int readCurrentMode()
	{
		if ((activeMode=LicenseUtil.getStatusFlag())!=0) bindLongClicks();
		return activeMode;
	}

	/**
	 * Runs once the licence check has passed: takes the checked level into activeMode.
	 */
	public void init()
	{
		readCurrentMode();
	}

	/**
	 * Makes a hand-entered odometer (metres) the base of the GPS odometer, kept as
	 * lastTickTime in the lGPSOdo scale of odometer * 100.
	 */
	public void refreshOdometer()
	{
		lastTickTime = odometer * 100L;
	}

void showRefuelDialog()
	{
	if (mode==3&&appState.carModel==0) return;
	AlertDialog.Builder alert = new AlertDialog.Builder(appState.activity);

	alert.setTitle(R.string.ref);
	alert.setMessage(R.string.refq);

	LinearLayout editLayout = new LinearLayout(appState.activity);
	editLayout.setOrientation(LinearLayout.VERTICAL);

	final EditText litinput=new EditText(appState.activity);
	litinput.setText(""+(appState.prefs.getInt("refLit",0)/100000));
	litinput.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
	editLayout.addView(litinput);
	
	TextView titleText = new TextView(appState.activity);
	
		titleText.setText( R.string.odo );
	
	final EditText odoinput=new EditText(appState.activity);
	odoinput.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
	odoinput.setText(""+(odometer/1000));
	if (mode==0||!appState.canEnabled)
	{
	editLayout.addView(titleText);
	editLayout.addView(odoinput);
	}

	alert.setView(editLayout);

	alert.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int whichButton) 
			{
				if (mode==0||!appState.canEnabled) 
				{
					try {
						odometer=(int)(Double.parseDouble(odoinput.getText().toString())*1000);
					} catch (NumberFormatException e) {
						log("odo input:"+e.toString());
					}
					log("odo:"+odometer);
					prefsEditor.putLong("lGPSOdo",odometer*100L); 
					lastRefuelMillis=0;
				}
				if (litinput.getText()!=null) 
				{
					String s=litinput.getText().toString();
					if (s!=null&&s!=""&&!s.equals(""))
					{
						appState.prefsEditor.putLong("lastrefDate",appState.prefs.getLong("refDate",0)); 
						appState.prefsEditor.putInt("lastrefLit",appState.prefs.getInt("refLit",0)); 
						appState.prefsEditor.putInt("lastrefOdo",appState.prefs.getInt("refOdo",0)); 

					if (appState.prefs.getLong("refDate",0)!=0)
					{
						AlertDialog.Builder a = new AlertDialog.Builder(appState.activity);
						int slit=appState.prefs.getInt("refLit",0)*10;
						int sod=odometer-appState.prefs.getInt("refOdo",0);
						if (sod>0)
						{
						float fuelconsumtion=slit/sod/10.f;
						a.setTitle(R.string.avef);
						a.setMessage(fuelconsumtion+" Lit/100Km");
						a.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int which) {
						  }
						});
						a.show();
						}
					}
					
					if (appState.autoSync) appState.syncTimeIfNeeded();
					appState.prefsEditor.putLong("refDate",System.currentTimeMillis()-appState.timeOffset);
					appState.prefsEditor.putInt("refLit",(int)(Float.parseFloat( litinput.getText().toString())*100000)); 
					appState.prefsEditor.putInt("refOdo",odometer); 
					}
				}
				appState.prefsEditor.apply();
		}
	});

	alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int whichButton) 
	{
	}
	});
	alert.show();
	}

	/**
	 * Unescapes and checks frames from the ring. 126 starts a frame, 125 escapes the next byte
	 * (stored +125) and 127 ends it. The byte before 127 must equal the low 8 bits of the sum of
	 * the bytes before it, after the start byte. Returns gearCode as left by this pass's handlers.
	 */
	public int readKey()
   	{
	   try
	   {
       if (!started&&dle>6) dle=2;
       if (dle>0)
       {
       dle--;
       if (dle==0)
		{
		openCan();
		dle=60;
		}
		else if (dle==1)
		{
		closeCan();
		}
      }
	
	   	gearCode=0;
	   	int count=0;
		while (ql!=qindex) 
		{
			// too many bytes in one pass: drop the stream and reconnect
			if (++count==4000)
			{
			dlp=0;
			checksum=0;
			dle2=false;
			ql=0;
			qindex=0;
			closeCan();
			dle=6;
			break;
			}
		
			if (dlp==1024) 
			{
				dlp=0;
				checksum=0;
				dle2=false;
			}
			if (dle2) 
			{
				dle2=false; 
				buffer[dlp++]=(byte)(cbuf2[ql]+125);
				checksum+=(cbuf2[ql]+125)&255;
			}
			else if ((cbuf2[ql]==126))
			{
				dlp=0;
				checksum=0;
				dle2=false;
				buffer[dlp++]=cbuf2[ql];
			}
			else if ((cbuf2[ql]==125))
			{
				dle2=true;
			}
			else if (dlp!=0)
			{
				buffer[dlp++]=cbuf2[ql];
				if ((cbuf2[ql]==127))
				{
				checksum-=buffer[dlp-2]&255;
				checksum&=255;
				if (checksum==(buffer[dlp-2]&255))
				{
					switch ((buffer[2]))
					{
			 		case 0x23: checkBuhBtn(); break;
			 		case 0x30: storeCanbusFrame(); break;
					case 0x24: parseCAN();break;
			 		}
				}
				dlp=0;
				checksum=0;
				dle2=false;
				}
				else checksum+=cbuf2[ql]&255;
			}

			ql++;
		    if (ql==4096) {ql=0;if (qindex==4096) qindex=0;}
		}
		
       if ((gearCode)==172) 
		{
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			  startMain.addCategory(Intent.CATEGORY_HOME);
			  activity.startActivity(startMain);
		}
		}
		catch (Exception ex)
		{
			dlp=0;
			checksum=0;
			dle2=false;
			ql=0;
			qindex=0;
			gearCode=0;
			closeCan();
			dle=6;
		}
	   
	   return gearCode;
	}

/**
 * Holds CAN-derived vehicle state and the dashboard views it feeds. initViews must run before
 * bindLongClicks, which uses speedText and activity. parseCAN, parseDataFrame and checkBuhBtn read
 * buffer, which must already be set.
 */

    RegistManager.CanDataListener callback;
    int timebase = 0;
    long hint_mdf_delay_ms = 0;
    int gearCode = 0;
    public int status = 0;
    public int[] rowValues = new int[50];
    boolean initialized = false;
    boolean updated = false;
    int[] lastValues = new int[4];
    String lastText = "-";
    int limit = 60;
    LocationManager gpsManager;
    LocationListener gpsListener;

    public String getGearPos(int k) {
        switch (k) {
            case 4:
                return "1";
            case 8:
                return "2";
            case 12:
                return "3";
            case 16:
                return "4";
            case 20:
                return "5";
            case 24:
                return "6";
            case 36:
                return "P";
            case 44:
                return "N";
            case 48:
                return "D";
            case 52:
                return "S";
            default:
                return "R";
        }
    }

    public void parseDataFrame() {
        if ((this.buffer[2] & 255) == 6) {
            if (this.gearCode == 16 || this.gearCode == 17) {
                this.gearCode = 15;
            } else {
                this.gearCode = 17;
            }
        } else if ((this.buffer[2] & 255) == 96) {
            this.gearCode = 13;
        } else if ((this.buffer[2] & 255) == 19) {
            this.gearCode = 93;
        } else if ((this.buffer[2] & 255) == 20) {
            this.gearCode = 92;
        } else if ((this.buffer[2] & 255) == 13) {
            this.gearCode = 20;
        } else if ((this.buffer[2] & 255) == 14) {
            this.gearCode = 19;
        } else {
            this.gearCode = 0;
        }
    }

    public int getStatusByte() {
        return this.frameData[30][4] & 255;
    }

    public void checkBuhBtn() {
        // 101 toggles mute
        if ((this.buffer[3] & 255) == 2) {
            this.gearCode = 0;
            this.audioManager.adjustVolume(101, 5);
        } else if ((this.buffer[3] & 255) != 3) {
            if ((this.buffer[3] & 255) == 48) {
                this.gearCode = 93;
            } else if ((this.buffer[3] & 255) == 49) {
                this.gearCode = 13;
            } else if ((this.buffer[3] & 255) == 51 || (this.buffer[3] & 255) == 179) {
                this.gearCode = 92;
            } else if ((this.buffer[3] & 255) == 130) {
                this.gearCode = 0;
                this.audioManager.adjustVolume(101, 5);
            } else if ((this.buffer[3] & 255) == 131) {
                this.gearCode = 172;
            } else if ((this.buffer[3] & 255) == 176) {
                this.gearCode = 93;
            } else if ((this.buffer[3] & 255) == 177) {
                this.gearCode = 13;
            } else if ((this.buffer[3] & 255) == 6 || (this.buffer[3] & 255) == 134) {
                this.gearCode = 23;
                this.audioManager.adjustVolume(1, 5);
            } else if ((this.buffer[3] & 255) == 7 || (this.buffer[3] & 255) == 135) {
                this.gearCode = 24;
                this.audioManager.adjustVolume(-1, 5);
            } else if ((this.buffer[3] & 255) == 8 || (this.buffer[3] & 255) == 136) {
                this.gearCode = 20;
            } else if ((this.buffer[3] & 255) == 9 || (this.buffer[3] & 255) == 137) {
                this.gearCode = 19;
            } else {
                this.gearCode = 0;
            }
        } else {
            this.gearCode = 172;
        }
    }

    /**
     * Needs buffer to be at least 17 bytes long, because index 16 is read. Byte 3 is read here
     * as bit flags, while checkBuhBtn reads the same byte as a whole button code.
     */
    public void parseCAN() {
        byte buh = this.buffer[3];
        byte drs = this.buffer[6];
        byte pedal = this.buffer[7];
        byte alarm = this.buffer[16];
        boolean ignd = (buh & 1) != 0;
        boolean br_pedal = (buh & 2) != 0;
        boolean acc_pedal = (buh & 4) != 0;
        boolean br_light = (buh & 8) != 0;
        boolean srs_detected = (buh & 16) != 0;
        boolean mil = (buh & 32) != 0;
        boolean starter = (buh & 64) != 0;

        int shift = this.buffer[4] & 255;
        int shift_paddle = ((shift << 8) & 65280) | (this.buffer[5] & 255);

        StringBuffer key_code = new StringBuffer();
        for (int indx = 8; indx < 16 && this.buffer[indx] != 0; indx++) {
            key_code.append((char) this.buffer[indx]);
        }

        String packet_key_code = key_code.toString();
        boolean cruise_l_pressed = (drs & 1) != 0;
        boolean cruise_r_pressed = (drs & 2) != 0;
        boolean speed_up_pressed = (drs & 4) != 0;
        boolean speed_dw_pressed = (drs & 8) != 0;
        boolean lane_assist_pressed = (drs & 16) != 0;
        boolean adost_pressed = (drs & 32) != 0;

        this.serialLink.flagC = ignd;
        this.serialLink.flagD = br_pedal;
        this.serialLink.flagE = acc_pedal;
        this.serialLink.flagF = br_light;
        this.serialLink.flagG = srs_detected;
        this.serialLink.flagH = mil;
        this.serialLink.flagI = starter;
        this.serialLink.channel = shift_paddle;
        this.serialLink.flagJ = cruise_l_pressed;
        this.serialLink.flagK = cruise_r_pressed;
        this.serialLink.flagL = speed_up_pressed;
        this.serialLink.flagM = speed_dw_pressed;
        this.serialLink.flagN = lane_assist_pressed;
        this.serialLink.flagO = adost_pressed;
        this.serialLink.flagP = ((drs & 64) != 0);
        this.serialLink.pendingQ = pedal & 255;
        this.serialLink.readed = packet_key_code;
        this.serialLink.pendingR = alarm & 255;
    }

    public boolean attachHeadUnit() {

        try {
            this.callback = bArr -> {
                try {
                    if (bArr.length != 14) {
                        CanbusPanel.this.frameData[1][0] = 14;
                        return;
                    }
                    // bytes 0-1 select the row, bytes 2-11 are stored in it
                    int code = LicenseUtil.codeToLevel(((bArr[0] & 0xFF) << 8) + (bArr[1] & 0xFF));
                    if (code == 0) {
                        CanbusPanel.this.frameData[1][2] = bArr[0];
                        CanbusPanel.this.frameData[1][3] = bArr[1];
                    }
                    int i = 2;
                    while (i < 12) {
                        CanbusPanel.this.frameData[code][i - 2] = bArr[i];
                        i++;
                    }
                } catch (Exception e) {
                    CanbusPanel.this.log("ch:" + e.toString());
                }
            };
            // Every call to attachHeadUnit() registers one more listener. Nothing here removes the earlier
            // ones.
            RegistManager.getInstance().addCanInfoChangedListener(this.callback);

            this.canProxy = new CanProxy();
            return this.canProxy.requestCanInit(0);
        } catch (Exception e) {
            CanbusPanel.this.log("runerr:" + e.toString());
            return false;
        }
    }

    public void initViews(Activity mainActivity2, SharedPreferences settings2, SharedPreferences.Editor editor2, SerialStatusReader usapp, AppState appState2) {
        try {
            CanbusPanel.this.appState = appState2;
            CanbusPanel.this.activity = mainActivity2;
            CanbusPanel.this.connection = usapp;
            CanbusPanel.this.btnMain = (ImageButton) CanbusPanel.this.activity.findViewById(R.id.button2);
            CanbusPanel.this.uiHandler = new Handler();
            CanbusPanel.this.soundHandler = new Handler();
            CanbusPanel.this.audioManager = (AudioManager) CanbusPanel.this.activity.getSystemService("audio");
            // Clears values the listener may already have written into frameData if
            // attachHeadUnit() was called before this.
            int i = 0;
            while (true) {
                if (i >= 50) {
                    break;
                }
                for (int j = 0; j < 10; j++) {
                    CanbusPanel.this.frameData[i][j] = 0;
                }
                i++;
            }
            CanbusPanel.this.prefs = settings2;
            CanbusPanel.this.prefsEditor = editor2;
            CanbusPanel.this.alarmImage = (ImageView) CanbusPanel.this.activity.findViewById(R.id.iv_menu1_alarm);
            CanbusPanel.this.speedText = (TextView) CanbusPanel.this.activity.findViewById(R.id.tv_menu1_speed);
            CanbusPanel.this.averageLabel = (TextView) CanbusPanel.this.activity.findViewById(R.id.tv_menu1_gpsspeed);
            CanbusPanel.this.hintText = (TextView) CanbusPanel.this.activity.findViewById(R.id.tv_menu1_lever);
            CanbusPanel.this.infoText = (TextView) CanbusPanel.this.activity.findViewById(R.id.tv_menu1_sw);
            CanbusPanel.this.cvtText = (TextView) CanbusPanel.this.activity.findViewById(R.id.tv_menu1_cvt);
            CanbusPanel.this.engineSpeedText = (TextView) CanbusPanel.this.activity.findViewById(R.id.tv_menu1_engspeed);
            CanbusPanel.this.coolantTempView = (TextView) CanbusPanel.this.activity.findViewById(R.id.tv_menu1_engtemp);
            CanbusPanel.this.consumptionLabel = (TextView) CanbusPanel.this.activity.findViewById(R.id.tv_menu1_fuelcons);
            CanbusPanel.this.contentFrame = (FrameLayout) CanbusPanel.this.activity.findViewById(R.id.cardoors);
            CanbusPanel.this.doorFrontRight = (ImageView) CanbusPanel.this.activity.findViewById(R.id.iv_main_bcm_top_door_fr);
            CanbusPanel.this.doorFrontLeft = (ImageView) CanbusPanel.this.activity.findViewById(R.id.iv_main_bcm_top_door_fl);
            CanbusPanel.this.doorRearRight = (ImageView) CanbusPanel.this.activity.findViewById(R.id.iv_main_bcm_top_door_rr);
            CanbusPanel.this.doorRearLeft = (ImageView) CanbusPanel.this.activity.findViewById(R.id.iv_main_bcm_top_door_rl);
            CanbusPanel.this.iconCenter = (ImageView) CanbusPanel.this.activity.findViewById(R.id.iv_main_bcm_top_door_trunk);
            LocationManager locationManager = (LocationManager) CanbusPanel.this.activity.getSystemService("location");
            LocationListener locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    CanbusPanel canbusPanel = CanbusPanel.this;
                    canbusPanel.gpsCount++;
                    canbusPanel.accumulator = ((double) location.getSpeed()) * 3.6d;
                    CanbusPanel.this.flashEngineRpm = location.getAccuracy();
                    CanbusPanel canbusPanel2 = CanbusPanel.this;
                    if (!(canbusPanel2.flashEngineRpm < 15.0f && canbusPanel2.flashEngineRpm > 0.0f)) {
                        CanbusPanel.this.gpsActive = false;
                        return;
                    }
                    canbusPanel2.gpsActive = true;
                    canbusPanel2.longitude = location.getLongitude();
                    CanbusPanel.this.latitude = location.getLatitude();
                    CanbusPanel canbusPanel3 = CanbusPanel.this;
                    if (canbusPanel3.active3) {
                        AppState state = canbusPanel3.appState;
                        if (!state.logFlag) {
                            state.appendGpsRecord((byte) 2, canbusPanel3.longitude, canbusPanel3.latitude);
                            CanbusPanel.this.appState.logFlag = true;
                        }
                    }
                }

                @Override
                public void onStatusChanged(String str, int arg, Bundle bundle) {
                }

                @Override
                public void onProviderEnabled(String str) {
                }

                @Override
                public void onProviderDisabled(String str) {
                }
            };
            if (Build.VERSION.SDK_INT >= 21 && ContextCompat.checkSelfPermission(CanbusPanel.this.activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != 0 && ContextCompat.checkSelfPermission(CanbusPanel.this.activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != 0) {
                ActivityCompat.requestPermissions(mainActivity2, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
            if (CanbusPanel.this.gpsManager != null && CanbusPanel.this.gpsListener != null) {
                CanbusPanel.this.gpsManager.removeUpdates(CanbusPanel.this.gpsListener);
            }
            CanbusPanel.this.gpsManager = locationManager;
            CanbusPanel.this.gpsListener = locationListener;
            locationManager.requestLocationUpdates("gps", 1000, 0.0f, locationListener);
        } catch (Exception e) {
            CanbusPanel.this.log("cherr:" + e.toString());
            CanbusPanel.this.showToast(CanbusPanel.this.activity.getResources().getString(R.string.notsup) + " GPS");
        }
    }

    public void bindLongClicks() {
        // The listeners are attached only when activeMode is above 1. Calling this again replaces
        // them on the same three views. Returning true marks each long press as handled.
        if (CanbusPanel.this.activeMode > 1) {
            CanbusPanel.this.speedText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    CanbusPanel.this.showRefuelDialog();
                    return true;
                }
            });
            CanbusPanel.this.activity.findViewById(R.id.tv_menu1_speed2).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    CanbusPanel.this.showRefuelDialog();
                    return true;
                }
            });
            CanbusPanel.this.activity.findViewById(R.id.speedometer).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    CanbusPanel.this.showRefuelDialog();
                    return true;
                }
            });
        }
    }

    /**
     * The new trip counts from odometer. GPS values, gearCode and frameData are left unchanged.
     */
    public void resetTrip() {
        CanbusPanel.this.rawValue = CanbusPanel.this.odometer;
        CanbusPanel.this.averageSpeedCount = 0;
        CanbusPanel.this.averageSpeed = 0;
        CanbusPanel.this.averageAccel = 0.0d;
        CanbusPanel.this.averageAccelCount = 0;
        CanbusPanel.this.maxSpeed2 = 0;
        CanbusPanel.this.fuelValue = 0.0d;
        CanbusPanel.this.boostValue = 0;
        CanbusPanel.this.errorCounter = 0;
    }

    public int counter, eventCount = 0, rawValue = 0;
    public int appState2, serviceCount;

    // Parse and display raw OBD-II diagnostic trouble codes received from the vehicle
    void parseFaultCodes(int start) {
        String text = "";
        for (int pos = start; pos < hexData.length(); pos += 18) {
            // Extract the 4-bit fault code type nibble (P/C/B/U) and its number
            int nibble = Integer.decode("0x" + hexData.substring(pos, pos + 1));
            String prefix = "";
            switch (nibble & 12) {
                case 0: prefix += "P"; break;
                case 4: prefix += "C"; break;
                case 8: prefix += "B"; break;
                default: prefix += "U";
            }
            String dtcCode = prefix + (nibble & 3);
            dtcCode += hexData.substring(pos + 1, pos + 2);
            dtcCode += hexData.substring(pos + 3, pos + 5);
            text += dtcCode + " (0x" + hexData.substring(pos + 6, pos + 8);
            text += hexData.substring(pos + 9, pos + 11);
            text += hexData.substring(pos + 12, pos + 14);
            text += hexData.substring(pos + 15, pos + 17);
            text += ")\n";
            // Map the 5-character DTC to a human-readable description from string resources
            switch (dtcCode) {
                case "P0000": text += activity.getResources().getString(R.string.P0000); break;
                case "P0100": case "P0101": case "P0102": case "P0103": case "P0104":
                    text += activity.getResources().getString(R.string.P0100); break;
                case "P0110": case "P0111": case "P0112": case "P0113": case "P0114":
                    text += activity.getResources().getString(R.string.P0110); break;
                case "P0120": case "P0121": case "P0122": case "P0123": case "P0124":
                    text += activity.getResources().getString(R.string.P0122); break;
                case "P0128": text += activity.getResources().getString(R.string.P0128); break;
                case "P0130": case "P0131": case "P0132": case "P0133":
                case "P0134": case "P0135":
                    text += activity.getResources().getString(R.string.P0130); break;
                case "P0141": text += activity.getResources().getString(R.string.P0141); break;
                case "P0171": case "P0172":
                    text += activity.getResources().getString(R.string.P0171); break;
                case "P0174": case "P0175":
                    text += activity.getResources().getString(R.string.P0174); break;
                case "P0299": text += activity.getResources().getString(R.string.P0299); break;
                case "P0300": text += activity.getResources().getString(R.string.P0300); break;
                case "P0301": text += activity.getResources().getString(R.string.P0301); break;
                case "P0302": text += activity.getResources().getString(R.string.P0302); break;
                case "P0303": text += activity.getResources().getString(R.string.P0303); break;
                case "P0304": text += activity.getResources().getString(R.string.P0304); break;
                case "P0305": text += activity.getResources().getString(R.string.P0305); break;
                case "P0306": text += activity.getResources().getString(R.string.P0306); break;
                case "P0307": text += activity.getResources().getString(R.string.P0307); break;
                case "P0308": text += activity.getResources().getString(R.string.P0308); break;
                case "P0401": text += activity.getResources().getString(R.string.P0401); break;
                case "P0420": text += activity.getResources().getString(R.string.P0420); break;
                case "P0430": text += activity.getResources().getString(R.string.P0430); break;
                case "P0442": case "P0440": text += activity.getResources().getString(R.string.P0442); break;
                case "P0446": text += activity.getResources().getString(R.string.P0446); break;
                case "P0455": text += activity.getResources().getString(R.string.P0455); break;
                case "P0480": text += activity.getResources().getString(R.string.P0480); break;
                case "P0481": text += activity.getResources().getString(R.string.P0481); break;
                case "P0500": text += activity.getResources().getString(R.string.P0500); break;
                case "P0505": text += activity.getResources().getString(R.string.P0505); break;
                case "P0562": text += activity.getResources().getString(R.string.P0562); break;
                case "P0571": text += activity.getResources().getString(R.string.P0571); break;
                case "P0600": text += activity.getResources().getString(R.string.P0600); break;
                case "P0700": text += activity.getResources().getString(R.string.P0700); break;
                case "P0720": text += activity.getResources().getString(R.string.P0720); break;
                case "P0800": text += activity.getResources().getString(R.string.P0800); break;
                case "P1000": text += activity.getResources().getString(R.string.P1000); break;
                case "U0073": text += activity.getResources().getString(R.string.U0073); break;
                default:
                    if (dtcCode.charAt(0) == 'U') text += activity.getResources().getString(R.string.unknownU);
                    else if (dtcCode.charAt(0) == 'P') text += activity.getResources().getString(R.string.unknownP);
                    else if (dtcCode.charAt(0) == 'B') text += activity.getResources().getString(R.string.unknownB);
                    else if (dtcCode.charAt(0) == 'C') text += activity.getResources().getString(R.string.unknownC);
            }
            text += "\n\n";
        }
        if (appState.carModelState != null) {
            appState.carModelState.obdText.setText(text);
        }
    }

    // Load all maintenance service records from SharedPreferences
    public void loadServices() {
        for (int index = 0; index < serviceCount; index++) {
            serviceNames[index] = prefs.getString("sServiceName" + index, "");
            serviceDays[index] = prefs.getInt("iServiceDays" + index, 0);
            serviceKm[index] = prefs.getInt("iServiceKm" + index, 0);
        }
    }

    // Restore saved trip statistics and read the odometer from the received frame data
    public void restoreState(int value0, boolean value1) {
        appState2 = prefs.getInt("iAppState", 0);
        if (value1) {
            if (mode != 0) {
                // Odometer is stored little-endian in bytes 1..4 of frame 41
                odometer = frameData[41][1] & 0xff;
                odometer = odometer | ((frameData[41][2] & 0xff) << 8);
                odometer = odometer | ((frameData[41][3] & 0xff) << 16);
                odometer = odometer | ((frameData[41][4] & 0xff) << 24);
            }
        } else odometer = 0;
        log("odo: " + odometer + " sup: " + value1);
        if (appState2 != 3) {
            appState2 = 3;
            prefsEditor.putInt("iAppState", 3);
            resetTrip();
            log("very first init");
        } else {
            rawValue = prefs.getInt("iStartodo", 0);
            serviceCount = prefs.getInt("iTotalServices", 0);
            averageSpeed = prefs.getInt("aveSpeed", 0);
            averageSpeedCount = prefs.getInt("aveSpeedCounter", 0);
            averageAccel = prefs.getFloat("aveAccel", 0);
            averageAccelCount = prefs.getInt("aveAccelCounter", 0);
            maxSpeed2 = prefs.getInt("topSpeed", 0);
            fuelValue = prefs.getFloat("topAccel", 0);
            boostValue = prefs.getInt("slowTime", 0);
            errorCounter = prefs.getInt("normalTime", 0);
            if (appState.autoSync) appState.syncTimeIfNeeded();
            counter = (int) ((System.currentTimeMillis() - appState.timeOffset - prefs.getLong("today", 0)) / (60 * 60 * 24 * 1000));
            loadServices();
        }
    }

    public void log(String message) {
        LicenseUtil.logMessage(message);
    }
};
