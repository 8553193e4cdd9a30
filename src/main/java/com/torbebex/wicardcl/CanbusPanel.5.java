package com.torbebex.wicardcl;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import app.settings.SettingsProxy;

/**
 * Turns the latest bus frames in frameData into display state: speed, rpm, gear, odometer,
 * ignition state, fuel use and the lock and alarm indicators. Each frameData row is one frame
 * slot; byte 0 is a counter and the payload starts at byte 1.
 */
public class CanbusPanel {
    AppState appState;
    Activity activity;
    FrameLayout contentFrame;
    int mode = 0;
    SerialStatusReader connection;
    boolean active = false;
    boolean active2 = false;
    public int previousFuel = 0;
    public int frameIndex2 = 0;
    public int lastLevel = 0;
    public boolean alarmPending = false;
    public TextView speedText, engineSpeedText, consumptionLabel, averageLabel, coolantTempView, cvtText, hintText, infoText;
    public int odometer = 0;
    public String ignitionState = "";
    public String gear2 = "";
    public int coolantTemp2 = -40;
    public int speed = 0, engineRpm = 0, gear = 0;
    int accCounter = 0;
    public int activeMode = 0, lastKey = 0;
    public int textColor = Color.BLACK;
    public boolean enabled = false, alarmOn = false, active3 = false;
    public double accumulator = 0.0;
    public byte[][] frameData = new byte[50][10];
    boolean needInit = false;
    /**
     * 1000000 is the "nothing saved" value for the volume that was in force before reverse; any
     * other value is restored when reverse ends.
     */
    int volumeLevel = 1000000;
    boolean calibrated = false;
    boolean autoOnFlag = false;

