package com.torbebex.wicardcl;

import android.app.Activity;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.reflect.Array;

/**
 * CAN bus side panel manager. Handles the side-panel alarm indicators and
 * maintains the CAN frame state.
 */
public class CanbusPanel {
    DataBridge dataBridge;

    // vehicle variant selecting which alarms apply
    int vehicleType = 0;
    boolean started = false;
    AppState appState;

    public boolean engineRunning = false;

    public int pedalCounter = 0;

    public int tractionCounter = 0;

    public int leverCounter = 0;

    // zero terminates the application
    public int activationState = 0;

    public int engineTemp = -40;

    // latched alarm state bits, two per indicator
    int alarmBits = 0;
    public int speed = 0;
    public String gear = "";
    public String ignition = "";
    public boolean standbyMode = false;
    /**
     * Indexed as [row][byte]. Rows 5, 40 and 41 are read by updateIndicators, and row 5 byte 0 is
     * also counted down there.
     */
    public byte[][] frameData = (byte[][]) Array.newInstance(byte.class, 50, 10);
    public boolean alarmsCleared = false;
    public boolean alarmVisible = false;
    boolean refreshPending = false;
    int fuelLevel = 0;
    public ImageButton actionButton;
    public TextView averageLabel;
    Activity activity;
    public ImageView alarmImage;
    ImageView doorFrontRight;
    public TextView infoText;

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
    public void updateIndicators(int seatbeltByte2) {
        // Speed indicator. 128 asks the display pass below to show it, 64 means it is shown, and
        // 192 asks for it to be cleared. It triggers above 119 and clears below 120, so there is
        // no band in which it simply holds.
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
            if (this.frameData[40][0] > 7 && this.speed == 0 && !this.gear.equals("R") && !this.gear.equals("P")
                    && !this.gear.equals("N") && !this.standbyMode && this.engineRunning) {
                // Fires on the third consecutive qualifying call: the counter goes 0, 1, 2, and
                // the call that finds 2 sets the bit. Any call that does not qualify starts the
                // count over.
                if (this.pedalCounter >= 2) {
                    this.alarmBits |= 8192;
                    this.appState.appendEventRecord((byte) 70);
                } else {
                    this.pedalCounter++;
                }
            } else {
                this.pedalCounter = 0;
            }
        } else if (this.speed > 0 || this.gear.equals("R") || this.gear.equals("P") || this.gear.equals("N")
                || this.standbyMode || !this.engineRunning) {
            this.alarmBits |= 12288;
            this.appState.appendTimedRecord((byte) 70);
        }
        if ((this.alarmBits & 1048576) == 0) {
            if (this.frameData[40][0] > 7 && this.speed > 0 && this.frameData[40][1] != 0 && this.engineRunning) {
                // Needs 21 consecutive qualifying calls, with the counter running from 0 to 20.
                // Unlike the pedal counter, this one is also reset when the alarm clears.
                if (this.tractionCounter >= 20) {
                    this.alarmBits |= 2097152;
                    this.appState.appendEventRecord((byte) 76);
                } else {
                    this.tractionCounter++;
                }
            } else {
                this.tractionCounter = 0;
            }
        } else if (this.speed == 0 || this.frameData[40][1] == 0 || !this.engineRunning) {
            this.alarmBits |= 3145728;
            this.appState.appendTimedRecord((byte) 76);
            this.tractionCounter = 0;
        }
        if (this.vehicleType == 1 || this.vehicleType == 2) {
            if ((this.alarmBits & 16384) == 0) {
                if (this.speed > 0 && (this.gear.equals("P") || this.gear.equals("N"))) {
                    if (this.frameData[40][0] > 7) {
                        this.alarmBits |= 32768;
                        this.appState.appendEventRecord((byte) 71);
                    }
                } else if (this.engineRunning && this.speed == 0 && !this.gear.equals("P") && !this.gear.equals("N")) {
                    // The counter keeps climbing while the stationary condition holds. The alarm
                    // fires on the first call that finds it at 120 or more, which is the 121st
                    // consecutive qualifying call.
                    if (this.frameData[40][0] > 7 && this.leverCounter >= 120) {
                        this.alarmBits |= 32768;
                        this.appState.appendEventRecord((byte) 71);
                    }
                    this.leverCounter++;
                } else {
                    this.leverCounter = 0;
                }
            } else if (this.leverCounter >= 120 ? this.speed == 0 || this.gear.equals("P") || this.gear.equals("N")
                    : this.speed == 0 || !this.gear.equals("P") && !this.gear.equals("N")) {
                this.alarmBits |= 49152;
                this.appState.appendTimedRecord((byte) 71);
            }
        }
        // Counts frameData[5][0] down by one per call and stops at 5. A value raised above 8
        // therefore passes the "> 7" test below for only a few calls. Negative bytes are left
        // alone and still count as nonzero.
        if (this.frameData[5][0] > 5) {
            byte[] row = this.frameData[5];
            row[0] = (byte) (row[0] - 1);
        }
        if (this.frameData[5][0] != 0) {
            if (this.vehicleType == 1) {
                if ((this.alarmBits & 256) == 0) {
                    // At exactly 30 neither branch applies, so the belt alarm keeps its state.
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
                // Vehicle type 1 skips the checks on frameData[40][0] and frameData[5][0]. Bit 4
                // of frameData[5][5] chooses between the moving condition and the
                // parked-with-ignition-on condition.
                if ((this.frameData[40][0] > 7 && this.frameData[5][0] > 7 || this.vehicleType == 1)
                        && ((this.frameData[5][5] & 4) != 0
                                ? this.speed > 0 || this.gear.equals("D") && !this.standbyMode
                                : this.ignition.equals("ON") && this.gear.equals("P") && !this.standbyMode)) {
                    this.alarmBits |= 2048;
                    this.appState.appendEventRecord((byte) 2);
                }
            } else if (!this.ignition.equals("ON") || (this.gear.equals("P")
                    ? (this.frameData[5][5] & 4) == 4 || this.standbyMode
                    : this.speed == 0 && (!this.gear.equals("D") || this.standbyMode) || (this.frameData[5][5] & 4) == 0)) {
                this.alarmBits |= 3072;
                this.appState.appendTimedRecord((byte) 2);
            }
        }
        if ((this.alarmBits & 65536) == 0) {
            // For vehicle type 3, fuel triggers below 40 and clears above 60, and the gap between
            // them keeps it from flickering. A fuel level above 60 clears this alarm for every
            // vehicle type.
            if ((this.frameData[41][6] & 3) != 0 || this.vehicleType == 3 && this.ignition.equals("ON") && this.fuelLevel < 40) {
                this.alarmBits |= 131072;
                this.appState.appendEventRecord((byte) 72);
            }
        } else if ((this.frameData[41][6] & 3) == 0 && this.vehicleType != 3 || this.fuelLevel > 60) {
            this.alarmBits |= 196608;
            this.appState.appendTimedRecord((byte) 72);
        }
        // This check runs only after the triggers above have been evaluated. Once it ends the
        // process, none of the indicator updates below run.
        if (this.activationState == 0) {
            System.exit(0);
        }
        int bits = this.alarmBits;
        // When alarmBits is already zero on entry, nothing below runs, and that includes the
        // button reset.
        if (bits != 0) {
            // Every pair in this pass follows one rule. If both bits are set, both are dropped,
            // the icon is dimmed to 0.2 and alarmImage is hidden. If only the higher bit is set,
            // it moves to the lower bit, the icon goes to full alpha and the warning is shown.
            // alarmPanel may be null here; alarmImage may not.
            if ((bits & 48) == 48) {
                this.alarmBits &= -49;
                if (this.appState.alarmPanel != null) {
                    this.appState.alarmPanel.alarmIcon1.setAlpha(0.2f);
                }
                this.alarmImage.setVisibility(8);
                // Nothing in this method sets 16 or 32, so this pair writes its records here with
                // code 0 rather than in the trigger section.
                this.appState.appendTimedRecord((byte) 0);
            } else if ((bits & 32) != 0) {
                this.alarmBits &= -33;
                this.alarmBits |= 16;
                if (this.appState.alarmPanel != null) {
                    this.appState.alarmPanel.alarmIcon1.setAlpha(1.0f);
                }
                showWarning(R.drawable.icon_wrench);
                this.appState.appendEventRecord((byte) 0);
            }
            if ((this.alarmBits & 192) == 192) {
                this.alarmBits &= -193;
                if (this.appState.alarmPanel != null) {
                    this.appState.alarmPanel.alarmIcon2.setAlpha(0.2f);
                }
                this.alarmImage.setVisibility(8);
            } else if ((this.alarmBits & 128) != 0) {
                this.alarmBits &= -129;
                this.alarmBits |= 64;
                if (this.appState.alarmPanel != null) {
                    this.appState.alarmPanel.alarmIcon2.setAlpha(1.0f);
                }
                showWarning(R.drawable.icon_speed);
            }
            if ((this.alarmBits & 12288) == 12288) {
                this.alarmBits &= -12289;
                if (this.appState.alarmPanel != null) {
                    this.appState.alarmPanel.alarmIcon7.setAlpha(0.2f);
                }
                this.alarmImage.setVisibility(8);
            } else if ((this.alarmBits & 8192) != 0) {
                this.alarmBits &= -8193;
                this.alarmBits |= 4096;
                if (this.appState.alarmPanel != null) {
                    this.appState.alarmPanel.alarmIcon7.setAlpha(1.0f);
                }
                showWarning(R.drawable.icon_pedal);
            }
            if ((this.alarmBits & 3145728) == 3145728) {
                this.alarmBits &= -3145729;
                if (this.appState.alarmPanel != null) {
                    this.appState.alarmPanel.alarmIcon11.setAlpha(0.2f);
                }
                this.alarmImage.setVisibility(8);
            } else if ((this.alarmBits & 2097152) != 0) {
                this.alarmBits &= -2097153;
                this.alarmBits |= 1048576;
                if (this.appState.alarmPanel != null) {
                    this.appState.alarmPanel.alarmIcon11.setAlpha(1.0f);
                }
                showWarning(R.drawable.icon_tra);
            }
            if ((this.alarmBits & 49152) == 49152) {
                this.alarmBits &= -49153;
                if (this.appState.alarmPanel != null) {
                    this.appState.alarmPanel.alarmIcon8.setAlpha(0.2f);
                }
                this.alarmImage.setVisibility(8);
            } else if ((this.alarmBits & 32768) != 0) {
                this.alarmBits &= -32769;
                this.alarmBits |= 16384;
                if (this.appState.alarmPanel != null) {
                    this.appState.alarmPanel.alarmIcon8.setAlpha(1.0f);
                }
                showWarning(R.drawable.icon_lever);
            }
            if ((this.alarmBits & 3072) == 3072) {
                this.alarmBits &= -3073;
                if (this.appState.alarmPanel != null) {
                    this.appState.alarmPanel.alarmIcon3.setAlpha(0.2f);
                }
                this.alarmImage.setVisibility(8);
            } else if ((this.alarmBits & 2048) != 0) {
                this.alarmBits &= -2049;
                this.alarmBits |= 1024;
                if (this.appState.alarmPanel != null) {
                    this.appState.alarmPanel.alarmIcon3.setAlpha(1.0f);
                }
                showWarning(R.drawable.icon_handbrakedown);
            }
            if ((this.alarmBits & 768) == 768) {
                this.alarmBits &= -769;
                if (this.appState.alarmPanel != null) {
                    this.appState.alarmPanel.alarmIcon4.setAlpha(0.2f);
                }
                this.alarmImage.setVisibility(8);
            } else if ((this.alarmBits & 512) != 0) {
                this.alarmBits &= -513;
                this.alarmBits |= 256;
                if (this.appState.alarmPanel != null) {
                    this.appState.alarmPanel.alarmIcon4.setAlpha(1.0f);
                }
                showWarning(R.drawable.icon_belt);
            }
            if ((this.alarmBits & 196608) == 196608) {
                this.alarmBits &= -196609;
                if (this.appState.alarmPanel != null) {
                    this.appState.alarmPanel.alarmIcon9.setAlpha(0.2f);
                }
                this.alarmImage.setVisibility(8);
            } else if ((this.alarmBits & 131072) != 0) {
                this.alarmBits &= -131073;
                this.alarmBits |= 65536;
                if (this.appState.alarmPanel != null) {
                    this.appState.alarmPanel.alarmIcon9.setAlpha(1.0f);
                }
                showWarning(R.drawable.icon_fuel);
            }
            // This method never sets these two bits and writes no record for them.
            if ((this.alarmBits & 786432) == 786432) {
                this.alarmBits &= -786433;
                if (this.appState.alarmPanel != null) {
                    this.appState.alarmPanel.alarmIcon10.setAlpha(0.2f);
                }
                this.alarmImage.setVisibility(8);
            } else if ((this.alarmBits & 524288) != 0) {
                this.alarmBits &= -524289;
                this.alarmBits |= 262144;
                if (this.appState.alarmPanel != null) {
                    this.appState.alarmPanel.alarmIcon10.setAlpha(1.0f);
                }
                showWarning(R.drawable.icon_hotwheel);
            }
            if ((this.alarmBits & 3) == 3) {
                this.alarmBits &= -4;
                // For this pair and the next, a record is written only on clear: code 4 here and
                // code 50 below.
                this.appState.appendTimedRecord((byte) 4);
                if (this.appState.alarmPanel != null) {
                    this.appState.alarmPanel.alarmIcon5.setAlpha(0.2f);
                }
                this.alarmImage.setVisibility(8);
            } else if ((this.alarmBits & 2) != 0) {
                this.alarmBits &= -3;
                this.alarmBits |= 1;
                if (this.appState.alarmPanel != null) {
                    this.appState.alarmPanel.alarmIcon5.setAlpha(1.0f);
                }
                showWarning(R.drawable.icon_ecuwarn);
            }
            if ((this.alarmBits & 12) == 12) {
                this.alarmBits &= -13;
                this.appState.appendTimedRecord((byte) 50);
                if (this.appState.alarmPanel != null) {
                    this.appState.alarmPanel.alarmIcon6.setAlpha(0.2f);
                }
                this.alarmImage.setVisibility(8);
            } else if ((this.alarmBits & 8) != 0) {
                this.alarmBits &= -9;
                this.alarmBits |= 4;
                if (this.appState.alarmPanel != null) {
                    this.appState.alarmPanel.alarmIcon6.setAlpha(1.0f);
                }
                showWarning(R.drawable.icon_bcmwarn);
            }
            // alarmsCleared makes the button reset happen once on each transition to zero. Any
            // active bit re-arms it.
            if (this.alarmBits == 0) {
                this.alarmVisible = false;
                if (!this.alarmsCleared) {
                    this.alarmsCleared = true;
                    // When the low four bits equal 2, the button is tinted instead of getting its
                    // background back.
                    if ((seatbeltByte2 & 15) == 2) {
                        this.actionButton.setColorFilter(-5592406);
                    } else {
                        this.actionButton.setBackgroundResource(this.appState.sideButtonBackground);
                    }
                }
            } else {
                updateButtonColors(seatbeltByte2);
                this.alarmsCleared = false;
            }
        }
    }

}
