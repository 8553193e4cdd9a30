/*
 * Keeps the state of a car head-unit link: the broadcast receiver takes CAN bus byte frames,
 * source and key events, and radio status from intents, and writes them into the public fields.
 * Frames whose first byte is 0xE6 are handed to the static processCanFrame, which reads the same
 * canData field and decodes it into the 50-row frameData table and a few decoded values. Button
 * codes from 0xC1 frames and from onKey events both end up in the shared canCommand field. The
 * 0x43 frame branch depends on stACC, which only 0x42 frames set, so the order in which these
 * frames arrive changes the result. A native library is loaded once when the class is initialized.
 */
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import support.base.app.BaseComponent;
import support.base.app.BaseController;
import carlink.media.app.MediaController;
import carlink.media.app.HostActivity;
import carlink.media.app.RadioTuner;

import java.io.FileInputStream;

public class CarHandler {

    public int settingValue1;
    public ImageView imageView1;
    public ImageView imageView2;
    public ImageView imageView3;
    public ImageView imageView4;
    public TextView textView1;
    public ImageView imageView5;
    public TextView textView2;
    public ImageView imageView6;
    public TextView textView3;
    public ImageView imageView7;
    /**
     * The receiver writes source mode, frequency, band, station name and radio text into
     * carState.mediaInfo, so this must be set before those broadcasts arrive; while it is null
     * each such write throws and the catch at the end of onReceive swallows the exception.
     */
    public HostActivity carState;
    public TextView textView4;
    public Handler uiHandler;
    public BaseController.Callback controllerCallback;
    public TextView textView5;
    public MediaPlayer mediaPlayer;
    public TextView textView6;
    public Handler updateHandler;
    public TextView textView7;
    public TextView textView8;
    public TextView textView9;
    public TextView textView10;
    public TextView textView11;
    public TextView textView12;
    public TextView textView13;
    public TextView textView14;
    public TextView textView15;
    public TextView textView16;
    public TextView textView17;
    public TextView textView18;
    public FrameLayout rootLayout;
    public int settingValue2;
    public AudioManager audioManager;
    public ImageView imageView8;
    public int settingValue3;
    public ImageView imageView9;
    public int settingValue4;
    public Activity activity;
    public ImageView imageView10;
    public int settingValue5;
    public ImageView imageView11;
    public int settingValue6;
    public ImageView imageView12;
    public int settingValue7;
    public SharedPreferences preferences;
    public int settingValue8;
    public SharedPreferences.Editor preferencesEditor;
    public int settingValue9;
    public ImageView imageView13;
    public MediaController mediaController;
    public ImageView imageView14;
    public ImageView imageView15;
    public BaseComponent baseComponent;
    public ImageView imageView16;
    public int settingValue10;
    public ImageView imageView17;
    public int settingValue11;
    public ImageView imageView18;
    public ImageView imageView19;
    public ImageView imageView20;
    public ImageView imageView21;
    public ImageButton imageButton;
    public ImageView imageView22;
    public Button button1;
    public RadioTuner radioTuner;
    public ImageView imageView23;
    public Button button2;
    public Thread readerThread;
    public ImageView imageView24;
    public Button button3;
    public FileInputStream inputStream;
    public ImageView imageView25;
    public Button button4;
    /**
     * Holds the last CAN payload from the receiver so the static decoder can read it through the
     * handler; the decoder reads fixed indices up to 13, and a shorter array throws inside its
     * catch, leaving the rows that were already written changed.
     */
    public byte[] canData;
    public ImageView imageView26;
    public byte[] readBuffer;
    public ImageView imageView27;
    public ImageView imageView28;
    public ImageView imageView29;
    public ImageView imageView30;
    public ImageView imageView31;
    public ImageView imageView32;
    public ImageView imageView33;

    public boolean animating = false;
    public int animationStep = 0;
    public int displayMode = 0;
    public boolean dirty = false;
    public boolean active = false;
    public long lastUpdateTime = 0;

    public int loopCounter = 0;
    public int loopIndex = 0;
    public int stepCounter = 0;
    public int retryCounter = 0;
    public int counter = 0;
    public char keyChar = 0;
    public boolean pendingFlag = false;
    public int checksum = 0;
    public int readingIndex = 0;
    public boolean escaping = false;
    /**
     * Set both by 0xC1 CAN frames and by onKey events; code 0x06 toggles it: from any value other
     * than 0x10 or 0x11 it becomes 0x11, and from 0x11 it becomes 0x0F, so repeated presses go 0,
     * 0x11, 0x0F, 0x11, 0x0F.
     */
    public int canCommand = 0;
    public int headerCount = 0;