    String engineStatusText = "-", placeholder = "-";
    int okColor = 0xff00ff00, speedRaw = 0, coolantTemp = 0, calibratedMid = 0;
    /**
     * Called once per cycle. With draw false the state is still updated but no text view is
     * touched.
     */
    public void updateDisplay(boolean draw) {

        // When appState is disabled, the bus is not decoded here at all.
        if (!appState.enabled) {
            updateReadings(draw);
            return;
        }
        // A 9 in byte 0 marks a new coolant frame; writing 8 makes sure it is converted only once.
        // Raw 200 gives (200 - 80) / 2 = 60.
        if (frameData[15][0] == 9) {
            coolantTemp2 = frameData[15][1] & 0xff;
            coolantTemp2 = (coolantTemp2 - 80) / 2;
            frameData[15][0] = 8;
            if (activeMode > 1) {
                // Keeps the highest reading in tempOffset and the lowest in tpmsPressure, but only
                // when activeMode is above 1.
                if (coolantTemp2 > appState.tempOffset) {
                    appState.tempOffset = coolantTemp2;
                } else if (coolantTemp2 < appState.tpmsPressure) {
                    appState.tpmsPressure = coolantTemp2;
                }
            }
        }
        //calculate speed/gear/temperature/fuel average

        speed = (int) ((frameData[40][6] & 0xff) + (frameData[40][6] & 0xff) * 0.03);
        // Byte 0 of frame 40 counts down as the frame ages. Below 7, speeds under 20 read as 0;
        // below 4, every speed reads as 0. Raw 100 gives 100 + 3 = 103.
        if (frameData[40][0] < 7) {
            if (speed < 20) speed = 0;
            else {
                if (frameData[40][0] < 4) speed = 0;
                frameData[40][0]--;
            }
        } else frameData[40][0]--;
        byte cc = frameData[40][1];
        if (mode == 1 || mode == 2) {
            // The 16-bit value is little-endian: bytes 0x10, 0x27 give 10000.
            engineRpm = (frameData[40][4] & 0xff) | ((frameData[40][5] & 0xff) << 8);
            if (active) {
                // active mirrors the door-lock icon's visibility, so the view is looked up and
                // changed only when bit 0x10 flips in a frame newer than 4.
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
            // Maps the value onto a 3..100 scale, highest near 2900: 10000 gives 3 + 7000 * 98 /
            // 14100 = 51. At or below 2900 the result is 105.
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
            // Rpm is derived from the speedRaw / speed ratio: 1500 / 50 = 30, so 17000 - 375000 /
            // 30 = 4500. Without usable input it settles at a random 16000..16999.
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
                // The scaled ratio is matched against fixed bands. 9 is shown as "R" further down
                // and 0 as "N". For example, speedRaw 2000 at speed 30 gives 44933, which is gear
                // 2.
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
                else if (gear > 800000 && gear < 1000000) gear = 1;
                else if (gear > 44000 && gear < 48000) gear = 2;
                else if (gear > 30000 && gear < 38000) gear = 3;
                else if (gear > 23000 && gear < 28000) gear = 4;
                else if (gear > 16000 && gear < 22000) gear = 5;
                else gear = 0;
            } else gear = 0;
        }
        // The whole process ends here whenever activeMode is 0; nothing below runs.
        if (activeMode == 0) {
            System.exit(0);
        }
        // The odometer is a 32-bit little-endian value in bytes 1..4. checkTimeouts runs only on
        // the first read from a frame aged 7 or more while the odometer is still 0.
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

        gear2 = keyLabel(frameData[40][2] & 0x3C);
        // Reverse caps the volume at 6 and restores the saved level when reverse ends. If the
        // volume is already 6 or less, nothing is saved, so nothing is restored. Skipped when
        // mainMode has low nibble 2 and high nibble 5.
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
                    // accCounter stops at 5.
                    if (accCounter != 5) accCounter++;
                    if ((frameData[30][6] & 0x10) == 0 && (frameData[30][8] & 0x8) == 0 && (frameData[30][2] & 0x40) == 0 && (frameData[30][1] & 0x40) == 0 && (frameData[30][2] & 1) == 0) {
                        active3 = false;
                        ignitionState = "OFF";
                    }
                }
            } else ignitionState = "OFF";
            // The start bit overrides every other state. Otherwise, movement in a fresh speed
            // frame forces "ON" and sets autoOnFlag.
            if ((frameData[10][8] & 0x8) == 0x8) ignitionState = "START";
            else if (frameData[40][0] > 7 && speed > 0 && !ignitionState.equals("ON")) {
                ignitionState = "ON";
                autoOnFlag = true;
            }
        } else {
            // Without decoded ignition bits, speedRaw above 700 counts as running. appendRecord(1)
            // fires only on the change into active3.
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
            // active3 does not outlast the "ON" state.
            if (!ignitionState.equals("ON")) active3 = false;
            if (mode == 3 && appState.carModel == 0) {
                if (calibratedMid != 0 && odometer != 0) {
                    if (calibrated) {
                        calibrated = false;
                        // The first pass stores a baseline. Fuel is scaled so that 255 means
                        // 4200000; 128 gives 2108235.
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
                            // If the previous reference is larger than the litres last seen, the
                            // current reference becomes the "last" one and a new one starts.
                            // Otherwise both are reset.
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
                        // Updates every 8th count of frameIndex2. 255 shows 42.
                        if ((frameIndex2 & 0x7) == 0)
                            hintText.setText("" + ((calibratedMid * 42) / 255));
                    }
                    // frameIndex2 counts down 1200 calls between consumption samples.
                    if (frameIndex2 != 0) {
                        frameIndex2--;
                    } else {
                        // A rising level skips the calculation but still becomes the new
                        // previousFuel.
                        if (calibratedMid > previousFuel) {
                        } else {
                            if (lastLevel == 0) {
                                consumptionLabel.setText("--");
                            } else if (odometer - lastLevel < 5000) consumptionLabel.setText("High");
                            else {
                                // Integer division comes before the double, so one decimal
                                // survives. A drop of 5 over 10000 gives 805000 / 10000 = 80,
                                // which shows as 8.0. Results above 17, or distances under 5000,
                                // show "High".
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
                        // The countdown restarts only once a starting odometer exists.
                        if (lastLevel != 0) frameIndex2 = 1200;
                    }
                }
            } else {
                if (draw) {
                    if (calibratedMid == 0 || calibratedMid == 255) {
                    } else {
                        // Models 5 and up use a full-scale value of 50 instead of 42.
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
                // Truncates to two decimals and keeps the truncated value: 12.3456 becomes 12.34.
                // Shown only while within 7 of the current speed.
                if (Math.abs(speed - accumulator) < 7) {
                    accumulator = (int) (accumulator * 100);
                    accumulator /= 100.0;
                    averageLabel.setText("" + accumulator);
                } else averageLabel.setText("--");
            }

            if (ignitionState.equals("ON")) {
                // The first 5 "ON" draws reset the dials; gear and rpm text start after that.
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
                            // A gear value under 15 counts as having no reading.
                            if (speed == 0 || gear < 15) {
                                engineSpeedText.setText("--");
                                if (appState.mainType == 6 || appState.mainType == 5)
                                    appState.topSpeedView.setSpeed(8.0);
                            } else {

                                // speedRaw is overwritten here, and the next call's gear ratio
                                // reads this value. Rpm 10000 at raw speed 60 gives 6000, shown as
                                // 6.0, with 75 passed to the dial.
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
            // textColor caches the background. The early returns skip an unchanged
            // setBackgroundColor, and they only work because this is the last step of the method.
            // Green means alarm on while in P, N or ACC; otherwise the background is orange-red,
            // both half transparent.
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
}
