package com.torbebex.wicardcl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import app.settings.CanProxy;
import app.settings.RegistManager;

import java.io.FileInputStream;
import java.lang.reflect.Array;

/**
 * Holds CAN-derived vehicle state and the dashboard views it feeds. cardoors_init must run before
 * bindLongClicks, which uses tv_speed and mainActivity. parseCAN, checkGears and checkBuhBtn read
 * packetBuf, which must already be set.
 */
public class CanbusPanel {

    public ImageButton button2;
    public TextView tv_speed;
    public TextView tv_average;
    public TextView tv_hint;
    public TextView tv_info;
    public TextView tv_cvt;
    public TextView tv_engspeed;
    public TextView tv_engtemp;
    public TextView tv_consumption;
    FrameLayout msgFrame;
    ImageView iv_msg_fr;
    ImageView iv_msg_fl;
    ImageView iv_msg_rr;
    ImageView iv_msg_rl;
    AppState appState;
    ImageView iv_msg_trunk;
    RegistManager.CanDataListener callback;
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    public ImageView iv_alarm;
    Handler draw_Handler;
    Handler mAlarmHandler;
    Activity mainActivity;
    SerialStatusReader thisActivity;
    public VehicleData car;
    Thread thread_read;
    FileInputStream fileInput;
    byte[] packetBuf;
    byte[] lastBuf;
    AudioManager audioManager;
    public CanProxy can_thread;
    boolean rdp = false;
    int rdpcnt = 0;
    /**
     * Starts outside the accepted accuracy range (0, 15), so no position counts as usable until a
     * real fix arrives.
     */
    float gpsacc = 2000.0f;
    int timebase = 0;
    long hint_mdf_delay_ms = 0;
    public int mode = 0;
    public int level = 0;
    public int counter = 0;
    public boolean enabled = false;
    int gearCode = 0;
    public int status = 0;
    public int rdchange = 0;
    public int tripStartCount = 0;
    public int maxspeed = 0;
    public int currentCount = 0;
    public boolean rec = false;
    public double gpsspeed = 0.0;
    /**
     * 50 rows of 10 bytes, filled by the CAN listener in run(). The row index comes from
     * codeToLevel, so a code outside 0..49 throws inside the listener and is only logged.
     */
    public byte[][] canspeed = (byte[][]) Array.newInstance(byte.class, 50, 10);
    public int[] rowValues = new int[50];
    public int avspeedcnt = 0;
    public int avspeed = 0;
    public double avaccel = 0.0;
    public int avaccelcnt = 0;
    public double lfuel = 0.0;
    public int mturbo = 0;
    public int errcnt = 0;
    public double gpslon = 0.0;
    public double gpslat = 0.0;
    boolean initialized = false;
    boolean updated = false;
    int[] lastValues = new int[4];
    public boolean active = false;
    String lastText = "-";
    int textColor = -16711936;
    int limit = 60;