    public int accStableCount = 0;
    public int authorized = 0;
    public int onCounter = 0;
    public int statusColor = Color.BLACK;

    public int bufferLength = 0;
    public int openingMileage = 0;
    public long mileageUpdateCounter = 0;
    public int alarmFlags = 0;
    public int stMaxSpeed = 0;
    public int stengineTemperature = -40;
    public int stSpeedCan = 0;
    public int stRpm = 0;
    public int stGearTip = 0;
    public String stShifting = "";
    public int stMileage = 0;
    /**
     * Starts empty, so the 0x43 branch is skipped until a 0x42 frame first reports 94 in its first
     * data byte and sets this to "ON".
     */
    public String stACC = "";
    public boolean stHandBrake = false;
    public boolean engineRunning = false;
    public double stAverageFuelConsumption = 0;

    /**
     * One row of 10 bytes per status slot, chosen by the frame header; the decoder sets byte 0 of
     * a row to 9 whenever it updates that row, and the rows touched are 0x05, 0x0F, 0x14, 0x1E,
     * 0x23, 0x24, 0x28 and 0x29.
     */
    public byte[][] frameData = new byte[50][10];
    /**
     * msgName, msgIds and msgDlc are parallel arrays sized to the same 50 entries as frameData.
     */
    public String[] msgName = new String[50];
    public int[] msgIds = new int[50];
    public int[] msgDlc = new int[50];

    public int aveSpeed = 0;
    public int aveSpeedCounter = 0;
    public int previousSpeed = 0;
    public int rampStartSpeed = 0;
    public int rampCounter = 0;
    public double accelSum = 0;
    public int accelCount = 0;
    public double avgSpeed = 0;
    public int lowSpeedCount = 0;
    public int highSpeedCount = 0;
    public boolean backgroundApplied = false;
    public boolean overlayApplied = false;
    public double stCoordinateLongitude = 0;
    public double stCoordinateLatitude = 0;
    public long checkMessage = 0;
    public boolean dtcRequested = false;
    public int pidIndex = 0;
    public String stDTCS = "";
    public boolean awaitingResponse = false;
    public int responseTimeout = 0;
    public int noDataCount = 0;
    public int magnetsErrorCount = 0;
    public boolean magnetsError = false;
    public boolean blockMagnets = false;
    public int[] obdStatusBytes = new int[4];
    public int timeout = 1000000;
    public boolean needClose = false;
    public boolean canHandlerError = false;
    public boolean isRecognized = false;
    public int expectedFrameSize = 0;
    public int bytesReceived = 0;
    public boolean frameReady = false;
    public int timeoutDuration = 60;

    /**
     * Dispatches on the intent action; a null action makes the first equals call throw, and the
     * outer catch ignores it like every other failure in this method.
     */
    public BroadcastReceiver canReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();

