/*
 * Binds the views of a vehicle dashboard screen, restores saved trip and service figures, and
 * reorders four sensor slots inside a shared byte buffer. initViews must run first: it stores the
 * activity, preferences, editor and carState that loadState and updateSensorBits later read, and
 * it registers a GPS listener that updates speed, position and a one-shot location send on
 * carState. loadState builds the odometer from frameData row 41 when connected and restores saved
 * counters or starts fresh. updateSensorBits rewrites rows 35 and 36 of frameData according to
 * carState.bitfield. stopThreads releases the reader thread and input stream.
 */
package com.torbebex.wicardcl;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.car.ui.HostActivity;
import app.car.ui.MediaController;

import java.io.FileInputStream;

/**
 * Keeps its state in public fields that other code reads and writes directly, and it has no
 * constructor of its own, so every view and helper reference is null until initViews runs.
 */
public class CarHandler {
    /**
     * Whole days elapsed since the stored date, set by loadState.
     */
    public int alertCount;

    public Handler uiHandler;
    public Handler delayHandler;

    public MediaController auxReader;
    public Activity activity;

    public HostActivity carState;
    public TextView        speedText;
    public TextView        avgConsumptionView;
    public TextView        rangeView;
    public TextView        fuelView;
    public TextView        averageView;

    public TextView        statusView;
    public TextView        gearView;
    public TextView        tpmsFrontRightText;
    public TextView        tpmsFrontLeftText;

    public TextView        odoView;
    public TextView        tpmsRearLeftText;
    public TextView        coolantView;
    public TextView        faultView;
    public FrameLayout overlayLayout;
    public ImageView mainDoorFrontRight;
    public ImageView mainDoorFrontLeft;
    public ImageView mainDoorRearRight;
    public ImageView mainDoorRearLeft;
    public ImageView mainDoorTrunk;
    public ImageView bcmFrontDayIcon;
    public ImageView bcmFrontFogIcon;
    public ImageView bcmFrontLowIcon;
    public ImageView bcmFrontHighIcon;
    public ImageView bcmFrontIndRightIcon;
    public ImageView bcmFrontIndLeftIcon;
    public ImageView bcmBackFogIcon;
    public ImageView bcmBackBrakeIcon;
    public ImageView bcmBackPosIcon;
    public ImageView bcmBackIndRightIcon;
    public ImageView bcmBackIndLeftIcon;
    public ImageView bcmDoorFrontRightIcon;
    public ImageView bcmDoorFrontLeftIcon;
    public ImageView bcmDoorRearRightIcon;
    public ImageView bcmDoorRearLeftIcon;
    public ImageView bcmTrunkIcon;
    /**
     * Set by the location listener: true while the last fix was more accurate than 10 m, false
     * otherwise.
     */
    public boolean animating = false;
    /**
     * Counts every location update, accurate or not.
     */
    public int animationStep = 0;

    public boolean dirty = false;
    public int keyCode;

    public ImageView alertIconView;

    public ImageView beltIcon;
    public ImageView centerIcon;
    public ImageView leverIcon;
    public ImageView hotWheelIcon;
    public ImageView bcmWarnIcon;
    public ImageView ecuWarnIcon;
    public ImageView alarmIcon11;

    public TextView clutchStatusText;
    public TextView airbagStatusText;
    public TextView cvtStatusText;
    public TextView ecuText1;
    public TextView ecuText4;

    public ImageButton menuButton;
    public Button alarmsButton;
    public Button bcmButton;
    public Button bottomSideButton;
    public Button ecuButton;
    public ImageView alarmIcon1;
    public ImageView alarmIcon2;
    public ImageView alarmIcon3;
    public ImageView hideTarget;

    public int displayMode = 0;
    public int appState;
    public int readTime;
    public int counter = 0;
    public int checksum = 0;
    public int errorCount = 0;
    public int keepAlive = 0;
    public int authorized;
    public int entryCount;
    public int startOdometer = 0;
    public int maxSpeed = 0;
    /**
     * Built in loadState from four bytes of frameData row 41, or set to 0 when not connected.
     */
    public int odometer = 0;
    /**
     * Must be true, together with an unset locationSent flag on carState, before an accurate fix
     * is sent onward.
     */
    public boolean engineRunning = false;
    /**
     * Latest GPS speed in km/h, overwritten on every fix whatever its accuracy.
     */
    public double averageSpeed = 0.0;
    /**
     * Released by stopThreads; neither is opened in this class.
     */
    public FileInputStream inputStream;
    public Thread readerThread;