    /**
     * Any value not listed, including 0, returns "R".
     */
    public String getGearPos(int k) {
        switch (k) {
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

    public void checkGears() {
        // Repeated 6 values alternate the code: from 0 it becomes 17, then 15, then 17 again,
        // because only 16 or 17 switch it to 15.
        if ((this.packetBuf[2] & 255) == 6) {
            if (this.gearCode == 16 || this.gearCode == 17) {
                this.gearCode = 15;
            } else {
                this.gearCode = 17;
            }
        } else if ((this.packetBuf[2] & 255) == 96) {
            this.gearCode = 13;
        } else if ((this.packetBuf[2] & 255) == 19) {
            this.gearCode = 93;
        } else if ((this.packetBuf[2] & 255) == 20) {
            this.gearCode = 92;
        } else if ((this.packetBuf[2] & 255) == 13) {
            this.gearCode = 20;
        } else if ((this.packetBuf[2] & 255) == 14) {
            this.gearCode = 19;
        } else {
            this.gearCode = 0;
        }
    }

    public int getCar() {
        // Masked to an unsigned value from 0 to 255, so a stored byte of -1 reads as 255.
        return this.canspeed[30][4] & 255;
    }

    public void checkBuhBtn() {
        // 101 toggles mute
        if ((this.packetBuf[3] & 255) == 2) {
            this.gearCode = 0;
            // Flags 5 are FLAG_SHOW_UI | FLAG_PLAY_SOUND, so the system volume UI appears and a
            // sound plays.
            this.audioManager.adjustVolume(101, 5);
        } else if ((this.packetBuf[3] & 255) != 3) {
            // Most codes come in pairs that differ only in bit 7, for example 6/134 and 51/179,
            // and both members act the same. 2/130 and 3/131 follow the same rule through separate
            // branches.
            if ((this.packetBuf[3] & 255) == 48) {
                this.gearCode = 93;
            } else if ((this.packetBuf[3] & 255) == 49) {
                this.gearCode = 13;
            } else if ((this.packetBuf[3] & 255) == 51 || (this.packetBuf[3] & 255) == 179) {
                this.gearCode = 92;
            } else if ((this.packetBuf[3] & 255) == 130) {
                this.gearCode = 0;
                this.audioManager.adjustVolume(101, 5);
            } else if ((this.packetBuf[3] & 255) == 131) {
                this.gearCode = 172;
            } else if ((this.packetBuf[3] & 255) == 176) {
                this.gearCode = 93;
            } else if ((this.packetBuf[3] & 255) == 177) {
                this.gearCode = 13;
            } else if ((this.packetBuf[3] & 255) == 6 || (this.packetBuf[3] & 255) == 134) {
                this.gearCode = 23;
                // Direction 1 and -1 are ADJUST_RAISE and ADJUST_LOWER, with the same flags as the
                // mute call.
                this.audioManager.adjustVolume(1, 5);
            } else if ((this.packetBuf[3] & 255) == 7 || (this.packetBuf[3] & 255) == 135) {
                this.gearCode = 24;
                this.audioManager.adjustVolume(-1, 5);
            } else if ((this.packetBuf[3] & 255) == 8 || (this.packetBuf[3] & 255) == 136) {
                this.gearCode = 20;
            } else if ((this.packetBuf[3] & 255) == 9 || (this.packetBuf[3] & 255) == 137) {
                this.gearCode = 19;
            } else {
                this.gearCode = 0;
            }
        } else {
            this.gearCode = 172;
        }
    }

    /**
     * Needs packetBuf to be at least 17 bytes long, because index 16 is read. Byte 3 is read here
     * as bit flags, while checkBuhBtn reads the same byte as a whole button code.
     */
    public void parseCAN() {
        byte buh = this.packetBuf[3];
        byte drs = this.packetBuf[6];
        byte pedal = this.packetBuf[7];
        byte alarm = this.packetBuf[16];
        boolean ignd = (buh & 1) != 0;
        boolean br_pedal = (buh & 2) != 0;
        boolean acc_pedal = (buh & 4) != 0;
        boolean br_light = (buh & 8) != 0;
        boolean srs_detected = (buh & 16) != 0;
        boolean mil = (buh & 32) != 0;
        boolean starter = (buh & 64) != 0;

        int shift = this.packetBuf[4] & 255;
        // Byte 4 is the high byte and byte 5 the low one. For example, 0x01 and 0x2C give 300.
        // shift is already 0..255, so the mask does not change the result.
        int shift_paddle = ((shift << 8) & 65280) | (this.packetBuf[5] & 255);

        StringBuffer key_code = new StringBuffer();
        // Reads at most 8 characters from bytes 8-15 and stops at the first zero byte. If byte 8
        // is zero, the key code is empty.
        for (int indx = 8; indx < 16 && this.packetBuf[indx] != 0; indx++) {
            key_code.append((char) this.packetBuf[indx]);
        }

        String packet_key_code = key_code.toString();
        boolean cruise_l_pressed = (drs & 1) != 0;
        boolean cruise_r_pressed = (drs & 2) != 0;
        boolean speed_up_pressed = (drs & 4) != 0;
        boolean speed_dw_pressed = (drs & 8) != 0;
        boolean lane_assist_pressed = (drs & 16) != 0;
        boolean adost_pressed = (drs & 32) != 0;

        this.car.ignd = ignd;
        this.car.br_pedal = br_pedal;
        this.car.acc_pedal = acc_pedal;
        this.car.br_light = br_light;
        this.car.srs_detected = srs_detected;
        this.car.mil = mil;
        this.car.starter = starter;
        this.car.shift_paddle = shift_paddle;
        this.car.cruise_l_pressed = cruise_l_pressed;
        this.car.cruise_r_pressed = cruise_r_pressed;
        this.car.speed_up_pressed = speed_up_pressed;
        this.car.speed_dw_pressed = speed_dw_pressed;
        this.car.lane_assist_pressed = lane_assist_pressed;
        this.car.adost_pressed = adost_pressed;
        this.car.aux_pressed = ((drs & 64) != 0);
        this.car.pedal = pedal & 255;
        this.car.key_code = packet_key_code;
        this.car.alarm = alarm & 255;
    }

    public boolean run() {

        try {
            this.callback = bArr -> {
                try {
                    // A frame of any other length is dropped. The only trace it leaves is the
                    // value 14 in row 1, column 0.
                    if (bArr.length != 14) {
                        CanbusPanel.this.canspeed[1][0] = 14;
                        return;
                    }
                    // bytes 0-1 select the row, bytes 2-11 are stored in it
                    int code = LicenseUtil.codeToLevel(((bArr[0] & 0xFF) << 8) + (bArr[1] & 0xFF));
                    // For code 0, the raw id bytes are also kept in row 1, columns 2-3. The loop
                    // below then fills row 0.
                    if (code == 0) {
                        CanbusPanel.this.canspeed[1][2] = bArr[0];
                        CanbusPanel.this.canspeed[1][3] = bArr[1];
                    }
                    int i = 2;
                    while (i < 12) {
                        CanbusPanel.this.canspeed[code][i - 2] = bArr[i];
                        i++;
                    }
                } catch (Exception e) {
                    CanbusPanel.this.log("ch:" + e.toString());
                }
            };
            // Every call to run() registers one more listener. Nothing here removes the earlier
            // ones.
            RegistManager.getInstance().addCanInfoChangedListener(this.callback);

            this.can_thread = new CanProxy();
            return this.can_thread.requestCanInit(0);
        } catch (Exception e) {
            CanbusPanel.this.log("runerr:" + e.toString());
            return false;
        }
    }

    public void cardoors_init(Activity mainActivity2, SharedPreferences settings2, SharedPreferences.Editor editor2, SerialStatusReader usapp, AppState appState2) {
        try {
            CanbusPanel.this.appState = appState2;
            CanbusPanel.this.mainActivity = mainActivity2;
            CanbusPanel.this.thisActivity = usapp;
            CanbusPanel.this.button2 = (ImageButton) CanbusPanel.this.mainActivity.findViewById(R.id.button2);
            CanbusPanel.this.draw_Handler = new Handler();
            CanbusPanel.this.mAlarmHandler = new Handler();
            CanbusPanel.this.audioManager = (AudioManager) CanbusPanel.this.mainActivity.getSystemService("audio");
            // Clears values the listener may already have written into canspeed if run() was
            // called before this.
            int i = 0;
            while (true) {
                if (i >= 50) {
                    break;
                }
                for (int j = 0; j < 10; j++) {
                    CanbusPanel.this.canspeed[i][j] = 0;
                }
                i++;
            }
            CanbusPanel.this.settings = settings2;
            CanbusPanel.this.editor = editor2;
            CanbusPanel.this.iv_alarm = (ImageView) CanbusPanel.this.mainActivity.findViewById(R.id.iv_menu1_alarm);
            CanbusPanel.this.tv_speed = (TextView) CanbusPanel.this.mainActivity.findViewById(R.id.tv_menu1_speed);
            CanbusPanel.this.tv_average = (TextView) CanbusPanel.this.mainActivity.findViewById(R.id.tv_menu1_gpsspeed);
            CanbusPanel.this.tv_hint = (TextView) CanbusPanel.this.mainActivity.findViewById(R.id.tv_menu1_lever);
            CanbusPanel.this.tv_info = (TextView) CanbusPanel.this.mainActivity.findViewById(R.id.tv_menu1_sw);
            CanbusPanel.this.tv_cvt = (TextView) CanbusPanel.this.mainActivity.findViewById(R.id.tv_menu1_cvt);
            CanbusPanel.this.tv_engspeed = (TextView) CanbusPanel.this.mainActivity.findViewById(R.id.tv_menu1_engspeed);
            CanbusPanel.this.tv_engtemp = (TextView) CanbusPanel.this.mainActivity.findViewById(R.id.tv_menu1_engtemp);
            CanbusPanel.this.tv_consumption = (TextView) CanbusPanel.this.mainActivity.findViewById(R.id.tv_menu1_fuelcons);
            CanbusPanel.this.msgFrame = (FrameLayout) CanbusPanel.this.mainActivity.findViewById(R.id.cardoors);
            CanbusPanel.this.iv_msg_fr = (ImageView) CanbusPanel.this.mainActivity.findViewById(R.id.iv_main_bcm_top_door_fr);
            CanbusPanel.this.iv_msg_fl = (ImageView) CanbusPanel.this.mainActivity.findViewById(R.id.iv_main_bcm_top_door_fl);
            CanbusPanel.this.iv_msg_rr = (ImageView) CanbusPanel.this.mainActivity.findViewById(R.id.iv_main_bcm_top_door_rr);
            CanbusPanel.this.iv_msg_rl = (ImageView) CanbusPanel.this.mainActivity.findViewById(R.id.iv_main_bcm_top_door_rl);
            CanbusPanel.this.iv_msg_trunk = (ImageView) CanbusPanel.this.mainActivity.findViewById(R.id.iv_main_bcm_top_door_trunk);
            LocationManager locationManager = (LocationManager) CanbusPanel.this.mainActivity.getSystemService("location");
            LocationListener locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    CanbusPanel canbusPanel = CanbusPanel.this;
                    canbusPanel.rdpcnt++;
                    // Converts m/s to km/h, so 10 m/s becomes 36 km/h. This is stored before the
                    // accuracy check, so even inaccurate fixes update the speed. Position updates
                    // only for accuracy above 0 and below 15 m.
                    canbusPanel.gpsspeed = ((double) location.getSpeed()) * 3.6d;
                    CanbusPanel.this.gpsacc = location.getAccuracy();
                    CanbusPanel canbusPanel2 = CanbusPanel.this;
                    if (!(canbusPanel2.gpsacc < 15.0f && canbusPanel2.gpsacc > 0.0f)) {
                        CanbusPanel.this.rdp = false;
                        return;
                    }
                    canbusPanel2.rdp = true;
                    canbusPanel2.gpslon = location.getLongitude();
                    CanbusPanel.this.gpslat = location.getLatitude();
                    CanbusPanel canbusPanel3 = CanbusPanel.this;
                    // Appends at most one GPS record while recording, then sets logFlag. Nothing
                    // here writes another record until that flag is cleared.
                    if (canbusPanel3.rec) {
                        AppState state = canbusPanel3.appState;
                        if (!state.logFlag) {
                            state.appendGpsRecord((byte) 2, canbusPanel3.gpslon, canbusPanel3.gpslat);
                            CanbusPanel.this.appState.logFlag = true;
                        }
                    }
                }

                @Override
                public void onStatusChanged(String str, int arg, Bundle bundle) {
                }

                @Override
                public void onProviderEnabled(String str) {
                }

                @Override
                public void onProviderDisabled(String str) {
                }
            };
            // Permissions are requested only on SDK 21 or later, and only when both checks return
            // nonzero. The request does not wait for an answer.
            if (Build.VERSION.SDK_INT >= 21 && c.d.d.a.a(CanbusPanel.this.mainActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) != 0 && c.d.d.a.a(CanbusPanel.this.mainActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != 0) {
                ActivityCompat.requestPermissions(mainActivity2, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
            // Asks for GPS updates at most once a second, with no minimum distance. If this
            // throws, the catch logs the error and shows the "not supported" toast.
            locationManager.requestLocationUpdates("gps", 1000, 0.0f, locationListener);
        } catch (Exception e) {
            CanbusPanel.this.log("cherr:" + e.toString());
            CanbusPanel.this.showToast(CanbusPanel.this.mainActivity.getResources().getString(R.string.notsup) + " GPS");
        }
    }

    public void bindLongClicks() {
        // The listeners are attached only when rdchange is above 1. Calling this again replaces
        // them on the same three views. Returning true marks each long press as handled.
        if (CanbusPanel.this.rdchange > 1) {
            CanbusPanel.this.tv_speed.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    CanbusPanel.this.showRefuelDialog();
                    return true;
                }
            });
            CanbusPanel.this.mainActivity.findViewById(R.id.tv_menu1_speed2).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    CanbusPanel.this.showRefuelDialog();
                    return true;
                }
            });
            CanbusPanel.this.mainActivity.findViewById(R.id.speedometer).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    CanbusPanel.this.showRefuelDialog();
                    return true;
                }
            });
        }
    }

    /**
     * The new trip counts from currentCount. GPS values, gearCode and canspeed are left unchanged.
     */
    public void resetTrip() {
        CanbusPanel.this.tripStartCount = CanbusPanel.this.currentCount;
        CanbusPanel.this.avspeedcnt = 0;
        CanbusPanel.this.avspeed = 0;
        CanbusPanel.this.avaccel = 0.0d;
        CanbusPanel.this.avaccelcnt = 0;
        CanbusPanel.this.maxspeed = 0;
        CanbusPanel.this.lfuel = 0.0d;
        CanbusPanel.this.mturbo = 0;
        CanbusPanel.this.errcnt = 0;
    }
}
