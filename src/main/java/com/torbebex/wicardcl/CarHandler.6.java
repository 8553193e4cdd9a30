package com.torbebex.wicardcl;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.TextView;

import d.d.a.HostActivity;
import java.lang.reflect.Array;

public class CarHandler {
    public Activity activity;

    public long checkStartTime = 0L;
    public String gear = "";
    public String ignitionState = "";
    public double averageSpeed = 0.0d;
    public boolean engineRunning = false;
    public HostActivity carState = null;
    public int displayMode = 0;
    public int appState = 0;
    public boolean dirty = false;
    public boolean active = false;
    public int onCounter = 0;
    public ImageButton menuButton = null;
    public TextView speedText = null;
    public TextView avgConsumptionView = null;
    public TextView engineWarningText = null;
    public TextView clutchStatusText = null;
    public TextView airbagStatusText = null;
    public TextView powerStatusText = null;
    public TextView cvtStatusText = null;
    public long lastUpdateTime = 0L;
    public int authorized = 0;
    public int accStableCount = 0;

    public char keyChar = '\0';
    public byte[][] frameData = (byte[][]) Array.newInstance(byte.class, 50, 10);
    public int[] commandCodes = new int[50];
    public int[] commandDelays = new int[50];
    public int entryCount;
    public boolean escapeNext = false;
    public boolean pendingFlag = false;
    public int checksum = 0;
    public int readingIndex = 0;
    public int canCommand = 0;
    public byte[] canData;
    public byte[] rxBuffer;
    public int alertCount;
    public int alarmFlags = 0;
    public int maxSpeed = 0;
    public int coolantTemp = -40;
    public int speed = 0;
    public int engineRpm = 0;
    public int odometer = 0;
    public int aveSpeed = 0;
    public int aveSpeedCounter = 0;
    public int previousSpeed = 0;
    public int rampStartSpeed = 0;
    public int rampCounter = 0;
    public double accelSum = 0.0d;
    public int accelCount = 0;
    public double avgSpeed = 0.0d;
    public int lowSpeedCount = 0;
    public int highSpeedCount = 0;
    public int batteryVoltage = 0;
    public int[] obdStatusBytes = new int[4];
    public boolean checkDone = false;
    public boolean commError = false;
    public int expectedFrameSize = 0;
    public int bytesReceived = 0;
    public boolean linkActive = false;
    public int timeoutSeconds = 60;
    public int eventSeq = 0;
    public int counter;
    public int statusCode;
    public int frameCount;
    public int rawValue;
    public int configValue;
    public int coolantRaw = 0;


    public void updateSpeedDisplay() {
        if (this.frameData[15][0] == 9) {
            this.coolantTemp = ((this.frameData[15][1] & 255) - 80) / 2;
            this.frameData[15][0] = 8;
        }
        this.speed = this.frameData[40][6] & 255;
        this.speed = (int) (((double) this.speed) + (((double) this.speed) * 0.03d));
        if (this.frameData[40][0] < 7) {
            if (this.speed < 20) {
                this.speed = 0;
            } else {
                if (this.frameData[40][0] < 4) {
                    this.speed = 0;
                }
                this.frameData[40][0]--;
            }
        } else {
            this.frameData[40][0]--;
        }
        this.speedText.setText("" + this.speed);
        if (Math.abs(((double) this.speed) - this.averageSpeed) < 7.0d) {
            this.averageSpeed = (double) ((int) (this.averageSpeed * 100.0d));
            this.averageSpeed /= 100.0d;
            this.avgConsumptionView.setText("" + this.averageSpeed);
        } else {
            this.avgConsumptionView.setText("--");
        }
        if (this.carState.speedGaugeMode != 0) {
            this.carState.speedGauge.setSpeed(this.speed);
        }
    }

    public void checkSensorTimes() {
        if (this.authorized > 0) {
            try {
                int i = this.odometer / 1000;
                boolean flag = true;
                for (int i2 = 0; i2 < this.entryCount && i2 != 50; i2++) {
                    int i3 = this.commandCodes[i2] - i;
                    int i4 = this.commandDelays[i2] - this.alertCount;
                    if (i3 <= 0 || i4 <= 0) {
                        if ((this.alarmFlags & 16) == 0) {
                            this.alarmFlags |= 32;
                        }
                        flag = false;
                    }
                }
                if (flag && (this.alarmFlags & 16) != 0) {
                    this.alarmFlags |= 48;
                }
            } catch (Exception exception) {
                exception.toString();
            }
        }
    }

