package com.torbebex.wicardcl;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import app.settings.CanProxy;

import java.io.FileInputStream;

/**
 * Decodes the received frame buffer into tyre, lamp and door displays and raises or clears alarm
 * events. Each row of frameData holds one frame; the rows and byte positions read here are fixed.
 */
public class CanbusPanel {
    public int coolantTemp3;
    public int engineTemp;
    public int serviceCount;
    public int lastCode;
    public int counter;
    public double averageAccel = 0.0;
    public int averageSpeedCount = 0;
    public int averageAccelCount = 0;
    int alarmLatch = 0;
    public ImageButton actionButton;

    int mode = 0;
    boolean active = false;

    public int rpmValue;
    public int speedValue;
    public int fuelValue2;

    public int activeMode = 0;

    int counter2 = 0;
    public int maxSpeed2 = 0;

    public int coolantTemp2 = -40;
    public TextView consumptionLabel;
    public int speed = 0;
    public int odometer = 0;
    public String ignitionState = "";
    public boolean alarmOn = false;
    public boolean active3 = false;
    public CanProxy canProxy;
    public int storedCount;
    public int currentIndex = 0;

    public double accumulator = 0;
    /**
     * Each row is indexed by frame slot. Bytes are signed, so readers mask with 0xFF wherever a 0
     * to 255 value is needed.
     */
    public byte[][] frameData = new byte[50][10];
    public String[] serviceNames = new String[50]; // Service names
    public int[] serviceKm = new int[50];  // Service interval distance
    public int[] serviceDays = new int[50];  // Service interval days
    public int averageSpeed = 0; // Sum of speed samples
    public int prevSpeed = 0; // Prev Speed
    public int avgSpeed = 0; // Speed at the start of the current acceleration
    public int maxSpeed = 0; // Rising samples in the current acceleration
    public double fuelValue = 0; // Maximum acceleration
    public int boostValue = 0; // Samples below 30
    public int errorCounter = 0; // Samples at 30 or more
    public boolean brakeOn = false;
    boolean lightsOn = false;

    int[] counters = new int[4];
    public int intakeTemp;
    public int gearValue;

    boolean calibrated = false;
    public boolean enabled = false;
    FrameLayout contentFrame;

    ImageView iconCenter;

    ImageView doorFrontRight;
    ImageView doorFrontLeft;
    ImageView doorRearRight;
    ImageView doorRearLeft;

    AppState appState;
    Activity activity;
    FileInputStream logStream;
    SerialStatusReader connection;
    Handler soundHandler;
    int okColor = 0xFF00FF00;