                    // CAN bus data received
                    if (action.equals("com.stt.canbus.readdata")) {
                        // The payload goes into the field rather than a local because
                        // processCanFrame is static and reads it through the handler reference.
                        canData = intent.getByteArrayExtra("Canbusdata");
                        int canLen = intent.getIntExtra("CanbusLen", 0);

                        if (canData != null && canLen > 0) {
                            // The first byte, read unsigned, selects the frame kind: 0xE6 is
                            // decoded into the table, 0xC1 carries a button code, and any other
                            // value is ignored.
                            int frameType = canData[0] & 0xFF;

                            if (frameType == 0xE6) {
                                processCanFrame(CarHandler.this);
                            } else if (frameType == 0xC1) {
                                // The button code is at index 2; each known code maps to a fixed
                                // canCommand value, and an unknown code resets canCommand to 0.
                                int cmd = canData[2] & 0xFF;
                                switch (cmd) {
                                    case 0x0D:
                                        canCommand = 0x14;
                                        break;
                                    case 0x0E:
                                        canCommand = 0x13;
                                        break;
                                    case 0x13:
                                        canCommand = 0x5D;
                                        break;
                                    case 0x14:
                                        canCommand = 0x5C;
                                        break;
                                    case 0x60:
                                        canCommand = 0x0D;
                                        break;
                                    case 0x06:
                                        canCommand = 0x10 == canCommand || 0x11 == canCommand ? 0x0F : 0x11;
                                        break;
                                    default:
                                        canCommand = 0;
                                        break;
                                }
                            }
                        } else {
                            int dummy = frameData.length;
                        }
                    }
                    // Service to client (source/key events)
                    else if (action.equals("com.stt.SERVICE_TO_CLIENT")) {
                        int sourceId;
                        String function;
                        // The source extra is mapped to a media source mode: 1 gives 0, 6 gives
                        // 11, 11 gives 3, and any other value gives 4099; without the extra the
                        // mode is left unchanged.
                        if (intent.hasExtra("source")) {
                            sourceId = intent.getIntExtra("source", 24);
                            if (1 == sourceId) {
                                carState.mediaInfo.sourceMode = 0;
                            } else if (6 == sourceId) {
                                carState.mediaInfo.sourceMode = 11;
                            } else if (11 == sourceId) {
                                carState.mediaInfo.sourceMode = 3;
                            } else {
                                carState.mediaInfo.sourceMode = 4099;
                            }
                        }
                        // The extra key is read with its spelling as it stands; if it is missing
                        // the handler returns, and of the function names only "onKey" changes
                        // state, while "onSourceAction" and "onUserAction" do nothing.
                        function = intent.getStringExtra("action_fuction");
                        if (function == null) {
                            return;
                        }
                        if (!function.equals("onSourceAction")) {
                            if (!function.equals("onUserAction")) {
                                if (function.equals("onKey")) {
                                    int keyCode = intent.getIntExtra("id", 0);
                                    // Uses the same targets as the 0xC1 table, with two key codes
                                    // each for 0x14 and 0x13, but unlike the CAN path an unmatched
                                    // key leaves canCommand as it was.
                                    switch (keyCode) {
                                        case 0xD:
                                        case 0x2B:
                                            canCommand = 0x14;
                                            break;
                                        case 0x6:
                                            canCommand = (0x10 == canCommand || 0x11 == canCommand) ? 0x0F : 0x11;
                                            break;
                                        case 0x14:
                                            canCommand = 0x5C;
                                            break;
                                        case 0xE:
                                        case 0x2A:
                                            canCommand = 0x13;
                                            break;
                                    }
                                }
                            }
                        }
                    }
                    // Radio state broadcast
                    else if (action.equals("com.stt.radio.action")) {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            int msgType = bundle.getInt("msgtype", 0);
                            String text;
                            switch (msgType) {
                                case 0x01:
                                    // The int packs the frequency in its low 16 bits and the band
                                    // in bits 16 to 23; for data 0x00012A30 the frequency is 10800
                                    // and the band 1.
                                    int data = bundle.getInt("data");
                                    carState.mediaInfo.frequency = data & 0xFFFF;
                                    carState.mediaInfo.band = (data >> 16) & 0xFF;
                                    // Normalize frequency
                                    if (carState.mediaInfo.frequency < 522 || 1620 < carState.mediaInfo.frequency) {
                                        carState.mediaInfo.frequency /= 10;
                                    }
                                    break;
                                case 0x02:
                                    text = bundle.getString("rsd_name");
                                    if (text != null) {
                                        carState.mediaInfo.stationName = text;
                                    }
                                    break;
                                case 0x08:
                                    text = bundle.getString("rsd_msg");
                                    if (text != null) {
                                        carState.mediaInfo.radioText = text;
                                    }
                                    break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Every exception, including a missing carState, is dropped here; the toString
                    // call has no effect.
                    ex.toString();
                }
            }
        };

    /**
     * Set by 0x28 frames; pendingBytes and sampleCount hold the running fuel sum and sample count
     * between averages.
     */
    public int eventSeq = 0;
    public int coolantRaw = 0;
    public int fuelLevel = 0;
    public int pendingBytes = 0;
    public int sampleCount = 0;

    static {
        // Runs once when the class is first initialized; if the library cannot be loaded, that
        // first use of the class fails with an error rather than an exception.
        System.loadLibrary("cpplib");
    }

    // Decodes a 0xE6 CAN frame into the status table, keyed by the byte at index 4
    public static void processCanFrame(CarHandler handler) {
        // Any index past the end of canData, or a null canData, throws here and is silently
        // ignored, so a short frame can leave a row partly updated.
        try {
            int header = handler.canData[4] & 0xFF;
            if (header == 0x71) {
                // Copies payload bytes 10 to 13 into slots 1 to 4 of row 0x29.
                handler.frameData[0x29][0] = 9;
                handler.frameData[0x29][1] = handler.canData[10];
                handler.frameData[0x29][2] = handler.canData[11];
                handler.frameData[0x29][3] = handler.canData[12];
                handler.frameData[0x29][4] = handler.canData[13];
            } else if (header == 0x42) {
                // Copies payload bytes 6 to 13 into slots 1 to 8 of row 0x23; slot 1 then drives
                // stACC.
                handler.frameData[0x23][0] = 9;
                handler.frameData[0x23][1] = handler.canData[6];
                handler.frameData[0x23][2] = handler.canData[7];
                handler.frameData[0x23][3] = handler.canData[8];
                handler.frameData[0x23][4] = handler.canData[9];
                handler.frameData[0x23][5] = handler.canData[10];
                handler.frameData[0x23][6] = handler.canData[11];
                handler.frameData[0x23][7] = handler.canData[12];
                handler.frameData[0x23][8] = handler.canData[13];
                // A value of 94 switches ACC on, and 0xFF switches it off while it is on and
                // clears engineRunning; the unsigned mask is needed because 0xFF is stored as the
                // signed byte -1, and any other value keeps the current state.
                if (handler.frameData[0x23][1] == 94 && !handler.stACC.equals("ON")) {
                    handler.stACC = "ON";
                } else if ((handler.frameData[0x23][1] & 0xFF) == 255 && handler.stACC.equals("ON")) {
                    handler.stACC = "OFF";
                    handler.engineRunning = false;
                }
            } else if (header == 0x43) {
                // Row 0x23 + 1 is row 0x24; for slots 1 to 4 it takes payload byte 7 + slot only
                // when the matching slot of row 0x23 is not 94, 0xFF or 0 and the new byte is not
                // 4 or 0, and otherwise it takes 0.
                if (handler.stACC.equals("ON")) {
                    handler.frameData[0x24][0] = 9;
                    // For example, with row 0x23 slot 1 at 5 and payload byte 8 at 7, slot 1
                    // becomes 7; if byte 8 is 4, slot 1 becomes 0.
                    if (handler.frameData[0x23][1] != 94 && (handler.frameData[0x23][1] & 0xFF) != 255 && handler.frameData[0x23][1] != 0
                            && (handler.canData[8] != 4 && handler.canData[8] != 0)) {
                        handler.frameData[0x23 + 1][1] = handler.canData[8];
                    } else {
                        handler.frameData[0x23 + 1][1] = 0;
                    }

                    if (handler.frameData[0x23][2] != 94 && (handler.frameData[0x23][2] & 0xFF) != 255 && handler.frameData[0x23][2] != 0
                            && (handler.canData[9] != 4 && handler.canData[9] != 0)) {
                        handler.frameData[0x23 + 1][2] = handler.canData[9];
                    } else {
                        handler.frameData[0x23 + 1][2] = 0;
                    }

                    if (handler.frameData[0x23][3] != 94 && (handler.frameData[0x23][3] & 0xFF) != 255 && handler.frameData[0x23][3] != 0
                            && (handler.canData[10] != 4 && handler.canData[10] != 0)) {
                        handler.frameData[0x23 + 1][3] = handler.canData[10];
                    } else {
                        handler.frameData[0x23 + 1][3] = 0;
                    }

                    if (handler.frameData[0x23][4] != 94 && (handler.frameData[0x23][4] & 0xFF) != 255 && handler.frameData[0x23][4] != 0
                            && (handler.canData[11] != 4 && handler.canData[11] != 0)) {
                        handler.frameData[0x23 + 1][4] = handler.canData[11];
                    } else {
                        handler.frameData[0x23 + 1][4] = 0;
                    }
                }
            } else if (header == 0x21) {
                handler.frameData[0x0F][0] = 9;
                // Byte 11, read unsigned, is doubled and offset by 80 and then cast to a byte: raw
                // 30 gives 140, stored as -116, and raw 88 gives 256, which wraps to 0.
                int frame = ((handler.canData[11] & 0xFF) * 2) + 80;
                handler.frameData[0x0F][1] = (byte) frame;
            } else if (header == 0x28) {
                handler.frameData[0x28][0] = 9;
                handler.frameData[0x28][6] = handler.canData[6];
                // A little-endian 16-bit value, with byte 7 low and byte 8 high, so 0x34 and 0x12
                // give 0x1234, which is 4660.
                handler.eventSeq = (handler.canData[7] & 0xFF) | ((handler.canData[8] & 0xFF) << 8);
                // The unsigned byte minus 40, so raw 130 gives 90 and raw 0 gives -40.
                handler.coolantRaw = (handler.canData[9] & 0xFF) - 40;
                // Zero samples are skipped; nonzero ones are summed, and every 32 samples
                // fuelLevel becomes the integer mean and both counters reset, so 32 samples of 50
                // give 1600 / 32 = 50.
                if (handler.canData[10] != 0) {
                    handler.pendingBytes += (handler.canData[10] & 0xFF);
                    handler.sampleCount++;
                    if (handler.sampleCount == 32) {
                        handler.fuelLevel = handler.pendingBytes / 32;
                        handler.sampleCount = 0;
                        handler.pendingBytes = 0;
                    } else if (handler.fuelLevel == 0) {
                        handler.fuelLevel = handler.canData[10] & 0xFF;
                    }
                }
            } else if (header == 0x40) {
                handler.frameData[0x05][0] = 9;
                // The logic is inverted here: payload byte 8 bit 7 set clears bit 1 of row 5 slot
                // 5 (253 masks out 2), and a clear bit sets it.
                if ((handler.canData[8] & 128) == 128) {
                    handler.frameData[5][5] &= 253;
                } else {
                    handler.frameData[5][5] |= 2;
                }

                // Payload byte 6 bit 4 is copied directly to bit 4 of the same slot, which the
                // 0x24 branch also writes at bit 2, so both frames share this byte.
                if ((handler.canData[6] & 16) != 0) {
                    handler.frameData[5][5] |= 16;
                } else {
                    handler.frameData[5][5] &= 239;
                }
                // In row 0x14 slot 6, bit 1 mirrors payload byte 6 bit 3 and bit 2 mirrors payload
                // byte 6 bit 5.
                handler.frameData[0x14][0] = 9;

                if ((handler.canData[6] & 8) != 0) {
                    handler.frameData[0x14][6] |= 2;
                } else {
                    handler.frameData[0x14][6] &= 253;
                }

                if ((handler.canData[6] & 32) != 0) {
                    handler.frameData[0x14][6] |= 4;
                } else {
                    handler.frameData[0x14][6] &= 251;
                }
            } else if (header == 0x24) {
                handler.frameData[0x05][0] = 9;
                // Row 5 slot 2 is reset to 31, with bits 0 to 4 set, on every frame, and then each
                // set flag clears one bit, so nothing from earlier frames remains.
                handler.frameData[0x05][2] = 31;

                if ((handler.canData[6] & 128) == 128) {
                    // Bit 7 clears bit 1, bit 6 clears bit 0, bit 5 clears bit 3, bit 4 clears bit
                    // 2 and bit 3 clears bit 4; for payload byte 6 = 0xC0 the result is 31 & 29 &
                    // 30 = 28.
                    handler.frameData[0x05][2] &= 29;
                }

                if ((handler.canData[6] & 64) == 64) {
                    handler.frameData[0x05][2] &= 30;
                }

                if ((handler.canData[6] & 32) == 32) {
                    handler.frameData[0x05][2] &= 23;
                }

                if ((handler.canData[6] & 16) == 16) {
                    handler.frameData[0x05][2] &= 27;
                }

                if ((handler.canData[6] & 8) == 8) {
                    handler.frameData[0x05][2] = (byte) ((handler.frameData[0x05][2]) & 15);
                }

                // Inverted like the 0x40 branch: payload byte 7 bit 5 set clears bit 2 of row 5
                // slot 5, and a clear bit sets it.
                if ((handler.canData[7] & 32) == 32) {
                    handler.frameData[0x05][5] &= 251;
                } else {
                    handler.frameData[0x05][5] |= 4;
                }

                // In row 0x1E, slot 1 bit 2 mirrors payload byte 7 bit 0, slot 1 bit 0 mirrors
                // byte 7 bit 1, and slot 2 bit 6 mirrors byte 8 bit 2.
                handler.frameData[0x1E][0] = 9;

                if ((handler.canData[7] & 1) == 1) {
                    handler.frameData[0x1E][1] |= 4;
                } else {
                    handler.frameData[0x1E][1] &= 251;
                }

                if ((handler.canData[7] & 2) == 2) {
                    handler.frameData[0x1E][1] |= 1;
                } else {
                    handler.frameData[0x1E][1] &= 254;
                }

                if ((handler.canData[8] & 4) == 4) {
                    handler.frameData[0x1E][2] |= 64;
                } else {
                    handler.frameData[0x1E][2] &= 191;
                }

                // Either of payload byte 8 bits 5 or 6 (mask 96) sets slot 1 bit 6, and bit 4 is
                // then left as it was; only when both are clear does bit 4 follow payload byte 9
                // bit 7.
                if ((handler.canData[8] & 96) != 0) {
                    handler.frameData[0x1E][1] |= 64;
                } else {
                    handler.frameData[0x1E][1] &= 191;
                    if ((handler.canData[9] & 128) == 128) {
                        handler.frameData[0x1E][1] |= 16;
                    } else {
                        handler.frameData[0x1E][1] &= 239;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

}
