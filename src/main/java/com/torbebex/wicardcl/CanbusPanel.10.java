package com.torbebex.wicardcl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;

public class CanbusPanel {
    int mode = 0, bufferLen = 0, frameChecksum = 0;
    boolean active = false, escapeNext = false;
    SerialStatusReader connection;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    byte[] canFrameBuffer;
    public int counter, eventCount = 0, rawValue = 0;
    Activity activity;
    public int maxSpeed2 = 0, odometer = 0;
    public byte[][] frameData = new byte[50][10];
    public String[] serviceNames = new String[50];
    public int[] serviceKm = new int[50], serviceDays = new int[50];
    public int averageSpeed = 0, averageSpeedCount = 0;
    public double averageAccel = 0;
    public int averageAccelCount = 0, errorCounter = 0;
    public double fuelValue = 0;
    public int boostValue = 0;
    public int appState2, serviceCount;
    String hexData = "", placeholder = "-";
    boolean calibrated = false;
    public boolean enabled = false;
    CarDashboardController appState;
    int okColor = Color.GREEN;

    // Parse and display raw OBD-II diagnostic trouble codes received from the vehicle
    void showCodes(int start) {
        String text = "";
        // Each code takes an 18-character group of six two-digit hex bytes with separators. Text
        // from start must hold whole groups, and the last may omit its final separator. A shorter
        // tail makes substring throw.
        for (int pos = start; pos < hexData.length(); pos += 18) {
            // Extract the 4-bit fault code type nibble (P/C/B/U) and its number
            int nibble = Integer.decode("0x" + hexData.substring(pos, pos + 1));
            String prefix = "";
            // The top two bits of the first nibble pick the letter, and the low two bits become
            // the first digit. For example, a first byte of "41" and a second of "00" give nibble
            // 4, which is C, then 0, 1 and "00", making C0100.
            switch (nibble & 12) {
                case 0: prefix += "P"; break;
                case 4: prefix += "C"; break;
                case 8: prefix += "B"; break;
                default: prefix += "U";
            }
            String dtcCode = prefix + (nibble & 3);
            dtcCode += hexData.substring(pos + 1, pos + 2);
            dtcCode += hexData.substring(pos + 3, pos + 5);
            // The four bytes after the two DTC bytes are shown raw in brackets, without their
            // separators.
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
                    // The first character is always one of P, C, B or U, so an unlisted code still
                    // gets a generic description.
                    if (dtcCode.charAt(0) == 'U') text += activity.getResources().getString(R.string.unknownU);
                    else if (dtcCode.charAt(0) == 'P') text += activity.getResources().getString(R.string.unknownP);
                    else if (dtcCode.charAt(0) == 'B') text += activity.getResources().getString(R.string.unknownB);
                    else if (dtcCode.charAt(0) == 'C') text += activity.getResources().getString(R.string.unknownC);
            }
            text += "\n\n";
        }
        // When start is at or past the end of hexData, the text is empty and the display is
        // cleared.
        if (appState.carModelState != null) {
            appState.carModelState.obdText.setText(text);
        }
    }

    // Load all maintenance service records from SharedPreferences
    public void loadServices() {
        // serviceCount must not exceed 50, the size of the service arrays. Missing keys load as an
        // empty name and zero days and km.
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
            // When value1 is true and mode is 0, odometer keeps its previous value.
            if (mode != 0) {
                // Odometer is stored little-endian in bytes 1..4 of frame 41
                odometer = frameData[41][1] & 0xff;
                odometer = odometer | ((frameData[41][2] & 0xff) << 8);
                odometer = odometer | ((frameData[41][3] & 0xff) << 16);
                odometer = odometer | ((frameData[41][4] & 0xff) << 24);
            }
        } else odometer = 0;
        log("odo: " + odometer + " sup: " + value1);
        // Any stored value other than 3 counts as a first run. It starts a fresh trip and skips
        // restoring saved statistics.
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
            // This call runs before counter is computed, and counter reads timeOffset.
            if (appState.autoSync) appState.syncTimeIfNeeded();
            // This gives whole days since the saved "today" timestamp, truncated, so 36 hours
            // gives 1. If "today" was never saved, the count is days since the epoch.
            counter = (int) ((System.currentTimeMillis() - appState.timeOffset - prefs.getLong("today", 0)) / (60 * 60 * 24 * 1000));
            // This must follow the read of serviceCount, because that value bounds the loop.
            loadServices();
        }
    }

    public void log(String message) {
        LicenseUtil.logMessage(message);
    }
}
