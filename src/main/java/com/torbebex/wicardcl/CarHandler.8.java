/*
 * Keeps the vehicle, alert and audio state for one screen. It rebuilds a fixed maintenance
 * schedule from the odometer reading, writes that schedule into shared preferences, and shows
 * warning icons with an optional alert sound. loadServiceSchedule fills three parallel arrays
 * (serviceNames, commandDelays, commandCodes) and sets entryCount, and saveServices writes back
 * only the first entryCount slots, so the load must run before the save. showWarningIcon shows an
 * icon for ten seconds and may switch the audio route to mode 4099. It plays a chime or voice clip
 * a second later, then restores the saved mode and resumes any music it paused. All fields are
 * public and also reach state held in carState.
 */
package com.torbebex.wicardcl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import d.b.a.RadioManager;
import d.d.a.HostActivity;
import d.d.a.RadioTuner;

public class CarHandler {
    /**
     * Set back to 0 each time loadServiceSchedule rebuilds the schedule.
     */
    public int alertCount;
    public ImageView alertIconView;
    public TextView gaugeView;
    public ImageView statusIconView;
    /**
     * Supplies the alert flags (alertSoundEnabled, voiceAlerts), the schedule's update hook,
     * timeOffset and the audioService whose music player an alert may pause.
     */
    public HostActivity carState;
    public Handler uiHandler;
    /**
     * Non-null while an alert sound is pending or playing, so a second alert skips the sound step.
     * The delayed cleanup sets it back to null.
     */
    public MediaPlayer mediaPlayer;
    public Handler delayHandler;
    public TextView faultView;
    public TextView fuelView;
    public Activity activity;
    /**
     * focusIndex, channelCount, errorCount and lastKey are only compared against 105 in this
     * class, to choose between two voice clips.
     */
    public int focusIndex;
    public int channelCount;
    public int lastKey;
    public SharedPreferences.Editor prefsEditor;
    public int errorCount;
    public ImageView warningIcon;
    public int appState;
    // Service Data
    public int entryCount;
    public RadioTuner connection;
    public byte[] rxBuffer;
    /**
     * Picks the audio route: 1 is the RadioManager singleton, 2 is connection, 3 is
     * carState.audioService. Any other value means no route is switched or restored.
     */
    public int displayMode = 0;
    public boolean active = false;
    public int counter = 0;
    public int readingIndex = 0;
    public boolean escapeNext = false;
    public int accStableCount = 0;
    public int bufferLength = 0;
    public int canCommand = 0;
    public int speed = 0;
    public int odometer = 0;
    /**
     * Only row 5, byte 2 is read here. Its low five bits help choose the clip for the bcmwarn
     * icon.
     */
    public byte[][] frameData = new byte[50][10];
    public String[] serviceNames = new String[50];
    /**
     * commandCodes is stored as the "iServiceKm" value of a schedule entry and commandDelays as
     * its "iServiceDays" value, both at the same index as serviceNames.
     */
    public int[] commandCodes = new int[50];
    public int[] commandDelays = new int[50];

    /**
     * Puts each entry i under keys suffixed with i, plus the total under "iTotalServices". It only
     * stages values in prefsEditor and calls neither apply nor commit, so persisting is up to
     * whoever owns the editor.
     */
    public void saveServices() {
        for (int i = 0; i < entryCount; i++) {
            prefsEditor.putString("sServiceName" + i, serviceNames[i]);
            prefsEditor.putInt("iServiceDays" + i, commandDelays[i]);
            prefsEditor.putInt("iServiceKm" + i, commandCodes[i]);
        }
        prefsEditor.putInt("iTotalServices", entryCount);
    }

