/*
 * Decodes car bus data into shared state, maps steering-key codes to commands and volume changes,
 * and runs a refuel dialog that saves fill-ups to shared preferences. Raw bytes arrive in canData.
 * storeFrame and handleMessage copy them into the frameData row that CanIds.frameIndex picks, and
 * readWord41 and readStatusByte30 read values back out of those rows. handleKeyCode and
 * parseStatus read canData directly and set canCommand or fields of connection. buildFaultText
 * turns dtcRaw into readable trouble codes shown in faultView. The methods assume the fields they
 * use, such as canData, connection, carState and activity, are set before they run.
 */
package com.torbebex.wicardcl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import car.bus.core.CanIds;
import car.bus.core.HostActivity;
import car.bus.core.RadioTuner;

import java.io.FileInputStream;
import java.lang.reflect.Array;

public class CarHandler {

    public int appState;
    public HostActivity carState;
    public TextView odoView;
    public TextView textR;
    public TextView faultView;
    public AudioManager audioManager;
    public Activity activity;
    public SharedPreferences.Editor prefsEditor;
    public int errorCount;
    public int alertCount;
    public RadioTuner connection;
    public FileInputStream inputStream;
    /**
     * Latest raw frame: byte 3 is a length, key code or flag byte, bytes 4 and 5 are a big-endian
     * frame id, and payload starts at byte 6.
     */
    public byte[] canData;
    public byte[] rxBuffer;
    public int displayMode = 0;
    public boolean dirty = false;
    public long lastUpdateTime = 0L;
    public int counterI = 0;
    public int counterK = 0;
    public int counterL = 0;
    public int counter = 0;
    public char keyChar = '\0';
    public boolean flagO = false;
    /**
     * Command chosen by handleKeyCode from the last key byte; 0 means no command.
     */
    public int canCommand = 0;
    public int startOdometer = 0;
    public int maxSpeed = 0;
    /**
     * Distance in thousandths of the unit typed in the refuel dialog, so 12345.6 is held as
     * 12345600.
     */
    public int odometer = 0;
    public String ignitionState = "";
    public double averageSpeed = 0.0;
    /**
     * One 10-byte row per frame index from CanIds.frameIndex; storeFrame puts a marker in byte 0
     * and payload in bytes 1 to 9.
     */
    public byte[][] frameData = (byte[][]) Array.newInstance(byte.class, 50, 10);
    public int[] commandCodes = new int[50];
    public int[] commandDelays = new int[50];
    public int aveSpeed = 0;
    public int aveSpeedCounter = 0;
    public double accelSum = 0.0;
    public int accelCount = 0;
    public double avgSpeed = 0.0;
    public int lowSpeedCount = 0;
    public int highSpeedCount = 0;
    /**
     * Hex text parsed by buildFaultText in 18-character entries.
     */
    public String dtcRaw = "";
    /**
     * Lowered to 6 by storeFrame when frame 40 carries the matching bit pattern.
     */
    public int timeoutSeconds = 60;
    /**
     * Little-endian 16-bit value taken from bytes 5 and 6 of frame row 39.
     */
    public int eventSeq = 0;

