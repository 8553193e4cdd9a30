/*
 * Turns raw CAN frame bytes into dashboard state for the tires, warning lamps and doors.
 * registerCanListener adds handleMessage to the RegistManager listener list and opens a CanClient.
 * setupLongClickListeners sets authorized from initCar and, when it is above 1, attaches
 * long-click handlers to the tire, speed and speedometer views. updateTireAndDoorState reads
 * canFrames rows 5, 30, 35, 36 and 40 together with speed, ignitionState, engineRunning and
 * displayMode. It updates tire records and alarms on carState, then either redraws the full gauges
 * or flashes a door overlay. alarmFlags and bufferLength keep state between calls, so alarms and
 * the overlay react to changes in the frames.
 */
package com.torbebex.wicardcl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import canbus.sdk.core.CanClient;
import canbus.sdk.core.RegistManager;
import dashboard.app.ui.HostActivity;
import dashboard.app.ui.OdoViewLongClickListener;
import dashboard.app.ui.RadioTuner;
import dashboard.app.ui.SecondSpeedLongClickListener;
import dashboard.app.ui.SpeedTextLongClickListener;
import dashboard.app.ui.SpeedometerLongClickListener;
import dashboard.app.ui.Tire1LongClickListener;
import dashboard.app.ui.Tire2LongClickListener;
import dashboard.app.ui.Tire3LongClickListener;
import java.util.ArrayList;

public class CarHandler {
    public Activity activity;
    public TextView tire1Text, tire2Text, tire3Text, infoText, odoView, speedText, statusText;
    public FrameLayout doorOverlay;
    /**
     * Latest bytes for each frame slot: the first index picks a row (this code reads rows 5, 30,
     * 35, 36 and 40) and the second picks a byte in it. Bytes are signed, so readers mask with
     * 0xFF wherever they need a 0..255 value.
     */
    public byte[][] canFrames = new byte[50][10];
    public int[] frameValues = new int[50];
    /**
     * Set from initCar by setupLongClickListeners. A value of 0 makes updateTireAndDoorState exit
     * the process, and values above 1 enable the long-click handlers and tire min/max tracking.
     */
    public int authorized = 0;
    public int eventSeq = 0, lastKey, entryCount;

    public ImageView statusLampByte1Bit4, statusLampByte2Bit2, statusLampByte1Bit6, statusLampByte1Bit2,
            statusLampByte1Bit0, statusLampByte2Bit6, statusLampByte2Bit4, statusLampByte3Bit2,
            hideTarget, ignitionLamp, altStatusLampByte1Bit2, altStatusLampByte1Bit0, doorIconBit1,
            doorIconBit0, doorIconBit3, doorIconBit2, doorIconBit4;
    public ImageView overlayDoorIconBit0, overlayDoorIconBit3, overlayDoorIconBit2, overlayDoorIconBit4;
    public ImageView overlayDoorIconBit1;
    public int menuIndex, pressure2, pressure4, focusIndex, errorCount, channelCount;
    public int pressure3;
    public long lastUpdateTime = 0;
    /**
     * Low five bits of canFrames[5][2] as seen on the previous updateTireAndDoorState call, kept
     * so the door overlay appears only when those bits change.
     */
    public int bufferLength = 0;
    public HostActivity carState;
    public int speed = 0;
    public String ignitionState = "";
    /**
     * Bits shared across updateTireAndDoorState calls: bits 2 and 3 (mask 12) gate the tire-fault
     * and row 40 alarms, and bits 18 and 19 (mask 786432) gate the pressure and temperature
     * alarms.
     */
    public int alarmFlags = 0;
    public int firstCounter = 0, secondCounter = 0, thirdCounter = 0, counter = 0, displayMode = 0;
    public boolean active = false;
    public boolean engineRunning = false;
    public CanClient canProtocol;
    public byte[] canData;
    public RadioTuner connection;
    public SharedPreferences.Editor prefsEditor;
    public RegistManager.CanInfoChangedListener canListener;

    /**
     * Returns the result of connect(0), or false if any step throws, including the listener
     * registration.
     */
    public boolean registerCanListener() {
        try {
            canListener = CarHandler.this::handleMessage;
            RegistManager regist = RegistManager.getInstance();
            RegistManager.CanInfoChangedListener listener = canListener;
            if (listener == null) {
                Log.i("RegistManager", "addCanInfoChangedListener but listener is null");
            } else {
                // The listener list is created lazily, and subscribe(5) runs only in the call that
                // creates it, so later registrations reuse that subscription.
                if (regist.canInfoListeners == null) {
                    regist.canInfoListeners = new ArrayList<>();
                    regist.subscribe(5);
                }
                // Keeps the same listener object from being added twice.
                if (!regist.canInfoListeners.contains(listener)) {
                    regist.canInfoListeners.add(listener);
                }
            }
            canProtocol = new CanClient();
            return canProtocol.connect(0);
        } catch (Exception e) {
            e.toString();
            return false;
        }
    }