    /**
     * Each rangeN is dx_km rounded down to a multiple of N, or 0 when dx_km is below N. The else
     * branch would give 0 there too. Each entry's commandCodes value is that rangeN plus N, so it
     * is the next multiple of N strictly above dx_km. Example: odometer 25,300,000 gives dx_km
     * 25,300. range2 is then 24,000 (due at 26,000), range10 and range20 are 20,000 (due at 30,000
     * and 40,000), and range30 is 0 (due at 30,000).
     */
    public void loadServiceSchedule() {
        int range2, cr, range10, range20, range30;
        int dx_km = odometer / 1000;
        dx_km = odometer / 1000;
        if (dx_km < 2000) {
            range2 = 0;
        } else {
            cr = dx_km % 2000;
            range2 = dx_km - cr;
        }
        if (dx_km < 10000) {
            range10 = 0;
        } else {
            cr = dx_km % 10000;
            range10 = dx_km - cr;
        }
        if (dx_km < 20000) {
            range20 = 0;
        } else {
            cr = dx_km % 20000;
            range20 = dx_km - cr;
        }
        if (dx_km < 30000) {
            range30 = 0;
        } else {
            cr = dx_km % 30000;
            range30 = dx_km - cr;
        }
        int range40;
        if (dx_km < 40000) {
            range40 = 0;
        } else {
            cr = dx_km % 40000;
            range40 = dx_km - cr;
        }
        int range60;
        if (dx_km < 60000) {
            range60 = 0;
        } else {
            cr = dx_km % 60000;
            range60 = dx_km - cr;
        }
        int range160;
        if (dx_km < 160000) {
            range160 = 0;
        } else {
            cr = dx_km % 160000;
            range160 = dx_km - cr;
        }
        // Rebuilds the list from index 0 each call, overwriting the old entries. The 26 entries
        // written fit within the 50-slot arrays, and entryCount ends at 26.
        entryCount = 0;
        // Entries ser1 to ser4 share the 2,000 interval and a value of 30 in commandDelays.
        serviceNames[entryCount] = activity.getResources().getString(R.string.ser1);
        commandDelays[entryCount] = 30;
        commandCodes[entryCount] = range2 + 2000;
        entryCount++;
        serviceNames[entryCount] = activity.getResources().getString(R.string.ser2);
        commandDelays[entryCount] = 30;
        commandCodes[entryCount] = range2 + 2000;
        entryCount++;
        serviceNames[entryCount] = activity.getResources().getString(R.string.ser3);
        commandDelays[entryCount] = 30;
        commandCodes[entryCount] = range2 + 2000;
        entryCount++;
        serviceNames[entryCount] = activity.getResources().getString(R.string.ser4);
        commandDelays[entryCount] = 30;
        commandCodes[entryCount] = range2 + 2000;
        entryCount++;
        // Entries ser5 to ser18, 14 in all, share the 10,000 interval with 365.
        serviceNames[entryCount] = activity.getResources().getString(R.string.ser5);
        commandDelays[entryCount] = 365;
        commandCodes[entryCount] = range10 + 10000;
        entryCount++;
        serviceNames[entryCount] = activity.getResources().getString(R.string.ser6);
        commandDelays[entryCount] = 365;
        commandCodes[entryCount] = range10 + 10000;
        entryCount++;
        serviceNames[entryCount] = activity.getResources().getString(R.string.ser7);
        commandDelays[entryCount] = 365;
        commandCodes[entryCount] = range10 + 10000;
        entryCount++;
        serviceNames[entryCount] = activity.getResources().getString(R.string.ser8);
        commandDelays[entryCount] = 365;
        commandCodes[entryCount] = range10 + 10000;
        entryCount++;
        serviceNames[entryCount] = activity.getResources().getString(R.string.ser9);
        commandDelays[entryCount] = 365;
        commandCodes[entryCount] = range10 + 10000;
        entryCount++;
        serviceNames[entryCount] = activity.getResources().getString(R.string.ser10);
        commandDelays[entryCount] = 365;
        commandCodes[entryCount] = range10 + 10000;
        entryCount++;
        serviceNames[entryCount] = activity.getResources().getString(R.string.ser11);
        commandDelays[entryCount] = 365;
        commandCodes[entryCount] = range10 + 10000;
        entryCount++;
        serviceNames[entryCount] = activity.getResources().getString(R.string.ser12);
        commandDelays[entryCount] = 365;
        commandCodes[entryCount] = range10 + 10000;
        entryCount++;
        serviceNames[entryCount] = activity.getResources().getString(R.string.ser13);
        commandDelays[entryCount] = 365;
        commandCodes[entryCount] = range10 + 10000;
        entryCount++;
        serviceNames[entryCount] = activity.getResources().getString(R.string.ser14);
        commandDelays[entryCount] = 365;
        commandCodes[entryCount] = range10 + 10000;
        entryCount++;
        serviceNames[entryCount] = activity.getResources().getString(R.string.ser15);
        commandDelays[entryCount] = 365;
        commandCodes[entryCount] = range10 + 10000;
        entryCount++;
        serviceNames[entryCount] = activity.getResources().getString(R.string.ser16);
        commandDelays[entryCount] = 365;
        commandCodes[entryCount] = range10 + 10000;
        entryCount++;
        serviceNames[entryCount] = activity.getResources().getString(R.string.ser17);
        commandDelays[entryCount] = 365;
        commandCodes[entryCount] = range10 + 10000;
        entryCount++;
        serviceNames[entryCount] = activity.getResources().getString(R.string.ser18);
        commandDelays[entryCount] = 365;
        commandCodes[entryCount] = range10 + 10000;
        entryCount++;
        // ser19 and ser20 use the 20,000 interval with 730.
        serviceNames[entryCount] = activity.getResources().getString(R.string.ser19);
        commandDelays[entryCount] = 730;
        commandCodes[entryCount] = range20 + 20000;
        entryCount++;
        serviceNames[entryCount] = activity.getResources().getString(R.string.ser20);
        commandDelays[entryCount] = 730;
        commandCodes[entryCount] = range20 + 20000;
        entryCount++;
        // ser21 and ser22 both use the 30,000 interval but differ in delay, 365 against 1095.
        serviceNames[entryCount] = activity.getResources().getString(R.string.ser21);
        commandDelays[entryCount] = 365;
        commandCodes[entryCount] = range30 + 30000;
        entryCount++;
        serviceNames[entryCount] = activity.getResources().getString(R.string.ser22);
        commandDelays[entryCount] = 1095;
        commandCodes[entryCount] = range30 + 30000;
        entryCount++;
        serviceNames[entryCount] = activity.getResources().getString(R.string.ser23);
        commandDelays[entryCount] = 1825;
        commandCodes[entryCount] = range40 + 40000;
        entryCount++;
        // ser24 and ser25 share the 60,000 interval with different delays, 2190 and 730. ser26
        // follows with the 160,000 interval.
        serviceNames[entryCount] = activity.getResources().getString(R.string.ser24);
        commandDelays[entryCount] = 2190;
        commandCodes[entryCount] = range60 + 60000;
        entryCount++;
        serviceNames[entryCount] = activity.getResources().getString(R.string.ser25);
        commandDelays[entryCount] = 730;
        commandCodes[entryCount] = range60 + 60000;
        entryCount++;
        serviceNames[entryCount] = activity.getResources().getString(R.string.ser26);
        commandDelays[entryCount] = 3650;
        commandCodes[entryCount] = range160 + 160000;
        entryCount++;

        // Lets any pending update in carState run before the "today" stamp below is taken.
        if (carState.updatePending)
            carState.applyUpdate();
        // Stores the current epoch milliseconds shifted back by carState.timeOffset. Like
        // saveServices, it only stages the value in the editor.
        prefsEditor.putLong("today", (System.currentTimeMillis() - carState.timeOffset));
        alertCount = 0;
    }