    /**
     * Builds and shows the dialog, and does nothing only when displayMode is 3 and carState.state
     * is 0 together. All saving happens in the Save handler.
     */
    public void showRefuelDialog() {
        if (displayMode != 3 || carState.state != 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(carState.activity);
            builder.setTitle(R.string.ref);
            builder.setMessage(R.string.refq);
            LinearLayout layout = new LinearLayout(carState.activity);
            layout.setOrientation(LinearLayout.VERTICAL);

            final EditText refLitersInput = new EditText(carState.activity);
            // refLit is stored as liters times 100000, and the integer division runs before the
            // string concatenation, so 4250000 shows as 42.
            refLitersInput.setText("" + carState.prefs.getInt("refLit", 0) / 100000);
            refLitersInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            layout.addView(refLitersInput);

            TextView odoTitle = new TextView(carState.activity);
            odoTitle.setText(R.string.odo);

            final EditText odoInput = new EditText(carState.activity);
            odoInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // odometer is in thousandths, so it is shown as whole units.
            odoInput.setText("" + odometer / 1000);

            // The odometer field is added only in mode 0, and the Save handler reads it only in
            // the same mode.
            if (displayMode == 0) {
                layout.addView(odoTitle);
                layout.addView(odoInput);
            }

            builder.setView(layout);
            builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The odometer is parsed before the refuel values are written, so the distance
                    // and refOdo below use the newly typed value. Text that is not a number leaves
                    // odometer as it was.
                    if (displayMode == 0) {
                        try {
                            odometer = (int) (Double.parseDouble(odoInput.getText().toString()) * 1000.0d);
                            // Goes to prefsEditor, not carState.editor, and is scaled by a further
                            // 100.
                            prefsEditor.putLong("lGPSOdo", odometer * 100L);
                            lastUpdateTime = 0L;
                        } catch (NumberFormatException e) {
                        }
                    }
                    if (refLitersInput.getText() != null && !refLitersInput.getText().toString().equals("") && !refLitersInput.getText().toString().equals("")) {
                        // Copies the current refuel record into the lastref keys before it is
                        // overwritten below.
                        carState.editor.putLong("lastrefDate", carState.prefs.getLong("refDate", 0L));
                        carState.editor.putInt("lastrefLit", carState.prefs.getInt("refLit", 0));
                        carState.editor.putInt("lastrefOdo", carState.prefs.getInt("refOdo", 0));

                        // A refDate of 0 means no earlier refuel is stored, so no average can be
                        // computed.
                        if (carState.prefs.getLong("refDate", 0L) != 0L) {
                            AlertDialog.Builder avgBuilder = new AlertDialog.Builder(carState.activity);
                            int liters = carState.prefs.getInt("refLit", 0);
                            // Example: refLit 4000000 (40 L), distance 12500000 - 12000000 =
                            // 500000. The consumption is 40000000, and 40000000 / 500000 = 80 as
                            // an int, so the dialog shows 8.0. The integer division keeps one
                            // decimal place.
                            int consumption = liters * 10;
                            int distance = odometer - carState.prefs.getInt("refOdo", 0);
                            // Skips the average when the odometer has not moved past the stored
                            // refuel point. This also avoids dividing by zero.
                            if (distance > 0) {
                                float avgConsumption = consumption / distance / 10.0f;
                                avgBuilder.setTitle(R.string.avef);
                                avgBuilder.setMessage(avgConsumption + " Lit/100Km");
                                avgBuilder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                avgBuilder.show();
                            }
                        }
                        if (carState.pendingRefuel) {
                            carState.showRefuel();
                        }
                        // The new record replaces the one copied to lastref above. The date is
                        // offset by carState.refStartTime.
                        carState.editor.putLong("refDate", System.currentTimeMillis() - carState.refStartTime);
                        carState.editor.putInt("refLit", (int) (Float.parseFloat(refLitersInput.getText().toString()) * 100000.0f));
                        carState.editor.putInt("refOdo", odometer);
                    }
                    // Commits only carState.editor. If the liters field was empty, nothing was
                    // added to it.
                    carState.editor.apply();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
    }

    /**
     * Implemented in native code reached through JNI and has no Java body.
     */
    public native int initCar();

    /**
     * Assembles a little-endian 32-bit int from payload bytes 1 to 4 of row 41. These are canData
     * bytes 6 to 9 as storeFrame copied them. The result is negative when the top bit of byte 4 is
     * set.
     */
    public int readWord41() {
        return (frameData[41][1] & 0xff) | ((frameData[41][2] & 0xff) << 8) | ((frameData[41][3] & 0xff) << 16) | ((frameData[41][4] & 0xff) << 24);
    }

    /**
     * Maps the listed multiples of 4 to gear labels. Every other value, including 0, returns "R".
     */
    public String gearName(int data30) {
        switch (data30) {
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

    /**
     * Unsigned payload byte 4 of row 30, which is canData byte 9 of the last frame stored there.
     */
    public int readStatusByte30() {
        return frameData[30][4] & 0xff;
    }

    public final void storeFrame() {
        // The big-endian id from canData bytes 4 and 5 picks the row. Indices outside 0 to 49 are
        // dropped without any change.
        int data3int = ((canData[4] & 0xff) << 8) + (canData[5] & 0xff);
        int data3 = CanIds.frameIndex(data3int);
        if (data3 < 0 || data3 >= frameData.length) {
            return;
        }

        // For index 0 the raw id is also echoed into row 1, with marker 100 in byte 0 and the id
        // in bytes 2 and 3.
        if (data3 == 0) {
            frameData[1][0] = 100;
            byte[] bArr = frameData[1];
            bArr[2] = canData[4];
            bArr[3] = canData[5];
        }
        // Byte 0 is the marker for frames stored by this method. handleMessage instead writes
        // payload into byte 0.
        frameData[data3][0] = 9;
        // payload length is in byte 3, payload starts at byte 6
        int i = Math.min((canData[3] & 0xff) + 6, canData.length);
        for (int j = 6; j < i; j++) {
            frameData[data3][j - 5] = canData[j];
            if (j == 14) {
                break;
            }
        }

        // The mask keeps bits 2 to 5 of payload byte 2, and the frame counts only when those bits
        // equal 40.
        if (data3 == 40 && (frameData[40][2] & 0x3c) == 40) {
            stopThreads();
            timeoutSeconds = 6;
        } else if (data3 == 39) {
            eventSeq = frameData[39][5] & 0xff;
            eventSeq |= (frameData[39][6] & 0xff) << 8;
        }
    }

    // adjustVolume: 1 raises, -1 lowers, 101 toggles mute; flags 5 show UI and play a sound
    public void handleKeyCode() {
        // Each key appears as two codes 128 apart that behave the same: 2/130 toggle mute, 3/131
        // give 172, 48/176 give 93, 49/177 give 13, and 51/179 give 92. The codes 6/134 and 7/135
        // also raise or lower the volume. Unknown codes reset canCommand to 0.
        int dataB = canData[3] & 0xff;
        // When dataB is 3, every test is skipped and control reaches the final assignment of 172.
        if (dataB != 2) {
            if (dataB != 3) {
                if (dataB != 48) {
                    if (dataB != 49) {
                        if (dataB == 51 || dataB == 179) {
                            canCommand = 92;
                            return;
                        } else if (dataB != 130) {
                            if (dataB != 131) {
                                if (dataB != 176) {
                                    if (dataB != 177) {
                                        // Passed as the direction for lowering the volume.
                                        int volumeDown = -1;
                                        switch (dataB) {
                                            case 6:
                                                canCommand = 23;
                                                audioManager.adjustVolume(1, 5);
                                                return;
                                            case 7:
                                                canCommand = 24;
                                                audioManager.adjustVolume(volumeDown, 5);
                                                return;
                                            case 8:
                                                canCommand = 20;
                                                return;
                                            case 9:
                                                canCommand = 19;
                                                return;
                                            default:
                                                switch (dataB) {
                                                    case 134:
                                                        canCommand = 23;
                                                        audioManager.adjustVolume(1, 5);
                                                        return;
                                                    case 135:
                                                        canCommand = 24;
                                                        audioManager.adjustVolume(volumeDown, 5);
                                                        return;
                                                    case 136:
                                                        canCommand = 20;
                                                        return;
                                                    case 137:
                                                        canCommand = 19;
                                                        return;
                                                    default:
                                                        canCommand = 0;
                                                        return;
                                                }
                                        }
                                    } else {
                                        canCommand = 13;
                                        return;
                                    }
                                }
                                canCommand = 93;
                                return;
                            }
                            canCommand = 172;
                            return;
                        } else {
                            canCommand = 0;
                            audioManager.adjustVolume(101, 5);
                            return;
                        }
                    }
                    canCommand = 13;
                    return;
                }
                canCommand = 93;
                return;
            }
        } else {
            // Mute toggles clear canCommand, so no key command is left pending.
            canCommand = 0;
            audioManager.adjustVolume(101, 5);
            return;
        }
        canCommand = 172;
    }

    /**
     * Needs canData to hold at least 17 bytes. Byte 3 gives seven flag bits, bytes 4 and 5 a
     * big-endian word, byte 6 seven more flags, byte 7 a status byte, bytes 8 to 15 a label, and
     * byte 16 an extra byte.
     */
    public void parseStatus() {
        byte data2 = canData[3];
        int word1 = ((canData[4] & 0xff) << 8) | (canData[5] & 0xff);
        StringBuffer textBuffer = new StringBuffer();
        // Reads up to 8 label bytes and stops at the first zero. Each byte is cast straight to a
        // char, so bytes above 127 sign-extend to chars from U+FF80 up.
        for (int i = 0; i < 8; i++) {
            byte currentChar = canData[i + 8];
            if (currentChar == 0) {
                break;
            }
            textBuffer.append((char) currentChar);
        }
        String labelText = textBuffer.toString();
        byte dataF = canData[16];

        connection.doorOpen = (data2 & 1) != 0;
        connection.trunkOpen = (data2 & 2) != 0;
        connection.hoodOpen = (data2 & 4) != 0;
        connection.seatBelt = (data2 & 8) != 0;
        connection.brakeOn = (data2 & 16) != 0;
        connection.parkBrake = (data2 & 32) != 0;
        connection.lightsOn = (data2 & 64) != 0;
        connection.rawWord = word1;
        connection.headlights = (canData[6] & 1) != 0;
        connection.fogLights = (canData[6] & 2) != 0;
        connection.hazards = (canData[6] & 4) != 0;
        connection.wipers = (canData[6] & 8) != 0;
        connection.horn = (canData[6] & 16) != 0;
        connection.locked = (canData[6] & 32) != 0;
        connection.alarm = (canData[6] & 64) != 0;
        connection.statusByte = canData[7] & 0xff;
        connection.label = labelText;
        connection.extraByte = dataF & 0xff;
    }

    /**
     * Marks the current odometer as the trip start and clears the trip statistics. The odometer
     * itself and the refuel records are not touched.
     */
    public void resetTrip() {
        this.startOdometer = this.odometer;
        this.aveSpeed = 0;
        this.aveSpeedCounter = 0;
        this.accelSum = 0.0;
        this.accelCount = 0;
        this.maxSpeed = 0;
        this.avgSpeed = 0.0;
        this.lowSpeedCount = 0;
        this.highSpeedCount = 0;
    }

    public void handleMessage(byte[] messageData) {
        try {
            // Only 14-byte messages are decoded. Any other length just writes 14 into byte 0 of
            // row 1.
            if (messageData.length != 14) {
                this.frameData[1][0] = (byte) 14;
                return;
            }
            int framePara1int = ((messageData[0] & 0xff) << 8) + (messageData[1] & 0xff);
            int framePara1 = CanIds.frameIndex(framePara1int);
            if (framePara1 == 0) {
                this.frameData[1][2] = messageData[0];
                this.frameData[1][3] = messageData[1];
            }
            // Copies message bytes 2 to 11 into row bytes 0 to 9, so this overwrites the marker
            // byte that storeFrame uses. Bytes 12 and 13 are ignored.
            for (int i = 2; i < 12; i++) {
                this.frameData[framePara1][i - 2] = messageData[i];
            }
        } catch (Exception e) {
            e.toString();
        }
    }

    // each trouble code takes 18 characters in dtcRaw
    public void buildFaultText(int i) {
        String faultText = "";
        // Starts at offset i. Each entry holds six two-digit hex bytes, each followed by one
        // separator, and the substring reads need at least 17 characters in every entry.
        for (int j = i; j < dtcRaw.length(); j += 18) {
            // Bits 2 and 3 of the first hex digit pick the letter P, C, B or U, and bits 0 and 1
            // give the first digit of the code.
            int posB = Integer.decode("0x" + dtcRaw.substring(j, j + 1));
            int posC = posB & 12;
            String faultPrefix = posC == 0 ? "P" : posC == 4 ? "C" : posC == 8 ? "B" : "U";
            // Example: an entry starting "01 33" gives posB 0, so the letter is P, then 0, then
            // '1', then "33", which makes P0133.
            String faultCode = faultPrefix + (posB & 3) + dtcRaw.substring(j + 1, j + 2);
            faultCode = faultCode + dtcRaw.substring(j + 3, j + 5);
            // Adds the code and then all four remaining bytes in hex in brackets, followed by a
            // newline.
            faultText = faultText + (faultCode + " (0x" + dtcRaw.substring(j + 6, j + 8) + dtcRaw.substring(j + 9, j + 11) + dtcRaw.substring(j + 12, j + 14) + dtcRaw.substring(j + 15, j + 17) + ")") + "\n";
            if (faultCode.equals("P0000")) {
                faultText = faultText + activity.getResources().getString(R.string.P0000);
            } else if (faultCode.equals("P0100") || faultCode.equals("P0101") || faultCode.equals("P0102") || faultCode.equals("P0103") || faultCode.equals("P0104")) {
                faultText = faultText + activity.getResources().getString(R.string.P0100);
            } else if (faultCode.equals("P0110") || faultCode.equals("P0111") || faultCode.equals("P0112") || faultCode.equals("P0113") || faultCode.equals("P0114")) {
                faultText = faultText + activity.getResources().getString(R.string.P0110);
            } else if (faultCode.equals("P0120") || faultCode.equals("P0121") || faultCode.equals("P0122") || faultCode.equals("P0123") || faultCode.equals("P0124")) {
                faultText = faultText + activity.getResources().getString(R.string.P0122);
            } else if (faultCode.equals("P0128")) {
                faultText = faultText + activity.getResources().getString(R.string.P0128);
            } else if (faultCode.equals("P0130") || faultCode.equals("P0131") || faultCode.equals("P0132") || faultCode.equals("P0133") || faultCode.equals("P0134") || faultCode.equals("P0135")) {
                faultText = faultText + activity.getResources().getString(R.string.P0130);
            } else if (faultCode.equals("P0141")) {
                faultText = faultText + activity.getResources().getString(R.string.P0141);
            } else if (faultCode.equals("P0171") || faultCode.equals("P0172")) {
                faultText = faultText + activity.getResources().getString(R.string.P0171);
            } else if (faultCode.equals("P0174") || faultCode.equals("P0175")) {
                faultText = faultText + activity.getResources().getString(R.string.P0174);
            } else if (faultCode.equals("P0299")) {
                faultText = faultText + activity.getResources().getString(R.string.P0299);
            } else if (faultCode.equals("P0300")) {
                faultText = faultText + activity.getResources().getString(R.string.P0300);
            } else if (faultCode.equals("P0301")) {
                faultText = faultText + activity.getResources().getString(R.string.P0301);
            } else if (faultCode.equals("P0302")) {
                faultText = faultText + activity.getResources().getString(R.string.P0302);
            } else if (faultCode.equals("P0303")) {
                faultText = faultText + activity.getResources().getString(R.string.P0303);
            } else if (faultCode.equals("P0304")) {
                faultText = faultText + activity.getResources().getString(R.string.P0304);
            } else if (faultCode.equals("P0305")) {
                faultText = faultText + activity.getResources().getString(R.string.P0305);
            } else if (faultCode.equals("P0306")) {
                faultText = faultText + activity.getResources().getString(R.string.P0306);
            } else if (faultCode.equals("P0307")) {
                faultText = faultText + activity.getResources().getString(R.string.P0307);
            } else if (faultCode.equals("P0308")) {
                faultText = faultText + activity.getResources().getString(R.string.P0308);
            } else if (faultCode.equals("P0401")) {
                faultText = faultText + activity.getResources().getString(R.string.P0401);
            } else if (faultCode.equals("P0420")) {
                faultText = faultText + activity.getResources().getString(R.string.P0420);
            } else if (faultCode.equals("P0430")) {
                faultText = faultText + activity.getResources().getString(R.string.P0430);
            } else if (faultCode.equals("P0442") || faultCode.equals("P0440")) {
                faultText = faultText + activity.getResources().getString(R.string.P0442);
            } else if (faultCode.equals("P0446")) {
                faultText = faultText + activity.getResources().getString(R.string.P0446);
            } else if (faultCode.equals("P0455")) {
                faultText = faultText + activity.getResources().getString(R.string.P0455);
            } else if (faultCode.equals("P0480")) {
                faultText = faultText + activity.getResources().getString(R.string.P0480);
            } else if (faultCode.equals("P0481")) {
                faultText = faultText + activity.getResources().getString(R.string.P0481);
            } else if (faultCode.equals("P0500")) {
                faultText = faultText + activity.getResources().getString(R.string.P0500);
            } else if (faultCode.equals("P0505")) {
                faultText = faultText + activity.getResources().getString(R.string.P0505);
            } else if (faultCode.equals("P0562")) {
                faultText = faultText + activity.getResources().getString(R.string.P0562);
            } else if (faultCode.equals("P0571")) {
                faultText = faultText + activity.getResources().getString(R.string.P0571);
            } else if (faultCode.equals("P0600")) {
                faultText = faultText + activity.getResources().getString(R.string.P0600);
            } else if (faultCode.equals("P0700")) {
                faultText = faultText + activity.getResources().getString(R.string.P0700);
            } else if (faultCode.equals("P0720")) {
                faultText = faultText + activity.getResources().getString(R.string.P0720);
            } else if (faultCode.equals("P0800")) {
                faultText = faultText + activity.getResources().getString(R.string.P0800);
            } else if (faultCode.equals("P1000")) {
                faultText = faultText + activity.getResources().getString(R.string.P1000);
            } else if (faultCode.equals("U0073")) {
                // Codes without their own string fall back to a general text for their letter.
                // Every letter P, C, B or U has one.
                faultText = faultText + activity.getResources().getString(R.string.U0073);
            } else if (faultCode.charAt(0) == 'U') {
                faultText = faultText + activity.getResources().getString(R.string.unknownU);
            } else if (faultCode.charAt(0) == 'P') {
                faultText = faultText + activity.getResources().getString(R.string.unknownP);
            } else if (faultCode.charAt(0) == 'B') {
                faultText = faultText + activity.getResources().getString(R.string.unknownB);
            } else if (faultCode.charAt(0) == 'C') {
                faultText = faultText + activity.getResources().getString(R.string.unknownC);
            }
            // Separates entries. The whole text replaces faultView's contents once the loop ends,
            // and an empty dtcRaw clears the view.
            faultText = faultText + "\n\n";
        }
        faultView.setText(faultText);
    }
}