    public SharedPreferences preferences;
    public SharedPreferences.Editor prefsEditor;
    public AudioManager audioManager;

    /**
     * Fifty rows of ten bytes; this class reads rows 35, 36 and 41 and rewrites 35 and 36, where
     * byte 0 of each row acts as a marker that must equal 9 before a remap runs.
     */
    public byte[][] frameData = new byte[50][10];

    /**
     * Parallel arrays of length 50: entry i of each is filled from the preference keys ending in
     * i, for i below entryCount, so that count must stay at or below 50.
     */
    public String serviceNames[] = new String[50];
    public int    commandCodes[] = new int[50];
    public int    commandDelays[] = new int[50];

    /**
     * Trip figures restored from preferences in loadState.
     */
    public int aveSpeed = 0;
    public int aveSpeedCounter = 0;
    public double accelSum = 0.0;
    public int accelCount = 0;
    public double avgSpeed = 0.0;
    public int lowSpeedCount = 0;
    public int highSpeedCount = 0;

    /**
     * Coordinates of the last fix under 10 m accuracy; they stay 0.0 until such a fix arrives.
     */
    public double longitude = 0.0;
    public double latitude = 0.0;

    /**
     * Remembered so a later initViews call can unregister the earlier listener before it adds a
     * new one.
     */
    private LocationManager locationManager;
    private LocationListener locationListener;