    public void accumulateStats() {
        double speedChange = 0.0d;
        if (this.engineRunning) {
            this.aveSpeed += this.speed;
            this.aveSpeedCounter++;
            if (this.displayMode == 0) {
                if ((this.rampCounter & 1) != 0) {
                    this.rampCounter++;
                } else {
                    if (this.speed > this.previousSpeed) {
                        if (this.rampCounter == 0) {
                            this.rampStartSpeed = this.speed;
                        }
                        this.rampCounter++;
                    } else {
                        if (this.rampCounter >= 4) {
                            speedChange = ((double) (this.previousSpeed - this.rampStartSpeed)) * 2.0d / ((double) this.rampCounter);
                            this.accelSum += speedChange;
                            this.accelCount++;
                        }
                        this.rampCounter = 0;
                    }
                    this.previousSpeed = this.speed;
                }
            } else {
                if (this.speed > this.previousSpeed) {
                    if (this.rampCounter == 0) {
                        this.rampStartSpeed = this.speed;
                    }
                    this.rampCounter++;
                } else {
                    if (this.rampCounter >= 5) {
                        speedChange = ((double) (this.previousSpeed - this.rampStartSpeed)) * 2.0d / ((double) this.rampCounter);
                        this.accelSum += speedChange;
                        this.accelCount++;
                    }
                    this.rampCounter = 0;
                }
                this.previousSpeed = this.speed;
            }
            if (speedChange > this.avgSpeed) {
                this.avgSpeed = speedChange;
            }
            if (this.speed > this.maxSpeed) {
                this.maxSpeed = this.speed;
            }
            if (this.speed < 30) {
                this.lowSpeedCount++;
            } else {
                this.highSpeedCount++;
            }
            if (this.authorized > 1) {
                carState.speedSum += this.speed;
                carState.speedSampleCount++;
                if (speedChange != 0.0d) {
                    carState.accelSum += speedChange;
                    carState.accelSampleCount++;
                    if (speedChange > carState.maxAccel) {
                        carState.maxAccel = speedChange;
                    }
                }
                if (this.speed > carState.maxSpeed) {
                    carState.maxSpeed = this.speed;
                }
                if (this.speed < 30) {
                    carState.lowSpeedCount++;
                } else {
                    carState.highSpeedCount++;
                }
                if (carState.startOdometer == 0 && this.odometer != 0) {
                    carState.startOdometer = this.odometer;
                }
            }
        }
        if (this.authorized == 0) {
            System.exit(0);
        }
    }