    /**
     * Shows the icon at once, starts the sound step one second later, then restores audio after
     * another 1 s for a chime or 2.5 s for a voice clip. Any exception, including one in the
     * posted runnables, is swallowed, so a failure just ends that step quietly.
     */
    public void showWarningIcon(final int id) {
        try {
            // The image is replaced on every call, even while the icon is already showing.
            warningIcon.setImageResource(id);
            // The hide timer is posted only when the icon was hidden. Repeated calls while it
            // shows do not extend the ten seconds counted from the first showing.
            if (warningIcon.getVisibility() == View.GONE) {
                warningIcon.setVisibility(View.VISIBLE);
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        warningIcon.setVisibility(View.GONE);
                    }
                };
                uiHandler.postDelayed(run, 10000);
            }
            // The sound part runs only when no earlier alert sound is still pending or playing and
            // carState allows alert sounds.
            if (mediaPlayer == null && this.carState.alertSoundEnabled) {
                // remember the current audio mode, switch to 4099 while the alert plays, restore it afterwards
                final boolean isPlaying;
                final int savedState;
                // Records the route's current mode so the cleanup can put it back. Both values are
                // final because the delayed runnables capture them.
                if (displayMode == 1) {
                    savedState = RadioManager.getInstance().getAudioMode();
                } else if (displayMode == 2) {
                    savedState = connection.audioMode;
                } else if (displayMode == 3) {
                    savedState = this.carState.audioService.audioMode;
                } else {
                    // With no known route, 4099 is treated as the current mode, which lets the
                    // music check below run.
                    savedState = 4099;
                }
                // Music is paused only when the saved mode is already 4099. Example: displayMode 2
                // with connection.audioMode 4099 and music playing pauses it, while any other mode
                // leaves music alone. isPlaying records whether this call paused it, so only this
                // alert resumes it.
                if (savedState == 4099 && carState.audioService.musicPlayer != null
                        && carState.audioService.musicPlayer.isPlaying()) {
                    isPlaying = true;
                    // Flags the audio service that the pause came from an alert.
                    carState.audioService.pausedForAlert = true;
                    carState.audioService.musicPlayer.pause();
                } else {
                    isPlaying = false;
                }
                // Switches the route to 4099 before the sound starts. Mode 1 skips the call when
                // the mode is already 4099.
                if (displayMode == 1) {
                    if (RadioManager.getInstance().getAudioMode() != 4099){
                        RadioManager.getInstance().setAudioMode(4099);
                    }
                } else if (displayMode == 2) {
                    connection.setAudioMode(4099);
                } else if (displayMode == 3) {
                    this.carState.audioService.setAudioMode(4099);
                }
                // A Handler made with no Looper binds to the calling thread. A thread without one
                // throws here, and the outer catch swallows it.
                Handler h = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        try {
                            // Checked again because another alert may have created a player during
                            // the one-second wait.
                            if (mediaPlayer == null) {
                                // Without voice alerts, every icon id gets the same chime.
                                if (!CarHandler.this.carState.voiceAlerts) {
                                    mediaPlayer = MediaPlayer.create(activity, R.raw.pling);
                                } else if (activity.getResources().getString(R.string.lang).equals("fa")) {
                                    if (id == R.drawable.icon_belt)
                                        mediaPlayer = MediaPlayer.create(activity, R.raw.sp_stb_fa);
                                    else if (id == R.drawable.icon_speed)
                                        mediaPlayer = MediaPlayer.create(activity, R.raw.sp_spe_fa);
                                    else if (id == R.drawable.icon_wrench)
                                        mediaPlayer = MediaPlayer.create(activity, R.raw.sp_ser_fa);
                                    else if (id == R.drawable.icon_lever)
                                        mediaPlayer = MediaPlayer.create(activity, R.raw.sp_lev_fa);
                                    else if (id == R.drawable.icon_pedal)
                                        mediaPlayer = MediaPlayer.create(activity, R.raw.sp_ped_fa);
                                    else if (id == R.drawable.icon_tra)
                                        mediaPlayer = MediaPlayer.create(activity, R.raw.sp_cre_fa);
                                    else if (id == R.drawable.icon_fuel)
                                        mediaPlayer = MediaPlayer.create(activity, R.raw.sp_fue_fa);
                                    else if (id == R.drawable.icon_handbrakedown)
                                        mediaPlayer = MediaPlayer.create(activity, R.raw.sp_hbr_fa);
                                    else if (id == R.drawable.icon_ecuwarn)
                                        mediaPlayer = MediaPlayer.create(activity, R.raw.sp_ecu_fa);
                                    else if (id == R.drawable.icon_bcmwarn) {
                                        // A door clip is chosen when any of the low five bits is
                                        // clear and speed is positive. Example: 0x1B & 0x1F =
                                        // 0x1B, which is not 0x1F, so at speed 40 the door clip
                                        // plays. Otherwise any of the four counters above 105
                                        // picks the tte clip, and the rest get tpr.
                                        if ((frameData[5][2] & 0x1F) != 0x1F && speed > 0) {
                                            mediaPlayer = MediaPlayer.create(activity, R.raw.sp_doo_fa);
                                        } else if (channelCount > 105 || focusIndex > 105 || errorCount > 105 || lastKey > 105) {
                                            mediaPlayer = MediaPlayer.create(activity, R.raw.sp_tte_fa);
                                        } else {
                                            mediaPlayer = MediaPlayer.create(activity, R.raw.sp_tpr_fa);
                                        }
                                    } else if (id == R.drawable.icon_hotwheel) {
                                        // Same counter test as the bcmwarn case, without the door
                                        // check.
                                        if (channelCount > 105 || focusIndex > 105 || errorCount > 105 || lastKey > 105) {
                                            mediaPlayer = MediaPlayer.create(activity, R.raw.sp_tte_fa);
                                        } else {
                                            mediaPlayer = MediaPlayer.create(activity, R.raw.sp_tpr_fa);
                                        }
                                    }
                                } else {
                                    if (id == R.drawable.icon_belt)
                                        mediaPlayer = MediaPlayer.create(activity, R.raw.sp_stb_en);
                                    else if (id == R.drawable.icon_speed)
                                        mediaPlayer = MediaPlayer.create(activity, R.raw.sp_spe_en);
                                    else if (id == R.drawable.icon_wrench)
                                        mediaPlayer = MediaPlayer.create(activity, R.raw.sp_ser_en);
                                    else if (id == R.drawable.icon_lever)
                                        mediaPlayer = MediaPlayer.create(activity, R.raw.sp_lev_en);
                                    else if (id == R.drawable.icon_pedal)
                                        mediaPlayer = MediaPlayer.create(activity, R.raw.sp_ped_en);
                                    else if (id == R.drawable.icon_tra)
                                        mediaPlayer = MediaPlayer.create(activity, R.raw.sp_cre_en);
                                    else if (id == R.drawable.icon_fuel)
                                        mediaPlayer = MediaPlayer.create(activity, R.raw.sp_fue_en);
                                    else if (id == R.drawable.icon_handbrakedown)
                                        mediaPlayer = MediaPlayer.create(activity, R.raw.sp_hbr_en);
                                    else if (id == R.drawable.icon_ecuwarn)
                                        mediaPlayer = MediaPlayer.create(activity, R.raw.sp_ecu_en);
                                    else if (id == R.drawable.icon_bcmwarn) {
                                        // English counterpart of the bcmwarn choice above, with
                                        // the same tests in the same order.
                                        if ((frameData[5][2] & 0x1F) != 0x1F && speed > 0) {
                                            mediaPlayer = MediaPlayer.create(activity, R.raw.sp_doo_en);
                                        } else if (channelCount > 105 || focusIndex > 105 || errorCount > 105 || lastKey > 105) {
                                            mediaPlayer = MediaPlayer.create(activity, R.raw.sp_tte_en);
                                        } else {
                                            mediaPlayer = MediaPlayer.create(activity, R.raw.sp_tpr_en);
                                        }
                                    } else if (id == R.drawable.icon_hotwheel) {
                                        if (channelCount > 105 || focusIndex > 105 || errorCount > 105 || lastKey > 105) {
                                            mediaPlayer = MediaPlayer.create(activity, R.raw.sp_tte_en);
                                        } else {
                                            mediaPlayer = MediaPlayer.create(activity, R.raw.sp_tpr_en);
                                        }
                                    }
                                }
                                // An unmatched id, or a failed MediaPlayer.create, leaves the
                                // player null. Nothing plays, but the audio restore below is still
                                // scheduled.
                                if (mediaPlayer != null) {
                                    mediaPlayer.start();
                                }
                                // Voice clips get 2.5 s before cleanup and the chime gets 1 s,
                                // both counted from when start is called.
                                int delay;
                                if (CarHandler.this.carState.voiceAlerts)
                                    delay = 2500;
                                else
                                    delay = 1000;
                                delayHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        try {
                                            // A separate catch keeps a failing route restore from
                                            // skipping the player release and the music resume.
                                            try {
                                            if (displayMode == 1) {
                                                if (RadioManager.getInstance().getAudioMode() != savedState){
                                                    RadioManager.getInstance().setAudioMode(savedState);
                                                }
                                            } else if (displayMode == 2) {
                                                connection.setAudioMode(savedState);
                                            } else if (displayMode == 3) {
                                                carState.audioService.setAudioMode(savedState);
                                            }
                                            } catch (Exception ignored) {
                                            }
                                            // Stopping, releasing and clearing the player frees
                                            // the guard at the start of showWarningIcon, so the
                                            // next alert can play.
                                            if (mediaPlayer != null) {
                                                mediaPlayer.stop();
                                                mediaPlayer.release();
                                                mediaPlayer = null;
                                            }
                                            // Resumes music only if this alert paused it, and
                                            // clears the alert-pause flag first.
                                            if (isPlaying) {
                                                carState.audioService.pausedForAlert = false;
                                                carState.audioService.musicPlayer.start();
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }, delay);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                };
                // The one-second wait separates the route switch from the start of playback.
                h.postDelayed(r, 1000);
            }
        } catch (Exception ignored) {
        }
    }
}