    public void setupLongClickListeners() {
        // Each listener gets this handler so it can read and change its fields. With authorized at
        // 0 or 1, the views get no long-click handlers.
        authorized = initCar();
        if (authorized != 0 && authorized > 1) {
            tire1Text.setOnLongClickListener(
                    new Tire1LongClickListener(this));
            tire2Text.setOnLongClickListener(
                    new Tire2LongClickListener(this));
            tire3Text.setOnLongClickListener(
                    new Tire3LongClickListener(this));
            odoView.setOnLongClickListener(
                    new OdoViewLongClickListener(this));
            speedText.setOnLongClickListener(
                    new SpeedTextLongClickListener(this));
            activity.findViewById(R.id.tv_menu1_speed2).setOnLongClickListener(
                    new SecondSpeedLongClickListener(this));
            activity.findViewById(R.id.speedometer).setOnLongClickListener(
                    new SpeedometerLongClickListener(this));
        }
    }

    /**
     * Must run on a thread with a Looper, because the overlay path builds a Handler with no
     * arguments, which binds to the calling thread's Looper; it also touches views directly.
     * connectized picks the full redraw or the door overlay path.
     */
    public void updateTireAndDoorState(boolean connectized) {
        double compressor;
        // updateSensorBits is skipped only for carModel 12816.
        if (carState.carModel != 12816)
            updateSensorBits();

        // Whatever the field names say, row 35 bytes 1 to 4 are used as the four raw pressures and
        // bytes 5 to 8 as the matching raw temperatures. Masking keeps each one in 0..255.
        menuIndex = (canFrames[35][1] & 0xFF);

        pressure2 = (canFrames[35][2] & 0xFF);
        pressure3 = (canFrames[35][3] & 0xFF);
        pressure4 = (canFrames[35][4] & 0xFF);
        channelCount = (canFrames[35][5] & 0xFF);
        focusIndex = (canFrames[35][6] & 0xFF);
        errorCount = (canFrames[35][7] & 0xFF);
        lastKey = (canFrames[35][8] & 0xFF);
        if (engineRunning) {
            if (authorized > 1) {
                // Keep each tire's pressure extremes together with the temperature read at that moment
                if (menuIndex != 94 || channelCount != 65) {
                    if (menuIndex > (carState.tire1MaxPressure & 0xFF)) {
                        carState.tire1MaxPressure = (byte) menuIndex;
                        carState.tire1MaxTemp = (byte) channelCount;
                    } else if (menuIndex < (carState.tire1MinPressure & 0xFF)) {
                        carState.tire1MinPressure = (byte) menuIndex;
                        carState.tire1MinTemp = (byte) channelCount;
                    }
                }
                if (pressure2 != 94 || focusIndex != 65) {
                    if (pressure2 > (carState.tire2MaxPressure & 0xFF)) {
                        carState.tire2MaxPressure = (byte) pressure2;
                        carState.tire2MaxTemp = (byte) focusIndex;
                    } else if (pressure2 < (carState.tire2MinPressure & 0xFF)) {
                        carState.tire2MinPressure = (byte) pressure2;
                        carState.tire2MinTemp = (byte) focusIndex;
                    }
                }
                if (pressure3 != 94 || errorCount != 65) {
                    if (pressure3 > (carState.tire3MaxPressure & 0xFF)) {
                        carState.tire3MaxPressure = (byte) pressure3;
                        carState.tire3MaxTemp = (byte) errorCount;
                    } else if (pressure3 < (carState.tire3MinPressure & 0xFF)) {
                        carState.tire3MinPressure = (byte) pressure3;
                        carState.tire3MinTemp = (byte) errorCount;
                    }
                }

                if (pressure4 != 94 || lastKey != 65) {
                    if (pressure4 > (carState.tire4MaxPressure & 0xFF)) {
                        carState.tire4MaxPressure = (byte) pressure4;
                        carState.tire4MaxTemp = (byte) lastKey;
                    } else if (pressure4 < (carState.tire4MinPressure & 0xFF)) {
                        carState.tire4MinPressure = (byte) pressure4;
                        carState.tire4MinTemp = (byte) lastKey;
                    }
                }
            }
            // While bit 18 is clear, any raw temperature above 105 raises alarm 74, and a 255 on
            // any of them also shows the tpmserr toast. Otherwise any pressure below 73 raises
            // alarm 75. Both branches set only bit 19.
            if ((alarmFlags & 262144) == 0) {
                if (channelCount > 105 || focusIndex > 105 || errorCount > 105 || lastKey > 105) {
                    alarmFlags |= 524288;
                    carState.raiseAlarm((byte) 74);
                    if (channelCount == 255 || focusIndex == 255 || errorCount == 255 || lastKey == 255) {
                        String eventLabel = activity.getResources().getString(R.string.tpmserr);
                        Toast.makeText(activity.getApplicationContext(), eventLabel, Toast.LENGTH_SHORT).show();
                    }
                } else if (menuIndex < 73 || pressure2 < 73 || pressure3 < 73 || pressure4 < 73) {
                    alarmFlags |= 524288;
                    carState.raiseAlarm((byte) 75);
                }
            } else if (channelCount < 105 && focusIndex < 105 && errorCount < 105 && lastKey < 105
                    && menuIndex > 73 && pressure2 > 73 && pressure3 > 73 && pressure4 > 73) {
                // Reached with bit 18 set when every temperature is below 105 and every pressure
                // is above 73. A value of exactly 105 or 73 matches neither branch, so the flags
                // stay as they are.
                alarmFlags |= 786432;
                carState.clearAlarm((byte) 73);
            }
            // While bit 2 is clear, each tire with a nonzero fault byte in row 36 (bytes 1 to 4)
            // or its flag in byte 6 (4, 8, 16, 32) gets the warning color -30584 and alarm 51 to
            // 54.
            if ((alarmFlags & 4) == 0) {
                if (canFrames[36][1] != 0 || (canFrames[36][6] & 4) != 0) {
                    alarmFlags |= 8;
                    tire1Text.setTextColor(-30584);
                    carState.raiseAlarm((byte) 51);
                }
                if (canFrames[36][2] != 0 || (canFrames[36][6] & 8) != 0) {
                    alarmFlags |= 8;
                    tire2Text.setTextColor(-30584);
                    carState.raiseAlarm((byte) 52);
                }
                if (canFrames[36][3] != 0 || (canFrames[36][6] & 16) != 0) {
                    alarmFlags |= 8;
                    tire3Text.setTextColor(-30584);
                    carState.raiseAlarm((byte) 53);
                }
                if (canFrames[36][4] != 0 || (canFrames[36][6] & 32) != 0) {
                    alarmFlags |= 8;
                    odoView.setTextColor(-30584);
                    carState.raiseAlarm((byte) 54);
                }
            } else if (canFrames[36][1] == 0 && canFrames[36][2] == 0 && canFrames[36][3] == 0 && canFrames[36][4] == 0 && (canFrames[36][6] & 60) == 0) {
                // All fault bytes are zero and byte 6 has no bit of mask 60 set, so the texts go
                // back to opaque white (-1) and bits 2 and 3 are set.
                tire1Text.setTextColor(-1);
                tire2Text.setTextColor(-1);
                tire3Text.setTextColor(-1);
                odoView.setTextColor(-1);
                alarmFlags |= 12;
            }
        }
        // Checked on every call, whatever engineRunning is.
        if (authorized == 0)
            System.exit(0);
        if (connectized) {
            String tireText;
            // Raw pressure to bar, rounded down to one decimal
            compressor = (int) (((menuIndex * 1.378) + 100) / 100 * 10);
            // Example: raw 100 gives 100*1.378+100 = 237.8, then /100*10 = 23.78, truncated to 23,
            // so 2.3 bar and (int)(2.3*14.5038) = 33 psi. A raw temperature of 65 shows 25 °C.
            tireText = (compressor / 10) + " bar"
                    + "\n" + (int) ((compressor / 10) * 14.5038) + " psi" + "\n"
                    + (channelCount - 40) + " \u02daC";
            // The same byte 6 flags used in the fault check put a low battery line on tires 1 to
            // 4.
            if ((canFrames[36][6] & 4) != 0)
                tireText = "Low Battery\n" + tireText;
            tire1Text.setText(tireText);

            compressor = (int) (((pressure2 * 1.378) + 100) / 100 * 10);
            tireText = (compressor / 10) + " bar"
                    + "\n" + (int) ((compressor / 10) * 14.5038) + " psi" + "\n"
                    + (focusIndex - 40) + " \u02daC";
            if ((canFrames[36][6] & 8) != 0)
                tireText = "Low Battery\n" + tireText;
            tire2Text.setText(tireText);

            compressor = (int) (((pressure3 * 1.378) + 100) / 100 * 10);
            tireText = (compressor / 10) + " bar"
                    + "\n" + (int) ((compressor / 10) * 14.5038) + " psi" + "\n"
                    + (errorCount - 40) + " \u02daC";
            if ((canFrames[36][6] & 16) != 0)
                tireText = "Low Battery\n" + tireText;
            tire3Text.setText(tireText);

            compressor = (int) (((pressure4 * 1.378) + 100) / 100 * 10);
            tireText = (compressor / 10) + " bar"
                    + "\n" + (int) ((compressor / 10) * 14.5038) + " psi" + "\n"
                    + (lastKey - 40) + " \u02daC";
            if ((canFrames[36][6] & 32) != 0)
                tireText = "Low Battery\n" + tireText;
            odoView.setText(tireText);


            // Each lamp mirrors one bit of row 30 bytes 1 to 3 and is set to VISIBLE or GONE on
            // every call, so it never keeps a stale state.
            if ((canFrames[30][1] & 16) == 16)
                statusLampByte1Bit4.setVisibility(View.VISIBLE);
            else
                statusLampByte1Bit4.setVisibility(View.GONE);

            if ((canFrames[30][2] & 4) == 4)
                statusLampByte2Bit2.setVisibility(View.VISIBLE);
            else
                statusLampByte2Bit2.setVisibility(View.GONE);

            // Shown when either of the two bits is set.
            if ((canFrames[30][1] & 64) == 64 || (canFrames[30][2] & 1) == 1)
                statusLampByte1Bit6.setVisibility(View.VISIBLE);
            else
                statusLampByte1Bit6.setVisibility(View.GONE);

            if ((canFrames[30][1] & 4) == 4)
                statusLampByte1Bit2.setVisibility(View.VISIBLE);
            else
                statusLampByte1Bit2.setVisibility(View.GONE);


            if ((canFrames[30][1] & 1) == 1)
                statusLampByte1Bit0.setVisibility(View.VISIBLE);
            else
                statusLampByte1Bit0.setVisibility(View.GONE);


            if ((canFrames[30][2] & 64) == 64)
                statusLampByte2Bit6.setVisibility(View.VISIBLE);
            else
                statusLampByte2Bit6.setVisibility(View.GONE);


            if ((canFrames[30][2] & 16) == 16)
                statusLampByte2Bit4.setVisibility(View.VISIBLE);
            else
                statusLampByte2Bit4.setVisibility(View.GONE);

            // Also driven by row 5 byte 5 bit 1.
            if ((canFrames[30][3] & 4) == 4 || (canFrames[5][5] & 2) == 2)
                statusLampByte3Bit2.setVisibility(View.VISIBLE);
            else
                statusLampByte3Bit2.setVisibility(View.GONE);
            // ignitionState starts as "", so the lamp stays hidden until it is set to "ON".
            if (ignitionState.equals("ON"))
                ignitionLamp.setVisibility(View.VISIBLE);
            else
                ignitionLamp.setVisibility(View.GONE);

            // Uses the same row 30 bits as statusLampByte1Bit2 and statusLampByte1Bit0, for the
            // alternate lamp set.
            if ((canFrames[30][1] & 4) == 4)
                altStatusLampByte1Bit2.setVisibility(View.VISIBLE);
            else
                altStatusLampByte1Bit2.setVisibility(View.GONE);


            if ((canFrames[30][1] & 1) == 1)
                altStatusLampByte1Bit0.setVisibility(View.VISIBLE);
            else
                altStatusLampByte1Bit0.setVisibility(View.GONE);

            // Door icons update only when row 5 byte 0 is nonzero. Each icon shows when its bit in
            // byte 2 is clear.
            if (canFrames[5][0] != 0) {


                if ((canFrames[5][2] & 2) != 2)
                    doorIconBit1.setVisibility(View.VISIBLE);
                else
                    doorIconBit1.setVisibility(View.GONE);


                if ((canFrames[5][2] & 1) != 1)
                    doorIconBit0.setVisibility(View.VISIBLE);
                else
                    doorIconBit0.setVisibility(View.GONE);

                if ((canFrames[5][2] & 8) != 8)
                    doorIconBit3.setVisibility(View.VISIBLE);
                else
                    doorIconBit3.setVisibility(View.GONE);


                if ((canFrames[5][2] & 4) != 4)
                    doorIconBit2.setVisibility(View.VISIBLE);
                else
                    doorIconBit2.setVisibility(View.GONE);


                if ((canFrames[5][2] & 16) != 16)
                    doorIconBit4.setVisibility(View.VISIBLE);
                else
                    doorIconBit4.setVisibility(View.GONE);
            }
        } else if (displayMode != 1 && displayMode != 3 && bufferLength != (canFrames[5][2] & 31)) {
            // Door state changed: show the overlay for five seconds
            if ((canFrames[5][2] & 2) != 2)
                overlayDoorIconBit1.setVisibility(View.VISIBLE);
            else
                overlayDoorIconBit1.setVisibility(View.GONE);


            // Example: bufferLength was 31 and byte 2 now holds 29, so bit 1 is clear. Only
            // overlayDoorIconBit1 shows and the other four are hidden.
            if ((canFrames[5][2] & 1) != 1)
                overlayDoorIconBit0.setVisibility(View.VISIBLE);
            else
                overlayDoorIconBit0.setVisibility(View.GONE);

            if ((canFrames[5][2] & 8) != 8)
                overlayDoorIconBit3.setVisibility(View.VISIBLE);
            else
                overlayDoorIconBit3.setVisibility(View.GONE);


            if ((canFrames[5][2] & 4) != 4)
                overlayDoorIconBit2.setVisibility(View.VISIBLE);
            else
                overlayDoorIconBit2.setVisibility(View.GONE);


            if ((canFrames[5][2] & 16) != 16)
                overlayDoorIconBit4.setVisibility(View.VISIBLE);
            else
                overlayDoorIconBit4.setVisibility(View.GONE);

            // Every change posts its own hide after 5000 ms. A hide posted by an earlier change
            // can therefore close an overlay opened by a later change before its full 5 seconds.
            doorOverlay.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doorOverlay.setVisibility(View.GONE);
                }
            }, 5000);
        }
        // Recorded on both paths, so after a switch to the overlay path it fires only on a change
        // since the last call.
        bufferLength = canFrames[5][2] & 31;
        if (canFrames[5][0] != 0) {
            // When bit 2 is set and a tire fault is present, colors are set per tire only while
            // engineRunning and connectized hold. Flags and alarms are left unchanged.
            if (((alarmFlags & 4) != 0 && (canFrames[36][1] != 0
                    || canFrames[36][2] != 0 || canFrames[36][3] != 0 || canFrames[36][4] != 0 ||
                    (canFrames[36][6] & 60) != 0))) {
                if (engineRunning && connectized) {
                    if ((canFrames[36][1] == 0) && ((canFrames[36][6] & 4) == 0))
                        tire1Text.setTextColor(-1);
                    else
                        tire1Text.setTextColor(-30584);
                    if (canFrames[36][2] == 0 && (canFrames[36][6] & 8) == 0)
                        tire2Text.setTextColor(-1);
                    else
                        tire2Text.setTextColor(-30584);
                    if (canFrames[36][3] == 0 && (canFrames[36][6] & 16) == 0)
                        tire3Text.setTextColor(-1);
                    else
                        tire3Text.setTextColor(-30584);
                    if (canFrames[36][4] == 0 && (canFrames[36][6] & 32) == 0)
                        odoView.setTextColor(-1);
                    else
                        odoView.setTextColor(-30584);
                }
            } else if ((alarmFlags & 4) == 0) {
                // canFrames[40][0] is a signed byte, so "> 7" means 8 to 127. The mask -13 clears
                // bits 2 and 3 before bit 3 is set. Bit 2 stays clear, so alarm 55 is raised again
                // on every call while the conditions hold.
                if (canFrames[40][0] > 7 && speed > 0 && (canFrames[5][2] & 31) != 31) {
                    alarmFlags &= -13;
                    alarmFlags |= 8;
                    carState.raiseAlarm((byte) 55);
                }
            } else if ((speed != 0) && (canFrames[5][2] & 31) != 31) {
                // Bit 2 is set with no tire fault. Moving with any door bit clear clears bit 3
                // only (mask -9).
                alarmFlags &= -9;
            } else {
                // Otherwise bits 2 and 3 are both set and alarm 55 is cleared.
                alarmFlags |= 12;
                carState.clearAlarm((byte) 55);
            }
        }
    }
}
