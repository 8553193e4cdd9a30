package com.torbebex.wicardcl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import app.source.Source;
import app.settings.CanProxy;
import app.settings.RegistManager;

import java.io.FileInputStream;

public class CanbusPanel {

    public int pageIndex;
    public ImageButton btnMain;
    public TextView infoText;
    public TextView titleText;
    public TextView valueText;
    public TextView unitText;
    public TextView statusText;
    public TextView timeText;
    public TextView dateText;
    public TextView messageText;
    FrameLayout frameLayout;
    ImageView iconView;
    ImageView gaugeView;
    ImageView needleView;
    ImageView backgroundView;
    AppState app;
    ImageView logoView;
    RegistManager registManager;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor prefsEditor;
    public ImageView warningIcon;
    Handler handler;
    MediaPlayer mp;
    Handler soundHandler;
    Activity baseActivity;
    CanbusReader reader;
    public int layoutWidth;
    public int layoutHeight;
    public int marginLeft;
    public GaugeView panelView;
    public int marginTop;
    Thread workerThread;
    public int themeColor;
    FileInputStream fs;
    public int textColor;
    public byte []buffer;
    public int accentColor;
    byte [] rdoData;
    public int brightness;
    AudioManager audioManager;
    public CanProxy canProxy;
    public int selectedService;
    public int serviceCount;
    boolean started = false;
    int stepCount = 0;
    float scaleMax = 2000.0F;
    int errorCount = 0;
    boolean paused = false;
    boolean stopped = false;
    long lastTime = 0L;
    public int speed = 0;
    public int sdcardType = 0; // 1: MediaPlaybackController searches MediaStore under /sdcard/
    public int rpm = 0;
    public int gear = 0;
    public int voltage = 0;
    public int throttle = 0;
    public char gearChar = '\0';
    public boolean reverse = false;
    int readPos = 0;
    int writePos = 0;
    boolean connected = false;
    int keyCode = 0;
    public int keyRepeat = 0;
    int keyCount = 0;
    public int unitMode = 0;
    public int language = 0;
    /**
     * This is 0xFF000000, opaque black.
     */
    public int backgroundColor = -16777216;
    int pageCount = 0;
    public int tripKm = 0;
    public long tripTime = 0L;
    int alarmLatch = 0;
    public int alarmCode = 0;
    public int outsideTemp = -40;
    public int insideTemp = 0;
    public int oilTemp = 0;
    public int coolantTemp = 0;
    public String vinCode = "";
    public int vinLength = 0;
    public String ignitionState = "";
    public boolean engineRunning = false;
    public boolean active3 = false;
    public double fuelConsumption = 0.0;
    /**
     * There are 50 rows of 10 bytes. Column 0 marks the row as updated (9, or 100 for an unmatched
     * id in row 1), and columns 1 to 9 hold the payload.
     */
    public byte[][]frameData=new byte[50][10];
    public String serviceNames[]=new String[50];
    public int serviceKm[]= new int [50];
    public int serviceDays[]= new int [50];
    public int totalKm = 0;
    public int odometer = 0;
    public int rangeKm = 0;
    public int fuelLevel = 0;
    public int tankSize = 0;
    public double avgSpeed = 0.0;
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
    int[] tyrePressure = new int[4];
    int lastKm = 1000000;
    int lastDays = 1000000;
    boolean serviceDue = false;
    public boolean debugMode = false;
    boolean nightMode = false;
    String tyreTextFL = "-";
    String tyreTextFR = "-";
    String tyreTextRL = "-";
    String tyreTextRR = "-";
    String tyreTextSpare = "-";
    /**
     * This is 0xFF00FF00, opaque green.
     */
    int tyreColorFL = -16711936;
    int tyreColorFR = -16711936;
    int tyreColorRL = -16711936;
    int tyreColorRR = -16711936;
    int tyreColorSpare = -16711936;
    int prevVolume = 0;
    int volumeStep = 0;
    boolean volumeChanged = false;
    int frmDelay = 60;