    /**
     * Must run on a thread with a Looper, such as the UI thread, because the Handler constructors
     * below bind to the calling thread's Looper. Any exception aborts the rest of the setup and
     * shows a short toast made of the notsup string followed by GPS.
     */
    public void initViews(Activity act, SharedPreferences prefs, SharedPreferences.Editor editor, final MediaController reader, final HostActivity can) {

        Button assistantButton;
        try {
            carState = can;
            activity = act;
            auxReader = reader;
            menuButton = (ImageButton) act.findViewById(R.id.button2);
            alarmsButton = (Button) activity.findViewById(R.id.btn_menu2_alarms);
            bcmButton = (Button) activity.findViewById(R.id.btn_menu2_bcm);
            ecuButton = (Button) activity.findViewById(R.id.btn_menu2_ecu);
            bottomSideButton = (Button) activity.findViewById(R.id.btn_menu2_services);
            assistantButton = (Button) activity.findViewById(R.id.btn_menu2_assistant);

            faultView = (TextView) activity.findViewById(R.id.tv_obd);

            uiHandler = new Handler();
            delayHandler = new Handler();

            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

            // Zeroes every byte of all 50 rows, so the markers in rows 35 and 36 read 0 and no
            // remap runs on data left from before this call.
            for(int ii=0;ii< 50; ii++) {
                for(int jj=0;jj<10;jj++) {
                    frameData[ii][jj]=0;
                }
            }

            //get preferences
            preferences = prefs;
            prefsEditor = editor;

            //popup alarms when clicked
            hideTarget = (ImageView) activity.findViewById(R.id.iv_menu1_alarm);
            alarmIcon1 = (ImageView) activity.findViewById(R.id.img_menu2_alarms_1);
            alarmIcon2 = (ImageView) activity.findViewById(R.id.img_menu2_alarms_2);
            alarmIcon3 = (ImageView) activity.findViewById(R.id.img_menu2_alarms_3);
            beltIcon = (ImageView) activity.findViewById(R.id.img_menu2_alarms_4);
            ecuWarnIcon = (ImageView) activity.findViewById(R.id.img_menu2_alarms_5);
            bcmWarnIcon = (ImageView) activity.findViewById(R.id.img_menu2_alarms_6);
            centerIcon = (ImageView) activity.findViewById(R.id.img_menu2_alarms_7);
            leverIcon = (ImageView) activity.findViewById(R.id.img_menu2_alarms_8);
            alertIconView = (ImageView) activity.findViewById(R.id.img_menu2_alarms_9);
            hotWheelIcon = (ImageView) activity.findViewById(R.id.img_menu2_alarms_10);
            alarmIcon11 = (ImageView) activity.findViewById(R.id.img_menu2_alarms_11);
            // One builder is shared by all eleven alarm icons; each click overwrites its title and
            // message, and show() builds a fresh dialog from them. It is created on
            // carState.activity, so carState must be non-null at this point.
            final AlertDialog.Builder builder = new AlertDialog.Builder(carState.activity);
            // The listener is empty because the dialog closes itself when its button is pressed.
            builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alarmIcon1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    builder.setTitle(R.string.alarmt1);
                    builder.setMessage(R.string.alarmm1);
                    builder.show();
                }
            });
            alarmIcon2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    builder.setTitle(R.string.alarmt2);
                    builder.setMessage(R.string.alarmm2);
                    builder.show();
                }
            });
            alarmIcon3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    builder.setTitle(R.string.alarmt3);
                    builder.setMessage(R.string.alarmm3);
                    builder.show();
                }
            });
            beltIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    builder.setTitle(R.string.alarmt4);
                    builder.setMessage(R.string.alarmm4);
                    builder.show();
                }
            });
            ecuWarnIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    builder.setTitle(R.string.alarmt5);
                    builder.setMessage(R.string.alarmm5);
                    builder.show();
                }
            });
            bcmWarnIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    builder.setTitle(R.string.alarmt6);
                    builder.setMessage(R.string.alarmm6);
                    builder.show();
                }
            });
            centerIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    builder.setTitle(R.string.alarmt7);
                    builder.setMessage(R.string.alarmm7);
                    builder.show();
                }
            });
            leverIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    builder.setTitle(R.string.alarmt8);
                    builder.setMessage(R.string.alarmm8);
                    builder.show();
                }
            });
            alertIconView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    builder.setTitle(R.string.alarmt9);
                    builder.setMessage(R.string.alarmm9);
                    builder.show();
                }
            });
            hotWheelIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    builder.setTitle(R.string.alarmt10);
                    builder.setMessage(R.string.alarmm10);
                    builder.show();
                }
            });
            alarmIcon11.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    builder.setTitle(R.string.alarmt11);
                    builder.setMessage(R.string.alarmm11);
                    builder.show();
                }
            });

            //bcm alarms
            bcmFrontDayIcon = (ImageView) activity.findViewById(R.id.iv_menu2_bcm_front_day);
            bcmFrontFogIcon = (ImageView) activity.findViewById(R.id.iv_menu2_bcm_front_fog);
            bcmFrontLowIcon = (ImageView) activity.findViewById(R.id.iv_menu2_bcm_front_low);
            bcmFrontHighIcon = (ImageView) activity.findViewById(R.id.iv_menu2_bcm_front_high);
            bcmFrontIndRightIcon = (ImageView) activity.findViewById(R.id.iv_menu2_bcm_front_indr);
            bcmFrontIndLeftIcon = (ImageView) activity.findViewById(R.id.iv_menu2_bcm_front_indl);
            bcmBackFogIcon = (ImageView) activity.findViewById(R.id.iv_menu2_bcm_back_fog);
            bcmBackBrakeIcon = (ImageView) activity.findViewById(R.id.iv_menu2_bcm_back_brake);
            bcmBackPosIcon = (ImageView) activity.findViewById(R.id.iv_menu2_bcm_back_pos);
            bcmBackIndRightIcon = (ImageView) activity.findViewById(R.id.iv_menu2_bcm_back_indr);
            bcmBackIndLeftIcon = (ImageView) activity.findViewById(R.id.iv_menu2_bcm_back_indl);
            bcmDoorFrontRightIcon = (ImageView) activity.findViewById(R.id.iv_menu2_bcm_top_door_fr);
            bcmDoorFrontLeftIcon = (ImageView) activity.findViewById(R.id.iv_menu2_bcm_top_door_fl);
            bcmDoorRearRightIcon = (ImageView) activity.findViewById(R.id.iv_menu2_bcm_top_door_rr);
            bcmDoorRearLeftIcon =(ImageView) activity.findViewById(R.id.iv_menu2_bcm_top_door_rl);
            bcmTrunkIcon = (ImageView) activity.findViewById(R.id.iv_menu2_bcm_top_door_trunk);

            // findViewById returns null for an id that is not in the current layout, and such a
            // null only surfaces later, when the field is used.
            speedText = (TextView) activity.findViewById(R.id.tv_menu1_speed);
            avgConsumptionView = (TextView) activity.findViewById(R.id.tv_menu1_gpsspeed);
            fuelView = (TextView) activity.findViewById(R.id.tv_menu1_lever);
            statusView = (TextView) activity.findViewById(R.id.tv_menu1_sw);
            gearView = (TextView) activity.findViewById(R.id.tv_menu1_cvt);
            rangeView = (TextView) activity.findViewById(R.id.tv_menu1_engspeed);
            coolantView = (TextView) activity.findViewById(R.id.tv_menu1_engtemp);
            averageView = (TextView) activity.findViewById(R.id.tv_menu1_fuelcons);

            tpmsFrontRightText = (TextView) activity.findViewById(R.id.tv_menu2_bcm_tpmsfr);
            tpmsFrontLeftText = (TextView) activity.findViewById(R.id.tv_menu2_bcm_tpmsfl);
            odoView = (TextView) activity.findViewById(R.id.tv_menu2_bcm_tpmsrr);
            tpmsRearLeftText = (TextView) activity.findViewById(R.id.tv_menu2_bcm_tpmsrl);

            ecuText1 = (TextView)activity.findViewById(R.id.tv_menu2_ecu_1);
            cvtStatusText = (TextView)activity.findViewById(R.id.tv_menu2_ecu_2);
            clutchStatusText = (TextView) activity.findViewById(R.id.tv_menu2_ecu_3);
            ecuText4 = (TextView) activity.findViewById(R.id.tv_menu2_ecu_4);
            airbagStatusText = (TextView) activity.findViewById(R.id.tv_menu2_ecu_5);

            overlayLayout = (FrameLayout) activity.findViewById(R.id.cardoors);
            mainDoorFrontRight = (ImageView) activity.findViewById(R.id.iv_main_bcm_top_door_fr);
            mainDoorFrontLeft = (ImageView) activity.findViewById(R.id.iv_main_bcm_top_door_fl);
            mainDoorRearRight = (ImageView) activity.findViewById(R.id.iv_main_bcm_top_door_rr);
            mainDoorRearLeft = (ImageView) activity.findViewById(R.id.iv_main_bcm_top_door_rl);
            mainDoorTrunk = (ImageView) activity.findViewById(R.id.iv_main_bcm_top_door_trunk);

            // Acquire a reference to the system Location Manager
            LocationManager locMan = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

            // Define a listener that responds to location updates
            LocationListener locListener = new LocationListener() {
                // Called for each GPS fix, at the 1000 ms minimum interval requested below.
                public void onLocationChanged(Location location) {
                    animationStep++;
                    // getSpeed is in metres per second, and multiplying by 3.6 gives km/h, so 25
                    // m/s becomes 90.0. It is set before the accuracy test, so even a coarse fix
                    // updates it.
                    averageSpeed = location.getSpeed() * 3.6;
                    if(location.getAccuracy() < 10.0F) {     //only use updates with better than 10m accuracy
                        animating=true;
                        longitude = location.getLongitude();
                        latitude = location.getLatitude();
                        // locationSent makes this a one-shot send: while the flag stays set, later
                        // fixes skip it. The byte 2 is passed unchanged to sendLocation.
                        if(engineRunning && !carState.locationSent) {
                            carState.sendLocation((byte) 2, longitude, latitude);
                            carState.locationSent = true;
                        }
                    }
                    else animating=false;
                }
                // The remaining callbacks are required by the interface and do nothing here.
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
                public void onProviderEnabled(String provider) {
                }
                public void onProviderDisabled(String provider) {
                }
            };
            // Permissions are requested only when neither location permission is held. The request
            // is asynchronous, so registration below runs at once, and without a grant
            // requestLocationUpdates throws SecurityException, which the catch turns into the
            // toast.
            if (Build.VERSION.SDK_INT >= 21) {
                int permissionCheck = ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION);

                if (permissionCheck != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION}, 0);

                }
            }
            // Register the listener with the Location Manager to receive location updates
            if (locationManager != null && locationListener != null) {
                // Dropping the old listener keeps a repeated initViews call from leaving two
                // listeners receiving updates.
                locationManager.removeUpdates(locationListener);
            }
            // Uses the GPS provider only, with a 1000 ms minimum time and 0 m minimum distance, so
            // updates arrive whether or not the device moves.
            locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locListener);
            // Stored only after registration succeeds; if it throws, the fields keep the previous,
            // already unregistered pair.
            locationManager = locMan;
            locationListener = locListener;
        } catch (Exception ex) {
            ex.toString();
            String str1 = activity.getResources().getString(R.string.notsup) + " GPS";
            Toast.makeText(activity.getApplicationContext(), str1, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs preferences, prefsEditor and carState from initViews. connected decides whether the
     * odometer comes from frame data or is cleared to 0.
     */
    public void loadState(boolean connected) {
        int i;
        appState=preferences.getInt("iAppState",0);
        if(connected) {
            //calculate absolute odometer
            if (displayMode != 0) {
                // Assembles a little-endian 32-bit value from bytes 1 to 4 of row 41; bytes 0x10,
                // 0x27, 0x00, 0x00 give 10000. Masking each byte with 0xFF stops sign extension of
                // values above 127. When connected but displayMode is 0, odometer keeps its
                // previous value.
                odometer = (int) (frameData[41][1] & 0xFF);
                odometer |= (int) ((frameData[41][2] & 0xFF) << 8);
                odometer |= (int) ((frameData[41][3] & 0xFF) << 16);
                odometer |= (int) ((frameData[41][4] & 0xFF) << 24);
            }
        }
        else odometer = 0;
        String sup = "odo: " + odometer + " sup: ";
        // Any stored state other than 3, including the default 0 on a first run, counts as fresh:
        // the marker is queued in the editor and resetTrip runs instead of a restore. This method
        // queues the change but calls neither apply nor commit.
        if(appState != 3) {     //set up fresh app defaults

            appState=3;
            prefsEditor.putInt("iAppState",3);

            resetTrip();
        } else {
            // Restores saved trip figures; the float keys widen into the double fields.
            startOdometer = preferences.getInt("iStartodo", 0);

            entryCount = preferences.getInt("iTotalServices", 0);

            aveSpeed = preferences.getInt("aveSpeed", 0);
            aveSpeedCounter = preferences.getInt("aveSpeedCounter", 0);
            accelSum = preferences.getFloat("aveAccel", 0.0F);
            accelCount = preferences.getInt("aveAccelCounter", 0);
            maxSpeed = preferences.getInt("topSpeed", 0);
            avgSpeed = preferences.getFloat("topAccel", 0.0F);
            lowSpeedCount = preferences.getInt("slowTime", 0);
            highSpeedCount = preferences.getInt("normalTime", 0);

            // The odometer on carState is refreshed only when it reports odoDirty.
            if (carState.odoDirty) carState.refreshOdometer();

            // whole days elapsed since the stored "today" date
            long diff = carState.startTime + preferences.getLong("today", 0);
            // Example: if startTime plus the stored value lies 90,000,000 ms before now, the
            // division gives 1, because integer division drops the partial day.
            diff = (System.currentTimeMillis() - diff);

            diff /= 86400000L;
            alertCount = (int) diff;

            //initialize services array
            for (i = 0; i < entryCount; i++) {
                // For each i, the name, day and km keys go into serviceNames, commandDelays and
                // commandCodes in that order; a missing key yields an empty name or 0.
                serviceNames[i] = preferences.getString("sServiceName" + i, "");
                commandDelays[i] = preferences.getInt("iServiceDays" + i, 0);
                commandCodes[i] = preferences.getInt("iServiceKm" + i, 0);
            }
        }
    }

    /**
     * Each reference is nulled after it is released, so a second call does nothing. If close
     * throws, the exception is swallowed and inputStream stays set.
     */
    public void stopThreads() {
        try {
            if(readerThread!=null) {
                readerThread.interrupt();
                readerThread = null;
            }
            if(inputStream!=null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (Exception ex) {
            ex.toString();
        }
    }
    /**
     * Reorders four slots in frame rows 35 and 36 according to carState.bitfield, then clears the
     * markers. It runs only when byte 0 of row 35 is 9, and row 36 takes part only when its own
     * byte 0 is also 9.
     */
    public void updateSensorBits() {
        byte result[][];
        byte changed;
        int temp;
        try {
            if (frameData[35][0] == 9) {
                int extra = 0;
                // Snapshot of the original values, taken before any write, so a slot that is
                // overwritten early can still serve as the source for a later slot: result[s]
                // holds bytes s+1 and s+5 of row 35 and byte s+1 of row 36. When row 36 has no
                // marker, result[s][2] stays 0 and row 36 is left untouched.
                result = new byte[4][3];
                // Saves the original byte 6 of row 36, so each moved bit is read from its state
                // before the remap.
                changed = frameData[36][6];
                if (frameData[36][0] == 9) extra++;
                for (temp = 0; temp < 4; temp++) {
                    result[temp][0] = frameData[35][temp + 1];
                    result[temp][1] = frameData[35][temp + 5];
                    if (extra != 0) result[temp][2] = frameData[36][temp + 1];
                }
                // each 2-bit field of the bitfield selects the source slot; equal to its own slot means unchanged
                temp = carState.bitfield & 3;
                if (temp != 0) {
                    frameData[35][1] = result[temp][0];
                    frameData[35][5] = result[temp][1];
                    if (extra != 0) {
                        frameData[36][1] = result[temp][2];
                        // Clears bit 2 (255 - 4), then sets it from bit source+2 of the saved
                        // byte; with source 3 that is bit 5. Bits 2 to 5 of row 36 byte 6 follow
                        // slots 0 to 3.
                        frameData[36][6] = (byte) (frameData[36][6] & (255 - 4));
                        frameData[36][6] = (byte) (frameData[36][6] | ((changed >> (temp + 2)) & 1) << 2);
                    }
                }
                // Same step for slot 1, which owns bit 3 of row 36 byte 6.
                temp = (carState.bitfield & 0x30) >> 4;
                if (temp != 1) {
                    frameData[35][2] = result[temp][0];
                    frameData[35][6] = result[temp][1];
                    if (extra != 0) {
                        frameData[36][2] = result[temp][2];
                        frameData[36][6] = (byte) (frameData[36][6] & (255 - 8));
                        frameData[36][6] = (byte) (frameData[36][6] | ((changed >> (temp + 2)) & 1) << 3);
                    }
                }
                // Same step for slot 2, which owns bit 4.
                temp = (carState.bitfield & 0x300) >> 8;
                if (temp != 2) {
                    frameData[35][3] = result[temp][0];
                    frameData[35][7] = result[temp][1];
                    if (extra != 0) {
                        frameData[36][3] = result[temp][2];
                        frameData[36][6] = (byte) (frameData[36][6] & (255 - 16));
                        frameData[36][6] = (byte) (frameData[36][6] | ((changed >> (temp + 2)) & 1) << 4);
                    }
                }
                // Same step for slot 3, which owns bit 5.
                temp = (carState.bitfield & 0x3000) >> 12;
                if (temp != 3) {
                    frameData[35][4] = result[temp][0];
                    frameData[35][8] = result[temp][1];
                    if (extra != 0) {
                        frameData[36][4] = result[temp][2];
                        frameData[36][6] = (byte) (frameData[36][6] & (255 - 32));
                        frameData[36][6] = (byte) (frameData[36][6] | ((changed >> (temp + 2)) & 1) << 5);
                    }
                }
                // Zeroing both markers stops the same frame from being remapped twice; row 36 is
                // zeroed even when it carried no marker.
                frameData[35][0] = 0;	//mark used
                frameData[36][0] = 0;	//Mark used
            }
        } catch (Exception ex) {
            // Any exception, such as a null carState, ends the remap with the earlier slot writes
            // kept and both markers unchanged.
            ex.toString();

        }
    }
}