    public void updateWarnings(boolean refreshDisplays) {
        if (this.displayMode == 1) {
            if (this.ignitionState.equals("START")) {
                if (this.keyChar < 5) {
                    char c = (char) (this.keyChar + 1);
                    this.keyChar = c;
                    carState.startTicks = c;
                } else {
                    if ((this.alarmFlags & 1) == 0) {
                        this.keyChar = 30;
                        this.powerStatusText.setText("Long Start");
                        this.powerStatusText.setTextColor(-30584);
                        this.alarmFlags |= 2;
                        carState.raiseAlarm((byte) 5);
                    }
                    carState.startTicks++;
                }
            } else if (this.keyChar > 0) {
                this.keyChar = (char) (this.keyChar - 1);
                if (this.keyChar == 5 && (this.alarmFlags & 1) != 0) {
                    this.alarmFlags |= 3;
                    carState.signalAlarm((byte) 4);
                }
            }
        }
        if (this.ignitionState.equals("ON")) {
            if (this.checkDone) {
                if (this.displayMode == 0) {
                    if (!carState.warningsEnabled) {
                        return;
                    }
                    String engineWarning;
                    if (this.coolantRaw >= 160 && this.engineRunning) {
                        if ((this.alarmFlags & 1) == 0) {
                            this.alarmFlags |= 2;
                            carState.raiseAlarm((byte) 6);
                        }
                        engineWarning = "Engine High Temperature ";
                    } else {
                        engineWarning = "";
                    }
                    if ((this.obdStatusBytes[0] & 0x80) != 0) {
                        if ((this.alarmFlags & 1) == 0) {
                            this.alarmFlags |= 2;
                            carState.raiseAlarm((byte) 7);
                        }
                        engineWarning = engineWarning + "OBD Warning";
                    }
                    if (engineWarning != "") {
                        this.engineWarningText.setText(engineWarning);
                        if (refreshDisplays) {
                            this.engineWarningText.setTextColor(-30584);
                        }
                    } else if (refreshDisplays) {
                        this.engineWarningText.setTextColor(-16711936);
                    }
                    String alarmMessage = "";
                    if (this.batteryVoltage != 0) {
                        if (this.engineRunning) {
                            if (this.batteryVoltage < 130) {
                                this.keyChar++;
                                if (this.keyChar > 3) {
                                    if ((this.alarmFlags & 1) == 0) {
                                        this.alarmFlags |= 2;
                                        carState.raiseAlarm((byte) 7);
                                    }
                                    alarmMessage = "Low voltage";
                                }
                            } else if (this.batteryVoltage > 170) {
                                this.keyChar++;
                                if (this.keyChar > 3) {
                                    if ((this.alarmFlags & 1) == 0) {
                                        this.alarmFlags |= 2;
                                        carState.raiseAlarm((byte) 7);
                                    }
                                    alarmMessage = "High voltage";
                                }
                            } else {
                                this.keyChar = '\u0000';
                            }
                        } else if (this.batteryVoltage < 120) {
                            this.keyChar++;
                            if (this.keyChar > 3) {
                                if ((this.alarmFlags & 1) == 0) {
                                    this.alarmFlags |= 2;
                                    carState.raiseAlarm((byte) 7);
                                }
                                alarmMessage = "Low voltage";
                            }
                        } else if (this.batteryVoltage > 130) {
                            this.keyChar++;
                            if (this.keyChar > 3) {
                                if ((this.alarmFlags & 1) == 0) {
                                    this.alarmFlags |= 2;
                                    carState.raiseAlarm((byte) 7);
                                }
                                alarmMessage = "High voltage";
                            }
                        } else {
                            this.keyChar = '\u0000';
                        }
                        this.batteryVoltage = 0;
                    }
                    if (alarmMessage != "") {
                        this.powerStatusText.setText(alarmMessage);
                        if (refreshDisplays) {
                            this.powerStatusText.setTextColor(-30584);
                        }
                    } else if (refreshDisplays) {
                        this.powerStatusText.setTextColor(-16711936);
                    }
                } else {
                    String message4;
                    if (this.coolantRaw >= 160 && this.engineRunning) {
                        if ((this.alarmFlags & 1) == 0) {
                            this.alarmFlags |= 2;
                            carState.raiseAlarm((byte) 6);
                        }
                        message4 = "Engine High Temperature ";
                    } else {
                        message4 = "";
                    }
                    if (this.frameData[40][0] > 6 && (this.frameData[40][3] & 2) == 2) {
                        if ((this.alarmFlags & 1) == 0) {
                            this.alarmFlags |= 2;
                            carState.raiseAlarm((byte) 7);
                        }
                        message4 = message4 + "OBD Warning";
                    } else if (this.commError) {
                        if ((this.alarmFlags & 1) == 0) {
                            this.alarmFlags |= 2;
                            carState.raiseAlarm((byte) 7);
                        }
                        message4 = message4 + "Comminucation error!";
                    }
                    if (message4 != "") {
                        this.engineWarningText.setText(message4);
                        if (refreshDisplays) {
                            this.engineWarningText.setTextColor(-30584);
                        }
                    } else if (refreshDisplays) {
                        this.engineWarningText.setTextColor(-16711936);
                    }
                    String clutchStatus = "";
                    if (this.frameData[40][0] > 7 && (this.frameData[40][3] & 1) == 1) {
                        if ((this.alarmFlags & 1) == 0) {
                            this.alarmFlags |= 2;
                            carState.raiseAlarm((byte) 8);
                        }
                        clutchStatus = "CVT Warning ";
                    }
                    if (this.frameData[40][0] > 7 && (this.frameData[40][3] & 4) == 4) {
                        if ((this.alarmFlags & 1) == 0) {
                            this.alarmFlags |= 2;
                            carState.raiseAlarm((byte) 9);
                        }
                        clutchStatus = clutchStatus + "Clutch Overheat ";
                    }
                    if (this.frameData[40][0] > 7 && (this.frameData[40][3] & 8) == 8) {
                        if ((this.alarmFlags & 1) == 0) {
                            this.alarmFlags |= 2;
                            carState.raiseAlarm((byte) 10);
                        }
                        clutchStatus = clutchStatus + "CVT Overheat ";
                    }
                    if (clutchStatus != "") {
                        this.cvtStatusText.setText(clutchStatus);
                        if (refreshDisplays) {
                            this.cvtStatusText.setTextColor(-30584);
                        }
                    } else if (refreshDisplays) {
                        if (this.cvtStatusText.getText().toString().contains("Normal")) {
                            if (this.displayMode == 3) {
                                clutchStatus = clutchStatus + "Normal [" + this.engineRpm + "] ";
                            } else {
                                clutchStatus = clutchStatus + "Normal [" + this.gear + "-" + this.engineRpm + "] ";
                            }
                            if (this.frameData[40][1] != 0) {
                                clutchStatus = clutchStatus + "HAC(" + this.frameData[40][1] + ") ";
                            }
                            if ((this.frameData[40][2] & 0x40) == 64) {
                                clutchStatus = clutchStatus + "Snow Mode";
                            }
                            this.cvtStatusText.setText(clutchStatus);
                        }
                        this.cvtStatusText.setTextColor(-16711936);
                    }
                    String cvtWarning = "";
                    if (this.frameData[40][0] > 7 && (this.displayMode == 1 || this.displayMode == 2)) {
                        if ((this.frameData[40][2] & 2) == 0) {
                            if ((this.alarmFlags & 1) == 0) {
                                this.alarmFlags |= 2;
                                carState.raiseAlarm((byte) 11);
                            }
                            cvtWarning = "Cut Off";
                        }
                    }
                    if (cvtWarning != "") {
                        this.clutchStatusText.setText(cvtWarning);
                        if (refreshDisplays) {
                            this.clutchStatusText.setTextColor(-30584);
                        }
                    } else if (refreshDisplays) {
                        this.clutchStatusText.setTextColor(-16711936);
                    }
                    if (this.frameData[10][0] > 7) {
                        this.frameData[10][0]--;
                    }
                    String keyStatus = "";
                    if (this.frameData[10][0] > 7 && (this.frameData[10][5] & 16) == 16) {
                        if ((this.alarmFlags & 1) == 0) {
                            this.alarmFlags |= 2;
                            carState.raiseAlarm((byte) 12);
                        }
                        keyStatus = "PEPS Error ";
                    }
                    if (this.frameData[10][0] > 7 && (this.frameData[10][6] & 1) == 1) {
                        if ((this.alarmFlags & 1) == 0) {
                            this.alarmFlags |= 2;
                            carState.raiseAlarm((byte) 13);
                        }
                        keyStatus = keyStatus + "Steer Lock Error ";
                    }
                    if (this.frameData[10][0] > 7 && (this.frameData[10][2] & 32) == 32) {
                        if ((this.alarmFlags & 1) == 0) {
                            this.alarmFlags |= 2;
                            carState.raiseAlarm((byte) 14);
                        }
                        keyStatus = keyStatus + "Remote Not Detected ";
                    }
                    if (this.frameData[10][0] > 7 && (this.frameData[10][2] & 64) == 64) {
                        if ((this.alarmFlags & 1) == 0) {
                            this.alarmFlags |= 2;
                            carState.raiseAlarm((byte) 15);
                        }
                        keyStatus = keyStatus + "Remote Low Battery ";
                    }
                    if (this.keyChar >= 5) {
                        keyStatus = keyStatus + "Long Start";
                    }
                    if (keyStatus != "") {
                        this.powerStatusText.setText(keyStatus);
                        if (refreshDisplays) {
                            this.powerStatusText.setTextColor(-30584);
                        }
                    } else if (refreshDisplays) {
                        this.powerStatusText.setTextColor(-16711936);
                    }
                    if (this.frameData[20][0] > 7) {
                        this.frameData[20][0]--;
                    }
                    String airbagStatus = "";
                    if (this.frameData[20][0] > 7 && (this.displayMode == 1 || this.displayMode == 2)) {
                        if ((this.frameData[20][2] & 7) != 0) {
                            if ((this.alarmFlags & 1) == 0) {
                                this.alarmFlags |= 2;
                                carState.raiseAlarm((byte) 16);
                            }
                            airbagStatus = "Crash! ";
                        }
                    }
                    if (this.frameData[20][0] > 7 && (this.frameData[20][6] & 2) == 2) {
                        if ((this.alarmFlags & 1) == 0) {
                            carState.raiseAlarm((byte) 17);
                            this.alarmFlags |= 2;
                        }
                        airbagStatus = airbagStatus + "Airbag Error ";
                    }
                    if (this.frameData[20][0] > 7 && (this.frameData[20][6] & 4) == 4) {
                        if ((this.alarmFlags & 1) == 0) {
                            carState.raiseAlarm((byte) 18);
                            this.alarmFlags |= 2;
                        }
                        airbagStatus = airbagStatus + "Passenger Airbag Is Off ";
                    }
                    if (airbagStatus != "") {
                        this.airbagStatusText.setText(airbagStatus);
                        if (refreshDisplays) {
                            this.airbagStatusText.setTextColor(-30584);
                        }
                    } else if (refreshDisplays) {
                        this.airbagStatusText.setTextColor(-16711936);
                    }
                }
                return;
            }
            // Show "Checking..." for the first ten seconds after ignition on
            if (this.checkStartTime == 0L || System.currentTimeMillis() - this.checkStartTime <= 10000L) {
                if (this.checkStartTime == 0L) {
                    this.checkStartTime = System.currentTimeMillis();
                    if ((this.alarmFlags & 1) != 0) {
                        this.alarmFlags |= 3;
                    }
                }
                if (refreshDisplays) {
                    this.engineWarningText.setText("Checking...");
                    this.cvtStatusText.setText("Checking...");
                    this.clutchStatusText.setText("Checking...");
                    this.powerStatusText.setText("Checking...");
                    this.airbagStatusText.setText("Checking...");
                    this.commError = false;
                }
                return;
            }
            this.checkDone = true;
            this.engineWarningText.setText("Normal");
            this.engineWarningText.setTextColor(-16711936);
            this.cvtStatusText.setText("Normal");
            this.cvtStatusText.setTextColor(-16711936);
            this.clutchStatusText.setText("Normal");
            this.clutchStatusText.setTextColor(-16711936);
            this.powerStatusText.setText("Normal");
            this.powerStatusText.setTextColor(-16711936);
            this.airbagStatusText.setText("Normal");
            this.airbagStatusText.setTextColor(-16711936);
        } else {
            this.checkStartTime = 0L;
            this.checkDone = false;
        }
    }