    // Receives raw canbus frames, source changes, key events and radio updates
    public BroadcastReceiver canbusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // A null action throws inside the try and is only logged.
                if (action.equals("com.stt.canbus.readdata")) {
                    buffer = intent.getByteArrayExtra("Canbusdata");
                    int len = intent.getIntExtra("CanbusLen", 0);
                    // A null buffer or a zero length drops the frame. Later reads are bounded only
                    // by the array size, and index errors in parseCanbusFrame land in its empty
                    // catch, which can leave a row half written.
                    if (buffer != null && len > 0) {
                        int frameType = buffer[0] & 0xff;
                        // Type 193 goes to parseDataFrame and 230 to parseCanbusFrame. All other
                        // types are dropped.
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
                        int source = intent.getIntExtra("source", Source.SOURCE_NONE.ordinal());
                        if (source == Source.SOURCE_RADIO.ordinal()) {
                            app.radio.source = 0;
                        } else if (source == Source.SOURCE_AUX.ordinal()) {
                            app.radio.source = 11;
                        } else if (source == Source.SOURCE_DIAL.ordinal()) {
                            app.radio.source = 3;
                        } else {
                            // Sources other than radio, aux and dial all map to 4099.
                            app.radio.source = 4099;
                        }
                    }
                    String function = intent.getStringExtra("action_fuction");
                    // The source update above has already run, so only the key mapping is skipped
                    // when this extra is absent.
                    if (function == null) {
                        return;
                    }
                    if (!function.equals("onSourceAction") && !function.equals("onUserAction")
                            && function.equals("onKey")) {
                        // map head unit key ids to panel key codes
                        int id = intent.getIntExtra("id", 0);
                        if (id == 6) {
                            // Key id 6 turns keyCode 16 or 17 into 15, and anything else into 17.
                            keyCode = keyCode == 16 || keyCode == 17 ? 15 : 17;
                        } else if (id == 20) {
                            keyCode = 92;
                        } else if (id == 13) {
                            keyCode = 20;
                        } else if (id == 14) {
                            keyCode = 19;
                        } else if (id == 42) {
                            keyCode = 19;
                        } else if (id == 43) {
                            keyCode = 20;
                        }
                    }
                } else if (action.equals("com.stt.radio.action")) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        int msgType = extras.getInt("msgtype", 0);
                        if (msgType == 1) {
                            int data = extras.getInt("data");
                            // The low 16 bits carry the frequency and bits 16 to 23 carry the
                            // band. Values outside 522 to 1620 are divided by 10 with integer
                            // division, so 8750 becomes 875.
                            int frequency = 0xffff & data;
                            app.radio.frequency = frequency;
                            app.radio.band = data >> 16 & 0xff;
                            if (frequency < 522 || frequency > 1620) {
                                app.radio.frequency /= 10;
                            }
                        } else if (msgType == 2) {
                            String name = extras.getString("rsd_name");
                            if (name != null) {
                                app.radio.stationName = name;
                            }
                        } else if (msgType == 8) {
                            String message = extras.getString("rsd_msg");
                            if (message != null) {
                                app.radio.radioText = message;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log("brd:" + e.toString());
            }
        }
    };
    int speedRaw = 0;
    int speedRawPrev = 0;
    int calibratedMid = 0;
    int maxSample = 0;
    /**
     * It starts high so the first valid sample becomes the minimum.
     */
    int minSample = 100000;
    int sampleCount = 0;

    /**
     * A low nibble of 2 selects side-button mode. In that mode, bits 0xf00 pick the one button
     * that shows alarm state as text colour, and the others use backgrounds. The btnMain highlight
     * is applied only once, until highlight is cleared elsewhere.
     */
    private void updateButtonColors(int code) {
        if ((code & 0xf)==2) {
            if (!highlight)
            {
                highlight=true;
                btnMain.setColorFilter(Color.RED);
            }
            // Side buttons are skipped while carModelState is null, but btnMain is still
            // highlighted.
            if (app.carModelState!=null) {
                // alarmLatch bits: mask 0x155540 drives alarms, 0x4 drives bcm, 0x1 drives ecu and
                // 0x10 drives services.
                if ((alarmLatch & 0x155540) != 0) {
                    if ((code & 0xf00)==0x100)
                        app.carModelState.alarmsButton.setTextColor(Color.RED);
                    else
                        app.carModelState.alarmsButton.setBackgroundResource(R.drawable.btn_side_red);
                } else {
                    if ((code & 0xf00)==0x100)
                        app.carModelState.alarmsButton.setTextColor(0xffaaaaaa);
                    else
                        app.carModelState.alarmsButton.setBackgroundResource(app.sideButtonBackground);
                }
                if ((alarmLatch & 0x00000004) != 0) {
                    if ((code & 0xf00)==0x200)
                        app.carModelState.bcmButton.setTextColor(Color.RED);
                    else
                        app.carModelState.bcmButton.setBackgroundResource(R.drawable.btn_side_red);
                } else {
                    if ((code & 0xf00)==0x200)
                        app.carModelState.bcmButton.setTextColor(0xffaaaaaa);
                    else
                        app.carModelState.bcmButton.setBackgroundResource(app.sideButtonBackground);
                }
                if ((alarmLatch & 0x00000001) != 0) {
                    if ((code & 0xf00)==0x300)
                        app.carModelState.ecuButton.setTextColor(Color.RED);
                    else
                        app.carModelState.ecuButton.setBackgroundResource(R.drawable.btn_side_red);
                } else {
                    if ((code & 0xf00)==0x300)
                        app.carModelState.ecuButton.setTextColor(0xffaaaaaa);
                    else
                        app.carModelState.ecuButton.setBackgroundResource(app.sideButtonBackground);
                }
                if ((alarmLatch & 0x00000010) != 0) {
                    if ((code & 0xf00)==0x400)
                        app.carModelState.servicesButton.setTextColor(Color.RED);
                    else
                        app.carModelState.servicesButton.setBackgroundResource(R.drawable.btn_side_red);
                } else {
                    if ((code & 0xf00)==0x400)
                        app.carModelState.servicesButton.setTextColor(0xffaaaaaa);
                    else
                        app.carModelState.servicesButton.setBackgroundResource(app.sideButtonBackground);
                }
            }
        }
        else
            if (!highlight){
                highlight=true;
                btnMain.setBackgroundResource(R.drawable.btn_side_red);
            }
    }

    private void parseCanbusFrame() {
        try {
            int frameCode = buffer[4] & 0xff;
            if (frameCode== 0x71) {
                frameData[41][0] = 9;
                frameData[41][1] = buffer[10];
                frameData[41][2] = buffer[11];
                frameData[41][3] = buffer[12];
                frameData[41][4] = buffer[13];
                return;
            }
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
                // A byte is signed, so 255 only matches after masking with 0xff, while 94 compares
                // directly. 94 turns ignition ON, and 255 while ON turns it OFF and clears
                // active3.
                if (frameData[35][1] == 94 && ignitionState.equals("ON") == false) {
                    ignitionState = "ON";
                } else if ((frameData[35][1] & 0xff) == 255 && ignitionState.equals("ON")) {
                    ignitionState= "OFF";
                    active3=false;
                }

            } else if (frameCode== 67) {
                // Each byte is zeroed when the matching row 35 byte is 94, 255 or 0, or when the
                // incoming byte is 4 or 0. Row 35 comes from the last frame 66, so a 67 frame is
                // filtered against the most recent 66.
                if (ignitionState.equals("ON")) {
                    frameData[36][0]=9;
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
                // The cast keeps only the low 8 bits. Input 10 stores 100, and input 200 gives
                // 480, stored as 0xE0 (-32 signed), so readers must mask with 0xff.
                int rds=(buffer[11] & 0xff)*2+80;
                frameData[15][1]=(byte)rds;
                return;
            } else if (frameCode== 40) {
                frameData[40][0]=9;
                frameData[40][6] = buffer[6];
                // The speed is a little-endian 16-bit value. Bytes 0x10 and 0x27 give 0x2710,
                // which is 10000.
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
                frameData[5][0] = 9;
                // Only single bits of the stored bytes change, and the others keep earlier values.
                // A set bit 7 in buffer[8] clears 0x02, so the mapping is inverted.
                if ((buffer[8] & 0x80) == 128)
                    frameData[5][5] = (byte) (frameData[5][5] & 0xFD);
                else
                    frameData[5][5] = (byte) (frameData[5][5] | 0x02);
                if ((buffer[6] & 0x10) != 0)
                    frameData[5][5] = (byte) (frameData[5][5] | 0x10);
                else
                    frameData[5][5] = (byte) (frameData[5][5] & 0xEF);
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
                frameData[5][0]=9;
                frameData[5][2] =  31;
                // The field is rebuilt from 31 (five low bits set) on every frame, and each set
                // input bit clears one output bit. 0x80 clears 0x02, 0x40 clears 0x01, 0x20 clears
                // 0x08, 0x10 clears 0x04 and 0x08 clears 0x10. For example, buffer[6] = 0xC0 gives
                // 0x1C.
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
                if ((buffer[7] & 0x20) == 32)
                    frameData[5][5] = (byte) (frameData[5][5] & 0xFB);
                else
                    frameData[5][5] = (byte) (frameData[5][5] | 0x04);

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
                // Bit 0x10 of row 30 byte 1 is only updated when buffer[8] & 0x60 is zero.
                // Otherwise it keeps its previous value.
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

    private void storeCanbusFrame() {
        // The row index comes from LicenseUtil.codeToLevel and must be 0 to 49. This method has no
        // try, so an index outside the 50 rows throws to the caller. Code 0 also stores the two
        // raw id bytes in row 1, marked with 100 instead of 9.
        int code=LicenseUtil.codeToLevel(((buffer[4] & 0xff) << 8) + (buffer[5] & 0xff));
        if (code == 0) {
            frameData[1][0] = 100;
            frameData[1][2] = buffer[4];
            frameData[1][3] = buffer[5];
        }
        frameData[code][0] = 9;
        // buffer[3] gives the payload length, copied from buffer[6] into columns 1 and up. The
        // break after i == 14 caps the copy at 9 bytes so it fits the 10-byte row. For example,
        // buffer[3] = 4 gives ln = 10 and copies buffer[6..9] into columns 1..4.
        int ln = ((buffer[3] & 0xff) + 6);
        for (int i = 6; i < ln; i++) {
            frameData[code][i - 5] = buffer[i];
            if (i==14) break;
        }
        if (code==40){
            // This calls close() and shortens frmDelay from 60 to 6 only when bits 0x3c of column
            // 2 equal 0x28.
            if((frameData[40][2]&0x3c)==0x28) {
                close();
                frmDelay=6;
            }
        }
        else if (code==39){
            // This is little-endian from columns 5 and 6, the same layout as the frame 40 speed.
            speedRaw=(frameData[39][5]&0xff) |(frameData[39][6]&0xff) <<8;
                }
    }

    /**
     * This writes entries 0 to serviceCount - 1 plus the count, and serviceCount must stay at or
     * below 50. Nothing here calls apply or commit, so the caller must persist the editor.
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


};