    /**
     * Updates tyre pressure alarms and the lamp and door indicators from the received frames.
     *
     * @param full true to also refresh the dashboard views
     */
    public void refreshDisplay(boolean full) {
        // Frames are decoded here for every device type except 12816.
        if (appState.deviceType != 12816)
            decodeFrame();
        // The byte order per tyre is FL, FR, RL, RR, for pressures in bytes 1 to 4 and
        // temperatures in bytes 5 to 8.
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
                // A tyre is skipped only when both its pressure and temperature equal the
                // defaults, so placeholder readings never enter the min/max record. Because of
                // else-if, a sample that sets a new maximum is not also tested against the
                // minimum.
                if (rpmValue != 94 || coolantTemp3 != 65) {
                    // The stored extremes are bytes, so they are masked before comparing.
                    // Otherwise values above 127 would read as negative.
                    if (rpmValue > (appState.maxPressureFl & 0xFF)) {
                        appState.maxPressureFl = (byte) rpmValue;
                        appState.maxPressureFlTemp = (byte) coolantTemp3;
                    } else if (rpmValue < (appState.minPressureFl & 0xFF)) {
                        appState.minPressureFl = (byte) rpmValue;
                        appState.minPressureFlTemp = (byte) coolantTemp3;
                    }
                }
                if (speedValue != 94 || engineTemp != 65) {
                    if (speedValue > (appState.maxPressureFr & 0xFF)) {
                        appState.maxPressureFr = (byte) speedValue;
                        appState.maxPressureFrTemp = (byte) engineTemp;
                    } else if (speedValue < (appState.minPressureFr & 0xFF)) {
                        appState.minPressureFr = (byte) speedValue;
                        appState.minPressureFrTemp = (byte) engineTemp;
                    }
                }
                if (fuelValue2 != 94 || gearValue != 65) {
                    if (fuelValue2 > (appState.maxPressureRl & 0xFF)) {
                        appState.maxPressureRl = (byte) fuelValue2;
                        appState.maxPressureRlTemp = (byte) gearValue;
                    } else if (fuelValue2 < (appState.minPressureRl & 0xFF)) {
                        appState.minPressureRl = (byte) fuelValue2;
                        appState.minPressureRlTemp = (byte) gearValue;
                    }
                }
                if (lastCode != 94 || intakeTemp != 65) {
                    if (lastCode > (appState.maxPressureRr & 0xFF)) {
                        appState.maxPressureRr = (byte) lastCode;
                        appState.maxPressureRrTemp = (byte) intakeTemp;
                    } else if (lastCode < (appState.minPressureRr & 0xFF)) {
                        appState.minPressureRr = (byte) lastCode;
                        appState.minPressureRrTemp = (byte) intakeTemp;
                    }
                }
            }

            // Raw temperature is ˚C + 40, so 105 means 65 ˚C. Raw pressure 73 gives (73 × 1.378 +
            // 100) / 100 = 2.00 bar.
            if ((alarmLatch & 0x40000) == 0) {
                if (coolantTemp3 > 105 || engineTemp > 105 ||
                        gearValue > 105 || intakeTemp > 105) {
                    alarmLatch |= 0x80000;
                    appState.appendEventRecords((byte) 74);  // high temperature
                    // The raw value 255 is above 105, so an unread temperature byte also lands in
                    // the high-temperature branch. That is where the sensor error toast is shown.
                    if (coolantTemp3 == 255 || engineTemp == 255 ||
                            gearValue == 255 || intakeTemp == 255) {
                        showToast(activity.getResources().getString(R.string.tpmserr));
                    }
                } else {
                    if(rpmValue < 73 || speedValue < 73 || fuelValue2 < 73
                            || lastCode < 73) {
                        alarmLatch |= 0x80000;
                        appState.appendEventRecords((byte) 75);   // low pressure
                    }
                }
            } else {
                // Every limit is strict. A tyre sitting exactly at 105 or 73 keeps the alarm from
                // clearing.
                if (coolantTemp3 < 105 && engineTemp < 105 && gearValue < 105 && intakeTemp < 105
                        && rpmValue > 73 && speedValue > 73 && fuelValue2 > 73 && lastCode > 73) {
                    alarmLatch |= 0xC0000;
                    appState.removeEventRecord((byte) 73);
                }
            }