    public int parseFrames() {
        try {
            if (this.bytesReceived == 4096) {
                this.bytesReceived = 0;
            }
            if (!this.linkActive && this.timeoutSeconds > 6) {
                this.timeoutSeconds = 2;
            }
            if (this.timeoutSeconds > 0) {
                this.timeoutSeconds--;
                if (this.timeoutSeconds == 0) {
                    startReader();
                    this.timeoutSeconds = 60;
                } else if (this.timeoutSeconds == 1) {
                    stopThreads();
                }
            }
            this.canCommand = 0;
            int processed = 0;
            // Frames start with 126 and end with 127; 125 escapes the following byte
            while (this.expectedFrameSize != this.bytesReceived) {
                processed++;
                if (processed == 4000) {
                    this.readingIndex = 0;
                    this.checksum = 0;
                    this.escapeNext = false;
                    this.expectedFrameSize = 0;
                    this.bytesReceived = 0;
                    stopThreads();
                    this.timeoutSeconds = 6;
                    break;
                }
                if (this.readingIndex == 1024) {
                    this.readingIndex = 0;
                    this.checksum = 0;
                    this.escapeNext = false;
                }
                if (this.escapeNext) {
                    this.escapeNext = false;
                    this.canData[this.readingIndex++] = (byte) (this.rxBuffer[this.expectedFrameSize] + 125);
                    this.checksum += this.canData[this.readingIndex - 1] & 255;
                } else if (this.rxBuffer[this.expectedFrameSize] == 126) {
                    this.readingIndex = 0;
                    this.checksum = 0;
                    this.escapeNext = false;
                    this.canData[this.readingIndex++] = this.rxBuffer[this.expectedFrameSize];
                } else if (this.rxBuffer[this.expectedFrameSize] == 125) {
                    this.escapeNext = true;
                } else if (this.readingIndex != 0) {
                    this.canData[this.readingIndex++] = this.rxBuffer[this.expectedFrameSize];
                    if (this.rxBuffer[this.expectedFrameSize] == 127) {
                        this.checksum -= this.canData[this.readingIndex - 2] & 255;
                        this.checksum &= 255;
                        if (this.checksum == (this.canData[this.readingIndex - 2] & 255)) {
                            switch (this.canData[2]) {
                                case 35:
                                    handleKeyCode();
                                    break;
                                case 36:
                                    parseStatus();
                                    break;
                                case 48:
                                    storeFrame();
                                    break;
                            }
                        }
                        this.readingIndex = 0;
                        this.checksum = 0;
                        this.escapeNext = false;
                    } else {
                        this.checksum += this.rxBuffer[this.expectedFrameSize] & 255;
                    }
                }
                this.expectedFrameSize++;
                if (this.expectedFrameSize == 4096) {
                    this.expectedFrameSize = 0;
                    if (this.bytesReceived == 4096) {
                        this.bytesReceived = 0;
                    }
                }
            }
            if (this.canCommand == 172) {
                Intent intent = new Intent("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.HOME");
                this.activity.startActivity(intent);
            }
        } catch (Exception exception) {
            this.readingIndex = 0;
            this.checksum = 0;
            this.escapeNext = false;
            this.expectedFrameSize = 0;
            this.bytesReceived = 0;
            this.canCommand = 0;
            stopThreads();
            this.timeoutSeconds = 6;
        }
        return this.canCommand;
    }
}