            if ((alarmLatch & 0x0004) == 0) {
                // Bytes 1 to 4 of frame 36 are per-tyre fault codes. Bits 0x04, 0x08, 0x10 and
                // 0x20 of byte 6 are the FL, FR, RL and RR low-battery flags, and 0x3C covers all
                // four.
                if (frameData[36][1] != 0x00 || (frameData[36][6] & 0xFF & 0x04) != 0) {  // FL tpms
                    alarmLatch |= 0x08;
                    DisplayFragment carModel = appState.carModelState;
                    if (carModel != null)
                        carModel.tpmsFlText.setTextColor(0xFFFF8888);
                    appState.appendEventRecords((byte) 51);
                }
                if (frameData[36][2] != 0x00 || (frameData[36][6] & 0xFF & 0x08) != 0) {
                    alarmLatch |= 0x08;
                    DisplayFragment carModel = appState.carModelState;
                    if (carModel != null)
                        carModel.tpmsFrText.setTextColor(0xFFFF8888);
                    appState.appendEventRecords((byte) 52);  // FR tpms
                }
                if (frameData[36][3] != 0x00 || (frameData[36][6] & 0xFF & 0x10) != 0) {
                    alarmLatch |= 0x08;
                    DisplayFragment carModel = appState.carModelState;
                    if (carModel != null)
                        carModel.tpmsRlText.setTextColor(0xFFFF8888);
                    appState.appendEventRecords((byte) 53);  // RL tpms
                }
                if (frameData[36][4] != 0x00 || (frameData[36][6] & 0xFF & 0x20) != 0) {
                    alarmLatch |= 0x08;
                    DisplayFragment carModel = appState.carModelState;
                    if (carModel != null)
                        carModel.tpmsRrText.setTextColor(0xFFFF8888);
                    appState.appendEventRecords((byte) 54);  // RR tpms
                }
            } else {
                if (frameData[36][1] == 0x00 && frameData[36][2] == 0x00 &&
                        frameData[36][3] == 0x00 && frameData[36][4] == 0x00 &&
                        (frameData[36][6] & 0xFF & 0x3C) == 0) {
                    DisplayFragment carModel = appState.carModelState;
                    if (carModel != null) {
                        carModel.tpmsFlText.setTextColor(0xFFFFFFFF);
                        carModel.tpmsFrText.setTextColor(0xFFFFFFFF);
                        carModel.tpmsRlText.setTextColor(0xFFFFFFFF);
                        carModel.tpmsRrText.setTextColor(0xFFFFFFFF);
                    }
                    alarmLatch |= 0x0C; // 1100
                }
            }

        }

        // This exits the whole process, after the alarm handling above has run but before any view
        // is updated.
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
                // 145.038 is ten times the psi per bar, so dividing by 10 gives psi to one
                // decimal. For example, 2.29 bar gives 332 and shows as 33.2 psi.
                int intVal = (int) (value * 145.038);
                valueDisplay += "\n" + (double) intVal / 10 + " psi";
                // Removes the +40 offset, so raw 65 shows as 25 ˚C.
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

                // The back right indicator below reads this same bit.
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

                // The rear position lamp follows the ignition text rather than a frame bit.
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

                // Door bits are only read once frame 5 has been received, meaning its first byte
                // is non-zero. A clear bit shows the icon and a set bit hides it.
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
            // counter2 holds the previous low five door bits. The overlay opens only when they
            // change.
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
                    // The no-argument Handler binds to the calling thread's Looper, so this must
                    // run on a thread that has one. Each change posts its own hide, so an earlier
                    // timer can close an overlay opened by a later change.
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
            // This recolours the tyre labels from the current fault bits while a fault is still
            // present and bit 0x04 is set.
            if((alarmLatch & 0x04)!=0 && (frameData[36][1]!=0x00 || frameData[36][2]!=0x00 || frameData[36][3]!=0x00 || frameData[36][4]!=0x00
                    || (frameData[36][6] & 0xFF & 0x3C)!=0x00)) {
                if (active3 && full) {
                    DisplayFragment carModel = appState.carModelState;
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
                if((alarmLatch & 0x04)==0) {
                    // frameData[40][0] is compared as a signed byte. A value of 31 means all five
                    // door bits are set, and only then is event 55 skipped.
                    if (frameData[40][0] > 7 && speed > 0 && (frameData[5][2] & 0x1f) != 31) {
                        alarmLatch = alarmLatch & 0xFFFFFFF3;  // Clear bits 0x0C
                        alarmLatch |= 0x08;  // Add code 0000 1000
                        appState.appendEventRecords((byte) 55);
                    }
                } else {
                 // Bit 0x08 is cleared while moving with some door bit clear. Stopping or setting
                 // all five bits restores 0x0C and removes event 55.
                 if (speed != 0 && (frameData[5][2] & 0x1f) != 31) {
                     alarmLatch = alarmLatch & 0xFFFFFFF7;  // Clear bit 0x08
                 } else {
                     alarmLatch = alarmLatch | 0x0C;
                     appState.removeEventRecord((byte) 55);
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
                // The odometer is divided by 1000 before comparing against serviceKm. For example,
                // 123456 gives 123.
                int now_s = odometer / 1000;
                for (int i = 0; i < serviceCount; i++) {
                    // Caps the loop at the array size of 50 even if serviceCount is larger.
                    if (i == 50) break;
                    int remaining_s = serviceKm[i] - now_s;
                    int remaining_c = serviceDays[i] - counter;
                    if (remaining_s > 0 && remaining_c > 0) {
                        continue;
                    } else {
                        // Bit 0x20 is only set while bit 0x10 is clear.
                        if ((alarmLatch & 0x0010) == 0) {
                            alarmLatch |= 0x20;
                        }
                        all_services_informed = 0;
                    }
                }
                // Bits 0x30 are set only when nothing is due and bit 0x10 is already set.
                if (all_services_informed == 1 && (alarmLatch & 0x0010) != 0) {
                    alarmLatch |= 0x0030;
                }
            } catch (Exception e) {
                log("service init err" + e.toString());
            }
        }
    }

    // Records speed and acceleration statistics
    void processSample(boolean delay) {
            if (active3) {
                // averageSpeed is a running sum. Dividing by averageSpeedCount gives the mean.
                int Vdk = averageSpeed;
                Vdk += speed;
                averageSpeed = Vdk;
                averageSpeedCount++;

                double acceleration = 0;
                if (mode == 0) {
                    // In mode 0, an odd count skips the comparison and leaves prevSpeed unchanged,
                    // so only every other sample is compared. The count still includes the skipped
                    // samples.
                    if ((maxSpeed & 1) != 0) {
                        maxSpeed++;
                    } else {
                        if (speed <= prevSpeed) {
                            // In mode 0 a run needs 4 counted samples to be scored, and in other
                            // modes it needs 5.
                            if (maxSpeed >= 4) {
                                double x = prevSpeed - avgSpeed;
                                // The score is (last rising speed − first rising speed) × 2 /
                                // count. For example, a rise from 20 to 32 over 6 samples gives
                                // 4.0.
                                x = x * 2 / maxSpeed;
                                acceleration = x;
                                averageAccel += acceleration;
                                averageAccelCount++;
                            }
                            maxSpeed = 0;
                        } else {
                            // avgSpeed holds the speed at the first rising sample of the run.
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

                // fuelValue keeps the largest score, and maxSpeed2 keeps the highest speed.
                if (acceleration > fuelValue)
                    fuelValue = acceleration;
                if (speed > maxSpeed2) {
                    maxSpeed2 = speed;
                }
                // boostValue counts samples below 30, and errorCounter counts samples at 30 or
                // more.
                if (speed < 30)
                    boostValue++;
                else
                    errorCounter++;

            if (activeMode > 1) {
                appState.speedSum += speed;
                appState.speedSamples++;
                // Acceleration stays 0 unless a run was scored on this sample, so only scored runs
                // enter accelSum.
                if (acceleration != 0) {
                    appState.accelSum += acceleration;
                    appState.accelSamples++;
                    if (acceleration > appState.maxAccel)
                        appState.maxAccel = acceleration;
                }
                if (speed > appState.maxSpeed)
                    appState.maxSpeed = speed;
                if (speed < 30)
                    appState.slowSamples++;
                else
                    appState.fastSamples++;

                // Captures the first non-zero odometer reading seen, once.
                if(appState.startOdometer == 0 && odometer != 0)
                    appState.startOdometer = odometer;
            }
        }

        // Exits the process when activeMode is 0, even if active3 is false.
        if (activeMode == 0) {
            System.exit(0);
        }
    }

}
