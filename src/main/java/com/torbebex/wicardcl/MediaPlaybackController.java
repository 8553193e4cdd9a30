/*
 * Runs the media side of the dashboard from one controller. It drives local audio through a
 * MediaPlayer, local video through the full-screen VideoView, a radio through one of three
 * backends chosen by sourceType, a Bluetooth/aux path through the serial status reader, and web TV
 * channels in the dashboard's web view. init must run first to bind the activity, the AppState and
 * the reader and to look up the views. restoreState then rebuilds every field from the JSON kept
 * in prefs key sMediaJson and starts the saved source, and saveState writes the same keys back.
 * List builders fill the shared playlist, pathList and trackCount arrays, which next, previous and
 * random playback walk through currentIndex, while periodic progress checks update timers, blink
 * the play button and advance when an item ends.
 */
package com.torbebex.wicardcl;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import app.logic.LogicHelper;
import app.source.Source;
import carhost.stt.core.SttSession;
import stt.aidl.callback.SttController;
import app.settings.RadioProxy;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlaybackController {
    /**
     * Shared app state set in init. Nearly every method reads screenState, mainMode, prefs,
     * dataLogger and the web and video views through it, so no other method can run before init.
     */
    AppState dashboard;
    /**
     * Serial reader that receives the Bluetooth and aux queries and supplies the connection state
     * and device name; set in init.
     */
    SerialStatusReader controller;
    Activity activity;
    public TextView titleView;
    public ImageButton playButton;
    /**
     * Set by playVideo, pauseVideo and the speed hold. Together with tickDone it makes
     * updateVideoProgress return early on its next two calls, so the end-of-video branch never
     * runs straight after a start or a pause.
     */
    boolean skipTick = true;
    boolean tickDone = false;
    /**
     * Whether the play button currently carries the -16777216 filter. The progress and status
     * methods flip it on each call while paused or waiting, so the button blinks. Every source
     * switch puts it back to -1.
     */
    boolean tintOn = false;
    /**
     * True below API 21, set in init. Storage roots then come from legacyRoot instead of sdRoot().
     */
    boolean legacyStorage = false;
    /**
     * Decides whether startRadio hands source id 0 or 4099 to the backend. Tuning, scan and preset
     * methods set it true and stopRadio sets it false.
     */
    boolean radioActive = false;
    /**
     * Set when a Bluetooth or aux source is active or restored. stopAllSources reads it to choose
     * between Bluetooth/aux and standby.
     */
    boolean btConnected = false;
    /**
     * Serial radio backend used when sourceType is 2. Its channel field holds the frequency in the
     * same units as the freqN settings: above 8000 is FM, otherwise AM.
     */
    public SerialSender radioTuner;
    /**
     * Mount path of removable storage, filled by detectUsbPath. While it is empty hasStorage
     * reports false and the MediaStore searches use only their prefix.
     */
    String storageRoot = "";
    /**
     * Null when no track is prepared. Next, previous, random and delete stop and release it, so
     * playAudio then builds a new one.
     */
    MediaPlayer audioPlayer;
    VideoView videoView;
    /**
     * Last VideoView position in milliseconds. It is sampled on each progress tick while playing
     * and saved as vseekTo.
     */
    int videoPosition = 0;
    int audioPosition = 0;
    /**
     * Filled from controller.isBtConnected() in updateBluetoothTrack. releaseSource acts only
     * while it is true and then clears it.
     */
    boolean btConnecting = false;
    /**
     * Set on the first switchToBluetooth call; releaseSource does nothing until then.
     */
    boolean btReady = false;
    /**
     * Alternates between 0 and 3 in updateBluetoothTrack, so the device query there runs on every
     * other call. switchToBluetooth and handleBluetoothKey set it to 3, which makes the next call
     * skip the query.
     */
    int btState = 0;
    /**
     * Internal storage root used below API 21, chosen from three candidate paths by init and again
     * by the folder fallbacks.
     */
    String legacyRoot = "";
    // the internal storage root that holds qsdmusic/ and qsdvideo/ (/storage/emulated/0/ on a head unit)
    static String sdRoot() {
        return android.os.Environment.getExternalStorageDirectory() + "/";
    }
    /**
     * Created on the first startRadio call for sourceType 1. The tuning, scan and key methods for
     * that type use it without a null check, so startRadio has to have run before them.
     */
    RadioProxy radio = null;
    /**
     * Makes startRadio tune to band0/freq0 from settings only once per controller. It also gates
     * saveState writing the current band and frequency back into preset slot 0.
     */
    boolean radioInitialized = false;
    /**
     * Where the audio list comes from: 1 browses the storageRoot folder tree, 2 searches
     * MediaStore, 3 reads favorites, and any other value browses the qsdmusic folder on internal
     * storage. Saved as iSSource.
     */
    int audioSourceMode = 2;
    /**
     * Same meaning for video in startSlideshowSource: 2 searches MediaStore, 1 browses
     * storageRoot, and any other value browses qsdvideo. Saved as iVSource.
     */
    int videoSourceMode = 2;
    /**
     * Read from LicenseUtil.getState() in detectUsbPath. With 0 the start methods only reset the
     * web view and several progress methods end the process. Video and web TV need a value above
     * 1.
     */
    public int sourceMode;
    /**
     * currentIndex points into playlist for next, previous and random playback. addAudioFile and
     * addVideoFile set it to the slot of the saved path while a list is being built. deleteCount
     * is only compared in deleteCurrentFile.
     */
    int currentIndex, deleteCount;
    /**
     * True when the Bluetooth source, rather than aux, is the chosen external input. It gates the
     * Bluetooth key and refresh handlers and picks the branch in stopAllSources.
     */
    boolean btMode = false;
    /**
     * Radio preset slot, cycled through 1..5 by nextPreset and previousPreset. Slot 0 is kept for
     * the last tuned band and frequency written by saveState and used by startRadio.
     */
    public int presetIndex = 1;
    /**
     * Selects the radio backend. 1 uses RadioProxy with LogicHelper source ids, 2 the serial
     * radioTuner, and 3 the SttSession path through switchSource. 0 or any other value uses the
     * web view.
     */
    public int sourceType = 0;
    /**
     * Number of filled playlist slots. Every list builder sets it to 0 before adding, and the
     * playback methods do nothing while it is 0.
     */
    public int trackCount = 0;
    /**
     * Playable files, capped at 300 by addAudioFile and addVideoFile. Audio and video share it, so
     * building one list replaces the other.
     */
    File[] playlist = new File[300];
    /**
     * Entries shown in the lists, capped at 200 and padded with empty strings. In the search and
     * favorites builders pathList[i] and playlist[i] are the same file. The folder builders also
     * list subfolders, so indexes can differ there.
     */
    String[] pathList = new String[200];
    /**
     * Path of the current track, reset to "" when there is none. Saved as playPath.
     */
    String audioPath = "";
    String videoPath = "";
    /**
     * True while a track is held rather than stopped. playAudio and startMedia then resume it
     * instead of reloading, and checkProgress does not treat the stop as the end of the track.
     */
    boolean audioPaused = false;
    boolean videoPaused = false;
    /**
     * What happens when a track ends: 0 plays the next, 1 repeats, 2 stops, and any other value
     * picks at random. The key handlers use random for next and previous in mode 3. Saved as
     * iSMode.
     */
    int audioMode = 0;
    /**
     * Same end-of-item rule for video, saved as viSMode.
     */
    int videoMode = 0;
    public boolean suspended = false;
    /**
     * Set only when pauseIfPlaying actually paused a player, so resumePlayback restarts only what
     * this class paused.
     */
    public boolean pausedByPlay = false;
    /**
     * Parsed form of mediaJson. restoreState fills and repairs it, and saveState and
     * saveRadioPreset write into it.
     */
    public JSONObject settings;
    /**
     * Number of stored web TV channels (prefs key totaltvch). Channel i is stored under tvchname i
     * and tvchlink i.
     */
    int tvCount = 0;
    /**
     * Index of the selected channel, loaded from currenttvch and written back by saveState.
     */
    int tvIndex = 0;
    /**
     * Index of the channel loaded in the web view, or -1 after any source switch has blanked it.
     */
    int tvCurrent = -1;
    /**
     * True while video or TV is held because speed is above 90. Only a speed of 0 or below clears
     * it.
     */
    boolean tvPaused = false;
    /**
     * Marks a video paused by the speed hold, so only that video is restarted when the hold ends.
     */
    boolean videoWasPlaying = false;
    /**
     * Grace counter for the speed hold: seven calls above 90 are tolerated before the hold starts,
     * and setting it to 7 skips the grace.
     */
    int tvCheckTicks = 0;
    /**
     * Raw JSON string read from prefs, kept next to settings.
     */
    public String mediaJson;
    /**
     * Folder of the current audio list, saved as playPathdir and reopened by startMedia when the
     * saved track still exists.
     */
    String audioDir = "";
    String videoDir = "";
    /**
     * Replaced by switchSource on each source change. The send methods do nothing while it is
     * null.
     */
    SttSession voiceSession = null;
    /**
     * currentFile is the list item chosen for copy, delete and share. parentDir is the folder
     * deleteCurrentFile reloads.
     */
    File parentDir, currentFile;
    /**
     * Station name and text shown by updateRadioInfo for sourceType 3.
     */
    String radioName = "";
    String radioText = "";
    /**
     * Frequency used by the sourceType 3 paths. Above 8000 it is FM in hundredths of a MHz,
     * otherwise AM in kHz.
     */
    int frequency = 0;
    /**
     * Its low two bits decide in radioScan whether a scan is stopped (1 or 2) or started.
     */
    int radioFlags = 0;
    /**
     * Last message passed to switchSource while voiceEnabled is set.
     */
    int sourceFlags = 4099;
    /**
     * switchSource does nothing unless this is true.
     */
    boolean voiceEnabled = false;
    /**
     * Opened on first use from the StFavs preferences. Favorites sit in keys s0..s199 with no
     * gaps.
     */
    SharedPreferences favPrefs = null;
    /**
     * Created once and shared by addFavorite and removeFavorite.
     */
    SharedPreferences.Editor favEditor = null;

    /**
     * Called repeatedly with type 1 (list timer and progress bar) or type 2 (button tint). It
     * first handles the speed hold: above 90 it counts grace ticks, then pauses a playing video
     * when stationVideo is set and marks tvPaused; at 0 or below it restarts the video it paused.
     * It then skips two ticks after any play or pause, and finally updates the timer or reacts to
     * the end of the video according to videoMode.
     */
    public void updateVideoProgress(int type) {
        try {
            if (dashboard.dataLogger.speed > 90) {
                // Grace period: with travelVideo on, calls with tvCheckTicks 0 through 6 only
                // count, so the hold starts on the eighth call above 90. With travelVideo off it
                // starts at once.
                if (tvCheckTicks <= 6 && dashboard.travelVideo) {
                    tvCheckTicks++;
                } else {
                    if (dashboard.screenState != null && dashboard.screenState.vlistFragment != null) {
                        dashboard.screenState.vlistFragment.speedText.setText("" + dashboard.dataLogger.speed);
                    }
                    // Only a playing video is paused, and only with stationVideo set.
                    // videoWasPlaying records this so the restart below resumes just that video.
                    if (videoView.isPlaying() && dashboard.stationVideo) {
                        videoView.pause();
                        videoWasPlaying = true;
                    }
                    // The tvPaused check makes the log line, skipTick and the control refresh
                    // happen once per hold rather than on every call.
                    if (!tvPaused) {
                        logMessage("vppp");
                        tvPaused = true;
                        skipTick = true;
                        // The control refresh runs only when mainMode's low nibble is 3 and its
                        // next nibble is 64, the same mode test playVideo uses before touching the
                        // list controls.
                        if (dashboard.screenState != null && dashboard.screenState.vlistFragment != null && (dashboard.mainMode & 15) == 3 && (dashboard.mainMode & 240) == 64) {
                            dashboard.screenState.vlistFragment.updateControlVisibility();
                        }
                    }
                }
            } else if (dashboard.dataLogger.speed <= 0) {
                if (tvPaused) {
                    tvPaused = false;
                    skipTick = true;
                    if (videoWasPlaying) {
                        videoView.start();
                        videoWasPlaying = false;
                    }
                    if (dashboard.screenState != null && dashboard.screenState.vlistFragment != null && (dashboard.mainMode & 15) == 3 && (dashboard.mainMode & 240) == 64) {
                        dashboard.screenState.vlistFragment.updateControlVisibility();
                    }
                }
                // Resetting the counter gives the next hold a fresh grace period.
                tvCheckTicks = 0;
            } else if (tvPaused && dashboard.screenState != null && dashboard.screenState.vlistFragment != null) {
                dashboard.screenState.vlistFragment.speedText.setText("" + dashboard.dataLogger.speed);
            }
            // Two-tick skip: a call that finds skipTick set clears it, sets tickDone and returns,
            // and the following call clears tickDone and returns. Only the third call after
            // playVideo or pauseVideo reaches the code below, so a just-started or just-paused
            // video is not read as finished.
            if (skipTick) {
                skipTick = false;
                tickDone = true;
                return;
            }
            if (tickDone) {
                tickDone = false;
                return;
            }
            if (videoPath != "") {
                StringBuilder sb;
                if (videoView.isPlaying()) {
                    // The position is kept on every tick while playing so saveState can write it
                    // as vseekTo.
                    videoPosition = videoView.getCurrentPosition();
                    if (type == 1) {
                        // Formats the position as hh:mm:ss with two-digit fields. 3725000 ms gives
                        // 3725 s, so h is 1, m is 2 and s is 5, shown as 01:02:05. Hours of 100 or
                        // more simply get more digits.
                        int seconds = videoView.getCurrentPosition() / 1000;
                        int h = seconds / 3600;
                        String hr = "";
                        int m = (seconds % 3600) / 60;
                        String mn = "";
                        int s = seconds % 60;
                        if (h < 10) {
                            sb = new StringBuilder();
                            sb.append("");
                            sb.append("0");
                            sb.append(h);
                            sb.append(":");
                            hr = sb.toString();
                        } else {
                            sb = new StringBuilder();
                            sb.append("");
                            sb.append(h);
                            sb.append(":");
                            hr = sb.toString();
                        }
                        if (m < 10) {
                            sb = new StringBuilder();
                            sb.append(hr);
                            sb.append("0");
                            sb.append(m);
                            sb.append(":");
                            mn = sb.toString();
                        } else {
                            sb = new StringBuilder();
                            sb.append(hr);
                            sb.append(m);
                            sb.append(":");
                            mn = sb.toString();
                        }
                        String time = "";
                        if (s < 10) {
                            sb = new StringBuilder();
                            sb.append(mn);
                            sb.append("0");
                            sb.append(s);
                            time = sb.toString();
                        } else {
                            sb = new StringBuilder();
                            sb.append(mn);
                            sb.append(s);
                            time = sb.toString();
                        }
                        if (dashboard.screenState != null && dashboard.screenState.vlistFragment != null) {
                            dashboard.screenState.vlistFragment.playButton.setImageResource(android.R.drawable.ic_media_pause);
                            dashboard.screenState.vlistFragment.timerText.setText(time);
                            // Percent played, using integer division: 90000 ms of 180000 ms gives
                            // 50. A zero duration throws, and the outer catch logs it.
                            dashboard.screenState.vlistFragment.progressBar.setProgress((videoView.getCurrentPosition() * 100) / videoView.getDuration());
                        }
                    } else if (type == 2) {
                        if (tintOn) {
                            playButton.setColorFilter(-1);
                            tintOn = false;
                        }
                    }
                } else if (videoPaused || videoWasPlaying) {
                    if (type != 2) {
                        return;
                    }
                    if (tintOn) {
                        tintOn = false;
                        playButton.setColorFilter(-1);
                    } else {
                        tintOn = true;
                        playButton.setColorFilter(-16777216);
                    }
                } else {
                    if (dashboard.screenState != null && dashboard.screenState.vlistFragment != null && dashboard.screenState.vlistFragment.progressBar.getProgress() != 0) {
                        dashboard.screenState.vlistFragment.progressBar.setProgress(0);
                    }
                    if (videoMode == 2) {
                        if (dashboard.screenState != null && dashboard.screenState.vlistFragment != null) {
                            dashboard.screenState.vlistFragment.playButton.setImageResource(android.R.drawable.ic_media_play);
                        }
                    } else if (videoMode == 1) {
                        playVideo();
                    } else if (videoMode == 0) {
                        playNextVideo();
                    } else {
                        playRandomVideo();
                    }
                }
            }
        } catch (Exception e) {
            logMessage("vCheckerr:" + e.toString());
        }
    }

    /**
     * Maps key codes for the video source. 15 toggles play and pause, 100 and 99 seek 10 s forward
     * and back, and 20 and 19 go to the next and previous file, both becoming random when
     * videoMode is 3. Other codes are only logged.
     */
    public void handleRemoteKey(int keyCode) {
        try {
            logMessage("vkey" + keyCode);
            if (keyCode == 15) {
                // Resuming goes through playVideo, which skips setVideoPath while videoPaused is
                // set, so playback continues from the held position.
                if (videoPaused) {
                    playVideo();
                } else if (videoView.isPlaying()) {
                    pauseVideo();
                }
            } else if (keyCode == 100) {
                seekVideoForward();
            } else if (keyCode == 99) {
                seekVideoBackward();
            } else if (keyCode == 20) {
                if (videoMode != 3) {
                    playNextVideo();
                } else {
                    playRandomVideo();
                }
            } else if (keyCode == 19) {
                if (videoMode != 3) {
                    playPreviousVideo();
                } else {
                    playRandomVideo();
                }
            }
        } catch (Exception e) {
            logMessage("vkey" + e.toString());
        }
    }

    /**
     * Advances currentIndex with wrap-around and plays that file; nothing happens when trackCount
     * is 0. An index at the last entry, or a negative one, restarts at 0: with 5 tracks, 4 goes to
     * 0 and 2 goes to 3.
     */
    public void playNextVideo() {
        if (trackCount != 0) {
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
            // Clearing videoPaused makes playVideo load the new path instead of resuming the old
            // stream.
            videoPosition = 0;
            videoPaused = false;
            if (currentIndex < trackCount - 1 && currentIndex >= 0) {
                currentIndex++;
            } else {
                currentIndex = 0;
            }
            try {
                videoPath = playlist[currentIndex].getPath();
                playVideo();
            } catch (Exception e) {
                logMessage("Coperr:" + playlist[currentIndex].getName() + e.toString());
            }
        }
    }

    /**
     * Jumps 10 s ahead only while playing and only when the target stays before the end: at 170 s
     * of a 175 s video nothing happens.
     */
    public void seekVideoForward() {
        try {
            if (videoView.isPlaying() && videoView.getCurrentPosition() + 10000 < videoView.getDuration()) {
                videoView.seekTo(videoView.getCurrentPosition() + 10000);
            }
        } catch (Exception e) {
            logMessage("playerr:" + e.toString());
        }
    }

    /**
     * Picks a random index in 0..trackCount-1 and draws a second time when the first draw repeats
     * the current index, so a repeat is still possible. When currentIndex is the last entry or
     * negative, no draw is made and playback restarts at 0.
     */
    public void playRandomVideo() {
        if (trackCount != 0) {
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
            int next = 0;
            videoPaused = false;
            if (currentIndex < trackCount - 1 && currentIndex >= 0) {
                next = (int) (Math.random() * ((double) trackCount));
                if (next == currentIndex) {
                    next = (int) (Math.random() * ((double) trackCount));
                }
            }
            currentIndex = next;
            try {
                videoPath = playlist[currentIndex].getPath();
                playVideo();
            } catch (Exception e) {
                logMessage("Coperr:" + playlist[currentIndex].getName() + e.toString());
            }
        }
    }

    /**
     * Steps currentIndex back with wrap-around. From 0, or from an index at or past trackCount, it
     * goes to the last entry, so with 5 tracks 0 becomes 4 and 3 becomes 2.
     */
    public void playPreviousVideo() {
        if (trackCount != 0) {
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
            videoPaused = false;
            int idx = (currentIndex <= 0 || currentIndex >= trackCount) ? trackCount : currentIndex;
            currentIndex = idx - 1;
            try {
                videoPath = playlist[currentIndex].getPath();
                playVideo();
            } catch (Exception e) {
                logMessage("Coperr:" + playlist[currentIndex].getName() + e.toString());
            }
        }
    }

    /**
     * Jumps 10 s back only when more than 10 s have played. At 8 s the position is left alone
     * rather than clamped to 0.
     */
    public void seekVideoBackward() {
        try {
            if (videoView.isPlaying() && videoView.getCurrentPosition() > 10000) {
                videoView.seekTo(videoView.getCurrentPosition() - 10000);
            }
        } catch (Exception e) {
            logMessage("playerr:" + e.toString());
        }
    }

    /**
     * Pauses the VideoView and sets videoPaused, which playVideo later uses to resume without
     * reloading. skipTick stops the progress tick from reading the pause as the end of the video.
     */
    public void pauseVideo() {
        if (dashboard.screenState != null && dashboard.screenState.vlistFragment != null) {
            dashboard.screenState.vlistFragment.playButton.setImageResource(android.R.drawable.ic_media_play);
        }
        videoView.pause();
        videoPaused = true;
        skipTick = true;
    }

    /**
     * Starts or resumes videoPath if the file exists. The title drops the last four characters of
     * the file name, which strips a three-letter extension: clip.mp4 becomes clip. A missing file
     * leaves videoPaused unchanged, but skipTick is set in every case.
     */
    public void playVideo() {
        if (videoPath != "") {
            File tempfile = new File(videoPath);
            if (tempfile.exists()) {
                titleView.setText(tempfile.getName().substring(0, tempfile.getName().length() - 4));
                if (!videoView.isPlaying()) {
                    // A paused video keeps its loaded stream and position, so the path is set only
                    // for a fresh start.
                    if (!videoPaused) {
                        videoView.setVideoPath(videoPath);
                    }
                    videoView.start();
                    // The list controls are updated only in the mode where mainMode's low nibble
                    // is 3 and its next nibble is 64.
                    if (dashboard.screenState != null && dashboard.screenState.vlistFragment != null && (dashboard.mainMode & 15) == 3 && (dashboard.mainMode & 240) == 64) {
                        dashboard.screenState.vlistFragment.playButton.setImageResource(android.R.drawable.ic_media_pause);
                        dashboard.screenState.vlistFragment.highlightCurrentItem();
                    }
                }
                videoPaused = false;
            }
        }
        skipTick = true;
    }

    /**
     * Appends file to playlist when its name is longer than four characters and ends in one of six
     * extensions written all lower or all upper case; mixed case such as .Mp3 is rejected. Once
     * 300 files are held it returns false without adding. If the file is the saved audioPath,
     * currentIndex is set to its new slot, so a rebuilt list keeps the current track.
     */
    public boolean addAudioFile(File file) {
        if (trackCount < 300) {
            String fname = file.getName();
            if (fname.length() > 4) {
                // The last three characters are taken as the extension, so no dot is checked for:
                // a file named xmp3 longer than four characters would also pass.
                String ext = "" + fname.charAt(fname.length() - 3);
                String ext2 = ext + fname.charAt(fname.length() - 2);
                String ext3 = ext2 + fname.charAt(fname.length() - 1);
                if (ext3.equals("mp3") || ext3.equals("MP3") || ext3.equals("m4a") || ext3.equals("M4A") || ext3.equals("aac") || ext3.equals("AAC") || ext3.equals("amr") || ext3.equals("AMR") || ext3.equals("ogg") || ext3.equals("OGG") || ext3.equals("wav") || ext3.equals("WAV")) {
                    playlist[trackCount] = file;
                    if (audioPath.equals(file.getPath())) {
                        currentIndex = trackCount;
                    }
                    trackCount++;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same rules as addAudioFile, accepting only mp4 and MP4 and pointing currentIndex at the slot
     * that matches videoPath.
     */
    public boolean addVideoFile(File file) {
        int count = trackCount;
        MediaPlaybackController mediaController = dashboard.settings;
        if (count < 300) {
            String fname = file.getName();
            if (fname.length() > 4) {
                String ext = "" + fname.charAt(fname.length() - 3);
                String ext2 = ext + fname.charAt(fname.length() - 2);
                String ext3 = ext2 + fname.charAt(fname.length() - 1);
                if (ext3.equals("mp4") || ext3.equals("MP4")) {
                    playlist[trackCount] = file;
                    if (videoPath.equals(file.getPath())) {
                        currentIndex = trackCount;
                    }
                    trackCount++;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends the controller's mute query and clears btConnecting, but only when btReady, btMode and
     * btConnecting are all set. With sourceType 1 the LogicHelper source id must also be 3. The
     * start methods call it before another source takes over.
     */
    public void releaseSource() {
        try {
            if (sourceType == 1) {
                if (!btReady || !btMode || LogicHelper.getInstance().getSourceId() != 3 || !btConnecting) {
                    return;
                }
                controller.sendMuteQuery();
            } else {
                if (!btReady || !btMode || !btConnecting) {
                    return;
                }
                controller.sendMuteQuery();
            }
            btConnecting = false;
        } catch (Exception e) {
            logMessage("e" + e.toString());
        }
    }

    /**
     * Selects source id 3 in the backend, shows the Bluetooth icon with the tint and title
     * cleared, and sends the release query. The first call also sets btReady and sets
     * controller.timeoutCounter to 3. With sourceType 2 no backend call is made here.
     */
    public void switchToBluetooth() {
        try {
            btConnected = true;
            if (!btReady) {
                btReady = true;
                controller.timeoutCounter = 3;
            }
            if (sourceType == 1) {
                LogicHelper.getInstance().setSourceId(3);
            } else if (sourceType == 3) {
                switchSource(3);
            }
            btMode = true;
            playButton.setImageResource(android.R.drawable.stat_sys_data_bluetooth);
            playButton.setColorFilter(-1);
            tintOn = false;
            titleView.setText("");
            controller.sendReleaseQuery();
            // btState 3 makes the next updateBluetoothTrack call skip the device query and reset
            // to 0.
            btState = 3;
        } catch (Exception e) {
            logMessage("e" + e.toString());
        }
    }

    /**
     * Copies currentFile into the qsdmusic folder on internal storage, or under legacyRoot below
     * API 21, keeping its folder path relative to storageRoot. The loading view is shown first,
     * and the copy runs 200 ms later on the looper of the thread that created the Handler, so the
     * call needs a thread with a Looper. The view is hidden and the done toast shown even when the
     * copy fails.
     */
    public void copyToQsdMusic() {
        dashboard.loadingView.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The relative part is the parent path with storageRoot removed. For
                    // storageRoot /storage/udisk and the file /storage/udisk/Rock/a.mp3 it is
                    // /Rock, so the copy goes to qsdmusic/Rock/a.mp3. A file directly under
                    // storageRoot lands in qsdmusic itself.
                    String sp = MediaPlaybackController.this.currentFile.getParent().replace(MediaPlaybackController.this.storageRoot, "");
                    if (sp != "") {
                        String newdir;
                        if (MediaPlaybackController.this.legacyStorage) {
                            StringBuilder sb2 = new StringBuilder();
                            sb2.append(MediaPlaybackController.this.legacyRoot);
                            sb2.append("qsdmusic");
                            sb2.append(sp);
                            newdir = sb2.toString();
                        } else {
                            StringBuilder sb3 = new StringBuilder();
                            sb3.append(sdRoot() + "qsdmusic");
                            sb3.append(sp);
                            newdir = sb3.toString();
                        }
                        File dir2 = new File(newdir);
                        if (!dir2.exists()) {
                            // mkdirs builds the whole relative chain, so nested folders are
                            // recreated under qsdmusic.
                            dir2.mkdirs();
                        }
                        File dir = new File(newdir + "/" + MediaPlaybackController.this.currentFile.getName());
                        LicenseUtil.copyFile(MediaPlaybackController.this.currentFile, dir);
                    } else {
                        File dir = MediaPlaybackController.this.legacyStorage
                                ? new File(MediaPlaybackController.this.legacyRoot + "qsdmusic/" + MediaPlaybackController.this.currentFile.getName())
                                : new File(sdRoot() + "qsdmusic/" + MediaPlaybackController.this.currentFile.getName());
                        LicenseUtil.copyFile(MediaPlaybackController.this.currentFile, dir);
                    }
                    MediaPlaybackController.this.logMessage("Cop:" + MediaPlaybackController.this.currentFile.getName());
                } catch (Exception e) {
                    MediaPlaybackController.this.logMessage("Coperr:" + MediaPlaybackController.this.currentFile.getName() + e.toString());
                }
                MediaPlaybackController.this.dashboard.loadingView.setVisibility(View.GONE);
                MediaPlaybackController mediaPlaybackController = MediaPlaybackController.this;
                mediaPlaybackController.showToast(mediaPlaybackController.activity.getResources().getString(R.string.done));
            }
        }, 200L);
    }

    /**
     * Deletes currentFile only when its path contains the storageRoot folder name or /qsdmusic;
     * any other path returns silently. If the file is the current track, the player is stopped and
     * released and audioPath cleared first. A folder list is then reloaded and the done toast
     * shown.
     */
    public void deleteCurrentFile() {
        try {
            logMessage("Del1:" + currentFile.getPath());
            File sroot = new File(storageRoot);
            if (!currentFile.getPath().contains("/" + sroot.getName()) && !currentFile.getPath().contains("/qsdmusic")) {
                return;
            }
            // With deleteCount equal to 10000, the reloaded folder is the file's own parent, and
            // playback stops when audioPath lies inside currentFile as a folder. Otherwise
            // parentDir is reloaded, and playback stops when currentIndex equals deleteCount - 1
            // or audioPath is the file itself.
            if (deleteCount == 10000) {
                File dir2 = currentFile.getParentFile();
                if (audioPath.contains(currentFile.getPath() + "/")) {
                    if (audioPlayer != null) {
                        audioPlayer.stop();
                        audioPlayer.release();
                        audioPlayer = null;
                    }
                    audioPath = "";
                    audioPaused = false;
                }
                logMessage("Del1:" + currentFile.getName());
                // File.delete removes a folder only when it is empty; the list is reloaded
                // whatever the outcome.
                currentFile.delete();
                loadAudioList(dir2);
            } else {
                if (currentIndex == deleteCount - 1 || audioPath.equals(currentFile.getPath())) {
                    if (audioPlayer != null) {
                        audioPlayer.stop();
                        audioPlayer.release();
                        audioPlayer = null;
                    }
                    audioPath = "";
                    audioPaused = false;
                }
                logMessage("Del2:" + currentFile.getName());
                currentFile.delete();
                loadAudioList(parentDir);
            }
            showToast(activity.getResources().getString(R.string.done));
        } catch (Exception e) {
            logMessage("Delerr:" + currentFile.getName() + e.toString());
        }
    }

    /**
     * Sets sourceMode from LicenseUtil and picks storageRoot: a fixed path for sourceType 1,
     * otherwise the first suitable folder under /storage from findStorageMount, falling back to a
     * fixed path that depends on legacyStorage. restoreState, the list builders and hasStorage
     * read storageRoot, so their results depend on this having run.
     */
    public void detectUsbPath() {
        sourceMode = LicenseUtil.getState();
        if (sourceType == 1) {
            storageRoot = "/storage/udisk2";
        } else {
            storageRoot = findStorageMount();
            if (storageRoot == "") {
                if (legacyStorage) {
                    storageRoot = "/mnt/usbhost1";
                } else {
                    storageRoot = "/storage/udisk";
                }
            }
        }
        logMessage("U:" + storageRoot);
    }

    /**
     * Returns the absolute path of the first folder in /storage whose name is longer than one
     * character and is not emulated, self or udisk. Returns "" when /storage is missing,
     * unreadable or has no such entry. listFiles gives no guaranteed order, so with two removable
     * volumes either may be returned.
     */
    public String findStorageMount() {
        File f = new File("/storage");
        if (!f.exists()) {
            logMessage("storage /storage not existed");
            return "";
        }
        File[] files = f.listFiles();
        if (files == null) {
            logMessage("storage /storage is not readable");
            return "";
        }
        for (File file : files) {
            String n = file.getName();
            if (file.isDirectory() && !n.equals("emulated") && !n.equals("self") && !n.equals(".") && !n.equals("..") && n.length() > 1 && !n.equals("udisk")) {
                return file.getAbsolutePath();
            }
        }
        return "";
    }

    /**
     * Binds the activity, app state and serial reader, then looks up the title, the play button
     * and the full-screen VideoView. Below API 21 it sets legacyStorage and picks legacyRoot from
     * three candidates in order, falling back to the first with a toast when none exists. A failed
     * view lookup is logged and leaves those fields unset.
     */
    public void init(Activity a, AppState d, SerialStatusReader c) {
        this.activity = a;
        this.dashboard = d;
        this.controller = c;
        if (Build.VERSION.SDK_INT >= 21) {
            this.legacyStorage = false;
        } else {
            this.legacyStorage = true;
            if (new File("/storage/sdcard0/").exists()) {
                this.legacyRoot = "/storage/sdcard0/";
            } else if (new File("/mnt/sdcard/").exists()) {
                this.legacyRoot = "/mnt/sdcard/";
            } else if (new File("/sdcard/").exists()) {
                this.legacyRoot = "/sdcard/";
            }
            if (this.legacyRoot == "") {
                showToast("Your Device is not supported by this MediaPlayer!");
                this.legacyRoot = "/storage/sdcard0/";
            }
        }
        try {
            this.titleView = (TextView) this.activity.findViewById(R.id.tv_menu1_mediatext);
            this.playButton = (ImageButton) this.activity.findViewById(R.id.btn_menu1_pl);
            this.videoView = (VideoView) this.activity.findViewById(R.id.vv_menu3_vid_frame_full);
        } catch (Exception e) {
            logMessage("Minit:" + e.toString());
        }
    }

    /**
     * Loads tvCount and tvIndex from prefs. Only when totaltvch has never been written (it reads
     * -1) does it seed the default channels as numbered tvchname/tvchlink pairs from 0. Five
     * entries are always added, four more come first for the fa language, one more for ru, and one
     * at the end when sourceType is not 0. For fa with sourceType 0 that gives keys 0..8 and
     * totaltvch 9. currenttvch is reset to 0 but tvIndex keeps the value already read.
     */
    public void initDefaultTvChannels() {
        this.tvCount = this.dashboard.prefs.getInt("totaltvch", -1);
        this.tvIndex = this.dashboard.prefs.getInt("currenttvch", 0);
        if (this.tvCount == -1) {
            this.tvCount = 0;
            if (this.activity.getResources().getString(R.string.lang).equals("fa")) {
                this.dashboard.prefsEditor.putString("tvchname" + tvCount, "\u0634\u0628\u06a9\u0647 \u0648\u0631\u0632\u0634");
                this.dashboard.prefsEditor.putString("tvchlink" + tvCount, "http://www.parsatv.com/embed.php?name=Shabake-Varzesh");
                tvCount++;
                this.dashboard.prefsEditor.putString("tvchname" + tvCount, "\u0634\u0628\u06a9\u0647 \u062a\u0645\u0627\u0634\u0627");
                this.dashboard.prefsEditor.putString("tvchlink" + tvCount, "http://www.parsatv.com/embed.php?name=Tamasha");
                tvCount++;
                this.dashboard.prefsEditor.putString("tvchname" + tvCount, "\u062c\u0627\u0645 \u062c\u0645");
                this.dashboard.prefsEditor.putString("tvchlink" + tvCount, "http://www.parsatv.com/embed.php?name=Jame-Jam-3");
                tvCount++;
                this.dashboard.prefsEditor.putString("tvchname" + tvCount, "\u0634\u0628\u06a9\u0647 \u062e\u0628\u0631");
                this.dashboard.prefsEditor.putString("tvchlink" + tvCount, "http://www.parsatv.com/embed.php?name=Shabake-Khabar-2");
                tvCount++;
            }
            this.dashboard.prefsEditor.putString("tvchname" + tvCount, "TSC");
            this.dashboard.prefsEditor.putString("tvchlink" + tvCount, "http://www.parsatv.com/embed.php?name=The-Shopping-Channel&auto=true");
            tvCount++;
            this.dashboard.prefsEditor.putString("tvchname" + tvCount, "TED");
            this.dashboard.prefsEditor.putString("tvchlink" + tvCount, "http://www.parsatv.com/embed.php?name=TED");
            tvCount++;
            this.dashboard.prefsEditor.putString("tvchname" + tvCount, "United Nations");
            this.dashboard.prefsEditor.putString("tvchlink" + tvCount, "http://www.parsatv.com/embed.php?name=United-Nations-TV&auto=true");
            tvCount++;
            this.dashboard.prefsEditor.putString("tvchname" + tvCount, "3ABN");
            this.dashboard.prefsEditor.putString("tvchlink" + tvCount, "http://www.parsatv.com/embed.php?name=3ABN-TV&auto=true");
            tvCount++;
            if (this.activity.getResources().getString(R.string.lang).equals("ru")) {
                this.dashboard.prefsEditor.putString("tvchname" + tvCount, "3ABN Russia");
                this.dashboard.prefsEditor.putString("tvchlink" + tvCount, "http://www.parsatv.com/embed.php?name=3ABN-Russia&auto=true");
                tvCount++;
            }
            this.dashboard.prefsEditor.putString("tvchname" + tvCount, "\u0650Disney TV");
            this.dashboard.prefsEditor.putString("tvchlink" + tvCount, "http://www.parsatv.com/embed.php?name=Disney-Channel");
            tvCount++;
            if (this.sourceType != 0) {
                this.dashboard.prefsEditor.putString("tvchname" + tvCount, "Internet Radio");
                this.dashboard.prefsEditor.putString("tvchlink" + tvCount, "https://www.internet-radio.com");
                tvCount++;
            }
            this.dashboard.prefsEditor.putInt("totaltvch", this.tvCount);
            this.dashboard.prefsEditor.putInt("currenttvch", 0);
            this.dashboard.prefsEditor.apply();
        }
    }

    /**
     * Rebuilds the audio list from one folder. Every audio file in parent and in each direct
     * subfolder is added to playlist, while pathList gets one entry per subfolder and per
     * top-level audio file, up to 200. Deeper folders are not scanned. It also sets the folder
     * label and, below the browse root, a back button that reloads the parent folder, and records
     * the folder in audioDir for saveState.
     */
    public void loadAudioList(File parent) {
        this.trackCount = 0;
        if (this.dashboard.screenState != null) {
            int mode = this.audioSourceMode;
            // Mode 1 browses storageRoot. Its root, recognised by folder name alone, shows the
            // external-memory label with the back and home buttons hidden.
            if (mode == 1) {
                File sroot = new File(this.storageRoot);
                if (parent.getName().equals(sroot.getName())) {
                    this.dashboard.screenState.folderText.setText(R.string.extmem);
                    this.dashboard.screenState.storageBackButton.setVisibility(View.GONE);
                    this.dashboard.screenState.storageHomeButton.setVisibility(View.GONE);
                } else {
                    this.dashboard.screenState.folderText.setText(parent.getName());
                    this.dashboard.screenState.storageBackButton.setVisibility(View.VISIBLE);
                    this.dashboard.screenState.storageHomeButton.setVisibility(View.VISIBLE);
                    // The parent is captured per call, so the back button reloads the parent of
                    // the folder shown when the listener was set.
                    final File parentFolder2 = new File(parent.getParent());
                    this.dashboard.screenState.storageBackButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MediaPlaybackController.this.loadAudioList(parentFolder2);
                            if (!(MediaPlaybackController.this.dashboard.screenState == null || MediaPlaybackController.this.dashboard.screenState.tlistFragment == null)) {
                                MediaPlaybackController.this.dashboard.screenState.tlistFragment.highlightCurrent();
                            }
                        }
                    });
                }
            } else if (mode != 0) {
                if (mode == 2) {
                    this.dashboard.screenState.folderText.setText(R.string.searchlst);
                    this.dashboard.screenState.storageBackButton.setVisibility(View.GONE);
                    this.dashboard.screenState.storageHomeButton.setVisibility(View.GONE);
                } else if (mode == 3) {
                    this.dashboard.screenState.folderText.setText(R.string.favlst);
                    this.dashboard.screenState.storageBackButton.setVisibility(View.GONE);
                    this.dashboard.screenState.storageHomeButton.setVisibility(View.GONE);
                }
            } else if (parent.getName().equals("qsdmusic")) {
                this.dashboard.screenState.folderText.setText(R.string.stg);
                this.dashboard.screenState.storageBackButton.setVisibility(View.GONE);
                this.dashboard.screenState.storageHomeButton.setVisibility(View.GONE);
            } else {
                this.dashboard.screenState.folderText.setText(parent.getName());
                this.dashboard.screenState.storageBackButton.setVisibility(View.VISIBLE);
                this.dashboard.screenState.storageHomeButton.setVisibility(View.VISIBLE);
                final File parentFolder = new File(parent.getParent());
                this.dashboard.screenState.storageBackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MediaPlaybackController.this.loadAudioList(parentFolder);
                        if (!(MediaPlaybackController.this.dashboard.screenState == null || MediaPlaybackController.this.dashboard.screenState.tlistFragment == null)) {
                            MediaPlaybackController.this.dashboard.screenState.tlistFragment.highlightCurrent();
                        }
                    }
                });
            }
        }
        // All 200 slots are cleared so entries from a longer previous list do not linger.
        for (int i = 0; i < 200; i++) {
            this.pathList[i] = "";
        }
        File[] files = parent.listFiles();
        if (files != null) {
            int j = 0;
            for (int i4 = 0; i4 < files.length; i4++) {
                try {
                    // pathList stops at 200 entries; playlist has its own cap of 300 inside
                    // addAudioFile.
                    if (j == 200) {
                        break;
                    }
                    if (files[i4].isDirectory()) {
                        this.pathList[j] = files[i4].getPath();
                        // Only the direct children of a subfolder are offered to addAudioFile.
                        // Non-audio children are skipped without any trace in pathList.
                        File[] children = files[i4].listFiles();
                        for (int k = 0; k < children.length; k++) {
                            addAudioFile(children[k]);
                        }
                    } else {
                        // A top-level file that is not audio takes no pathList slot.
                        if (!addAudioFile(files[i4])) {
                            continue;
                        }
                        this.pathList[j] = files[i4].getPath();
                    }
                    j++;
                } catch (Exception e) {
                    logMessage("Ferr2:" + e.toString());
                }
            }
        } else {
            // A folder that cannot be listed clears the current track, so the player no longer
            // points into it.
            this.audioPath = "";
            this.titleView.setText("");
            if (!(this.dashboard.screenState == null || this.dashboard.screenState.tlistFragment == null)) {
                this.dashboard.screenState.storagePlayButton.setImageResource(android.R.drawable.ic_media_play);
            }
            this.audioPaused = false;
        }
        if (!(this.dashboard.screenState == null || this.dashboard.screenState.tlistFragment == null)) {
            this.dashboard.screenState.tlistFragment.refreshTracks();
        }
        this.audioDir = parent.getPath();
    }

    /**
     * Rebuilds state from the JSON in prefs key sMediaJson and starts the saved source. The return
     * value lies in the bits pauseIfPlaying masks with 61440: 4096 for radio ids 0 and 100000,
     * 8192 for 3, 11 and 100011, 12288 for local audio (4099), 16384 for video (104099) and 20480
     * for web TV (204099). Other ids go to the backend for sourceType and 0 is returned. Mode
     * "OFF" pauses a player right after it starts. Errors are logged and the value reached so far
     * is returned.
     */
    public int restoreState(String mode) {
        // Default used when nothing valid is stored: source 0, audio mode 0, no track, and six
        // preset slots band0..band5 with freq0..freq5.
        final String defaultJson = "{\"sourceid\":\"0\",\"iSMode\":\"0\",\"playPath\":\"\",\"bPaused\":\"false\",\"isPlaying\":\"false\",\"seekTo\":\"0\",\"band0\":\"0\",\"freq0\":\"8800\",\"band1\":\"0\",\"freq1\":\"8800\",\"band2\":\"0\",\"freq2\":\"9000\",\"band3\":\"0\",\"freq3\":\"9200\",\"band4\":\"0\",\"freq4\":\"9400\",\"band5\":\"0\",\"freq5\":\"9600\",\"bBTMode\":\"false\"}";
        int result = 0;
        try {
            try {
                mediaJson = dashboard.prefs.getString("sMediaJson", defaultJson);
                // A stored string shorter than 10 characters is treated as unusable and replaced
                // with the default.
                if (mediaJson.length() < 10) {
                    logMessage("sMediaJson:" + mediaJson);
                    mediaJson = defaultJson;
                }
            } catch (Exception e) {
                logMessage("sMediaJson:" + e);
                mediaJson = defaultJson;
            }
            settings = new JSONObject(mediaJson);
            try {
                // The folder keys are optional, and any error while reading them is ignored.
                if (!settings.isNull("playPathdir")) {
                    audioDir = settings.getString("playPathdir");
                    videoDir = settings.getString("vplayPathdir");
                }
            } catch (Exception e) {
            }
            try {
                // Video state is restored only when all four video keys are present. Otherwise
                // defaults are written into settings so saveState and later reads find them.
                if (!settings.isNull("vplayPath") && !settings.isNull("vbPaused") && !settings.isNull("viSMode") && !settings.isNull("vseekTo")) {
                    videoPath = settings.getString("vplayPath");
                    videoPaused = settings.getBoolean("vbPaused");
                    videoMode = settings.getInt("viSMode");
                    videoPosition = settings.getInt("vseekTo");
                    if (settings.has("iVSource")) {
                        videoSourceMode = settings.getInt("iVSource");
                    } else {
                        videoSourceMode = 2;
                        if (videoPath != "") {
                            if (new File(videoPath).exists()) {
                                File sroot = new File(storageRoot);
                                if (videoPath.contains("/" + sroot.getName() + "/")) {
                                    videoSourceMode = 1;
                                }
                            } else {
                                videoPath = "";
                            }
                        }
                    }
                } else {
                    videoPath = "";
                    videoPaused = false;
                    videoMode = 0;
                    videoPosition = 0;
                    videoSourceMode = 0;
                    settings.put("vplayPath", "");
                    settings.put("vbPaused", false);
                    settings.put("viSMode", 0);
                    settings.put("vseekTo", 0);
                    settings.put("iVSource", 0);
                }
                // radiolink is reset to the internet radio default whenever it is missing or does
                // not contain internet-radio.
                if (settings.isNull("radiolink") || !settings.getString("radiolink").contains("internet-radio")) {
                    settings.put("radiolink", "https://www.internet-radio.com");
                }
            } catch (Exception e) {
                videoPath = "";
                videoPaused = false;
                videoMode = 0;
                videoPosition = 0;
                settings.put("vplayPath", "");
                settings.put("vbPaused", false);
                settings.put("viSMode", 0);
                settings.put("vseekTo", 0);
                settings.put("radiolink", "https://www.internet-radio.com");
            }
            audioMode = settings.getInt("iSMode");
            audioPath = settings.getString("playPath");
            // With iSSource stored, only a missing file is handled. Without it the source is
            // guessed the same way as for video.
            if (settings.has("iSSource")) {
                audioSourceMode = settings.getInt("iSSource");
                if (audioPath != "" && !new File(audioPath).exists()) {
                    audioPath = "";
                }
            } else {
                audioSourceMode = 2;
                if (audioPath != "") {
                    if (new File(audioPath).exists()) {
                        File sroot = new File(storageRoot);
                        if (audioPath.contains("/" + sroot.getName() + "/")) {
                            audioSourceMode = 1;
                        }
                    } else {
                        audioPath = "";
                    }
                }
            }
            audioPaused = settings.getBoolean("bPaused");
            audioPosition = settings.getInt("seekTo");
            // The TV channel defaults are seeded before the source switch because the web TV
            // branch below reads tvchlink and tvchname.
            initDefaultTvChannels();
            int sourceId = settings.getInt("sourceid");
            // Ids 0 and 100000 both start the radio. radioActive decides whether startRadio then
            // selects source 0 or 4099 in the backend.
            if (sourceId == 0) {
                radioActive = true;
                result = 4096;
                startRadio();
                return result;
            } else if (sourceId == 100000) {
                radioActive = false;
                result = 4096;
                startRadio();
                return result;
            } else if (sourceId == 3) {
                btMode = true;
                btConnected = true;
                result = 8192;
                stopAllSources();
                radioActive = true;
                return result;
            } else if (sourceId == 11) {
                btMode = false;
                btConnected = true;
                result = 8192;
                stopAllSources();
                radioActive = true;
                return result;
            } else if (sourceId == 100011) {
                btMode = false;
                btConnected = false;
                result = 8192;
                stopAllSources();
                radioActive = true;
                return result;
            } else if (sourceId == 4099) {
                radioActive = true;
                // The saved track is dropped unless it was paused or still playing when saved, so
                // a track that had ended is replaced in startMedia by the first file of the list.
                if (audioPath == "" || !audioPaused && !settings.getBoolean("isPlaying")) {
                    audioPath = "";
                    audioPaused = false;
                }
                startMedia();
                // startMedia runs first so a player exists. pauseIfPlaying then pauses it only if
                // mainMode already marks audio.
                if (mode.equals("OFF")) {
                    pauseIfPlaying();
                }
                return 12288;
            } else if (sourceId == 104099) {
                radioActive = true;
                startSlideshowSource();
                playButton.setColorFilter(-1);
                tintOn = false;
                if (mode.equals("OFF")) {
                    pauseIfPlaying();
                }
                return 16384;
            } else if (sourceId == 204099) {
                radioActive = true;
                startMapSource();
                playButton.setImageResource(android.R.drawable.ic_menu_mapmode);
                playButton.setColorFilter(-1);
                tintOn = false;
                result = 20480;
                // A channel is loaded only when at least one exists; tvIndex comes from
                // currenttvch, read in initDefaultTvChannels.
                if (tvCount > 0) {
                    dashboard.tvWebView.loadUrl(dashboard.prefs.getString("tvchlink" + tvIndex, ""));
                    titleView.setText(dashboard.prefs.getString("tvchname" + tvIndex, ""));
                    tvCurrent = tvIndex;
                }
                return result;
            }
            // Ids not matched above go straight to the backend, and no local source is started.
            if (sourceType == 1) {
                LogicHelper.getInstance().setSourceId(sourceId);
            } else if (sourceType == 2) {
                radioTuner.setTimeout(sourceId);
            } else if (sourceType == 3) {
                switchSource(sourceId);
            }
            return 0;
        } catch (JSONException e) {
            logMessage("mloaderr:" + e.toString());
            return result;
        } catch (Exception e) {
            logMessage("mloaderr2:" + e.toString());
            return result;
        }
    }

    /**
     * Builds a flat search list from MediaStore audio whose _data path starts with prefix or lies
     * under storageRoot. Up to 200 files are added through addAudioFile, so pathList[i] matches
     * playlist[i]. When the query gives no rows and sourceType is 1, it scans prefix and
     * storageRoot directly, one folder level deep. For other types an empty result clears the
     * current track. The cursor is closed and the track list refreshed at the end.
     */
    public void queryAudioMedia(String prefix) {
        int count = 0;
        this.trackCount = 0;
        for (int i = 0; i < 200; i++) {
            this.pathList[i] = "";
        }
        if (!(this.dashboard.screenState == null || this.dashboard.screenState.tlistFragment == null)) {
            this.dashboard.screenState.folderText.setText(R.string.searchlst);
            this.dashboard.screenState.storageBackButton.setVisibility(View.GONE);
            this.dashboard.screenState.storageHomeButton.setVisibility(View.GONE);
        }
        Cursor cur;
        // LIKE with a trailing % matches any path that begins with the argument: prefix /sdcard/
        // matches /sdcard/Music/a.mp3.
        if (this.storageRoot != "") {
            cur = this.dashboard.activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data LIKE ? OR _data LIKE ?", new String[]{prefix + "%", this.storageRoot + "/%"}, null);
        } else {
            cur = this.dashboard.activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data LIKE ?", new String[]{prefix + "%"}, null);
        }
        // An empty cursor is handled like a null one, since moveToFirst returns false when there
        // are no rows.
        if (cur == null || !cur.moveToFirst()) {
            if (this.sourceType == 1) {
                File[] files = new File(prefix).listFiles();
                int count2 = 0;
                if (files != null) {
                    for (int k = 0; k < files.length; k++) {
                        try {
                            if (count2 == 200) {
                                // The fallback shares one counter across both folders, so the
                                // first folder can use up all 200 slots.
                                break;
                            }
                            if (files[k].isDirectory()) {
                                File[] children = files[k].listFiles();
                                if (children != null) {
                                    for (int i2 = 0; i2 < children.length && count2 != 200; i2++) {
                                        if (addAudioFile(children[i2])) {
                                            this.pathList[count2] = children[i2].getPath();
                                            count2++;
                                        }
                                    }
                                }
                            } else if (addAudioFile(files[k])) {
                                this.pathList[count2] = files[k].getPath();
                                count2++;
                            }
                        } catch (Exception e) {
                            logMessage("Ferr2:" + e.toString());
                        }
                    }
                }
                // The second pass scans storageRoot, giving the same two sources the SQL query
                // combined.
                File[] files2 = new File(this.storageRoot).listFiles();
                if (files2 != null) {
                    for (int k2 = 0; k2 < files2.length; k2++) {
                        try {
                            if (count2 == 200) {
                                break;
                            }
                            if (files2[k2].isDirectory()) {
                                File[] children2 = files2[k2].listFiles();
                                if (children2 != null) {
                                    for (int i3 = 0; i3 < children2.length && count2 != 200; i3++) {
                                        if (addAudioFile(children2[i3])) {
                                            this.pathList[count2] = children2[i3].getPath();
                                            count2++;
                                        }
                                    }
                                }
                            } else if (addAudioFile(files2[k2])) {
                                this.pathList[count2] = files2[k2].getPath();
                                count2++;
                            }
                        } catch (Exception e) {
                            logMessage("Ferr2:" + e.toString());
                        }
                    }
                }
                // Nothing found in either folder clears the current track and shows the play icon.
                if (count2 == 0) {
                    this.trackCount = 0;
                    this.audioPath = "";
                    this.titleView.setText("");
                    if (!(this.dashboard.screenState == null || this.dashboard.screenState.tlistFragment == null)) {
                        this.dashboard.screenState.storagePlayButton.setImageResource(android.R.drawable.ic_media_play);
                    }
                    this.audioPaused = false;
                }
            } else {
                this.trackCount = 0;
                this.audioPath = "";
                this.titleView.setText("");
                if (!(this.dashboard.screenState == null || this.dashboard.screenState.tlistFragment == null)) {
                    this.dashboard.screenState.storagePlayButton.setImageResource(android.R.drawable.ic_media_play);
                }
                this.audioPaused = false;
            }
        } else {
            // A do/while is used because moveToFirst already placed the cursor on the first row.
            do {
                if (count == 200) {
                    break;
                }
                String path = cur.getString(cur.getColumnIndexOrThrow("_data"));
                // Rows whose file does not have an accepted audio extension are skipped without
                // using a slot.
                if (addAudioFile(new File(path))) {
                    this.pathList[count] = path;
                    count++;
                }
            } while (cur.moveToNext());
        }
        if (cur != null) {
            cur.close();
        }
        if (this.dashboard.screenState != null && this.dashboard.screenState.tlistFragment != null) {
            this.dashboard.screenState.tlistFragment.refreshTracks();
        }
    }

    /**
     * Video counterpart of queryAudioMedia, reading MediaStore video rows through addVideoFile.
     * When nothing is found it also resets videoPosition. The result goes to the video fragment as
     * a flat list, and unlike the audio search no folder label is set.
     */
    public void queryVideoMedia(String prefix) {
        int count = 0;
        this.trackCount = 0;
        for (int i = 0; i < 200; i++) {
            this.pathList[i] = "";
        }
        Cursor cur;
        if (this.storageRoot != "") {
            cur = this.dashboard.activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "_data LIKE ? OR _data LIKE ?", new String[]{prefix + "%", this.storageRoot + "/%"}, null);
        } else {
            cur = this.dashboard.activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "_data LIKE ?", new String[]{prefix + "%"}, null);
        }
        if (cur == null || !cur.moveToFirst()) {
            if (this.sourceType == 1) {
                File[] files = new File(prefix).listFiles();
                int count2 = 0;
                if (files != null) {
                    for (int k = 0; k < files.length; k++) {
                        try {
                            if (count2 == 200) {
                                break;
                            }
                            if (files[k].isDirectory()) {
                                File[] children = files[k].listFiles();
                                if (children != null) {
                                    for (int i3 = 0; i3 < children.length && count2 != 200; i3++) {
                                        if (addVideoFile(children[i3])) {
                                            this.pathList[count2] = children[i3].getPath();
                                            count2++;
                                        }
                                    }
                                }
                            } else if (addVideoFile(files[k])) {
                                this.pathList[count2] = files[k].getPath();
                                count2++;
                            }
                        } catch (Exception e) {
                            logMessage("Ferr2:" + e.toString());
                        }
                    }
                }
                File[] files2 = new File(this.storageRoot).listFiles();
                if (files2 != null) {
                    for (int k2 = 0; k2 < files2.length; k2++) {
                        try {
                            if (count2 == 200) {
                                break;
                            }
                            if (files2[k2].isDirectory()) {
                                File[] children2 = files2[k2].listFiles();
                                if (children2 != null) {
                                    for (int i4 = 0; i4 < children2.length && count2 != 200; i4++) {
                                        if (addVideoFile(children2[i4])) {
                                            this.pathList[count2] = children2[i4].getPath();
                                            count2++;
                                        }
                                    }
                                }
                            } else if (addVideoFile(files2[k2])) {
                                this.pathList[count2] = files2[k2].getPath();
                                count2++;
                            }
                        } catch (Exception e) {
                            logMessage("Ferr2:" + e.toString());
                        }
                    }
                }
                // No video found in either folder clears the current video and its position.
                if (count2 == 0) {
                    this.videoPath = "";
                    this.titleView.setText("");
                    if (!(this.dashboard.screenState == null || this.dashboard.screenState.vlistFragment == null)) {
                        this.dashboard.screenState.vlistFragment.playButton.setImageResource(android.R.drawable.ic_media_play);
                    }
                    this.videoPaused = false;
                    this.videoPosition = 0;
                }
            } else {
                this.videoPath = "";
                this.titleView.setText("");
                if (!(this.dashboard.screenState == null || this.dashboard.screenState.vlistFragment == null)) {
                    this.dashboard.screenState.vlistFragment.playButton.setImageResource(android.R.drawable.ic_media_play);
                }
                this.videoPaused = false;
                this.videoPosition = 0;
            }
        } else {
            do {
                if (count == 200) {
                    break;
                }
                String path = cur.getString(cur.getColumnIndexOrThrow("_data"));
                if (addVideoFile(new File(path))) {
                    this.pathList[count] = path;
                    count++;
                }
            } while (cur.moveToNext());
        }
        if (cur != null) {
            cur.close();
        }
        if (!(this.dashboard.screenState == null || this.dashboard.screenState.vlistFragment == null)) {
            this.dashboard.screenState.vlistFragment.showFlatList();
        }
    }

    /**
     * Pauses the local player that belongs to the current mode and records it in pausedByPlay:
     * audio when the mainMode bits under 61440 equal 12288, video when they equal 16384. If
     * neither is playing, pausedByPlay is cleared so a later resumePlayback does nothing.
     */
    public void pauseIfPlaying() {
        if (audioPlayer != null && (dashboard.mainMode & 61440) == 12288 && audioPlayer.isPlaying()) {
            pausedByPlay = true;
            audioPlayer.pause();
            if (dashboard.screenState != null) {
                dashboard.screenState.storagePlayButton.setImageResource(android.R.drawable.ic_media_play);
            }
            audioPaused = true;
        } else if (videoView != null && (dashboard.mainMode & 61440) == 16384 && videoView.isPlaying()) {
            pausedByPlay = true;
            videoView.pause();
            videoPaused = true;
        } else {
            pausedByPlay = false;
        }
    }

    /**
     * Restarts the player that pauseIfPlaying paused, but only while the same mode bits still
     * select it and pausedByPlay is set. A track the user paused stays paused.
     */
    public void resumePlayback() {
        if (audioPlayer != null && (dashboard.mainMode & 61440) == 12288 && pausedByPlay) {
            pausedByPlay = false;
            audioPlayer.start();
            if (dashboard.screenState != null) {
                dashboard.screenState.storagePlayButton.setImageResource(android.R.drawable.ic_media_pause);
            }
            audioPaused = false;
        } else if (videoView != null && (dashboard.mainMode & 61440) == 16384 && pausedByPlay) {
            pausedByPlay = false;
            videoView.start();
            videoPaused = false;
        }
    }

    public void logMessage(String logStr) {
        LicenseUtil.logMessage(logStr);
    }

    /**
     * Periodic refresh while btMode is set. On calls where btState is 0 it sends the dial query,
     * reads the connection state and device name, shows them in the title and the aux panel, and
     * sets btState to 3. The calls in between only reset btState to 0. When toggleTint is false,
     * the tint is cleared while connected and flipped on each call while not connected, so the
     * button blinks.
     */
    public void updateBluetoothTrack(boolean toggleTint) {
        if (btMode) {
            try {
                if (btState == 0) {
                    controller.sendDialQuery();
                    btConnecting = controller.isBtConnected();
                    btState = 3;
                    String name = controller.getDeviceName();
                    titleView.setText(name);
                    if (dashboard.screenState != null) {
                        if (btConnecting) {
                            dashboard.screenState.auxPlayButton.setImageResource(android.R.drawable.ic_media_pause);
                        } else {
                            dashboard.screenState.auxPlayButton.setImageResource(android.R.drawable.ic_media_play);
                        }
                        dashboard.screenState.auxTitleText.setText(name);
                    }
                } else {
                    btState = 0;
                }
                if (!toggleTint) {
                    if (btConnecting) {
                        if (tintOn) {
                            playButton.setColorFilter(-1);
                            tintOn = false;
                        }
                    } else if (tintOn) {
                        tintOn = false;
                        playButton.setColorFilter(-1);
                    } else {
                        tintOn = true;
                        playButton.setColorFilter(-16777216);
                    }
                }
            } catch (Exception e) {
                logMessage("ac" + e.toString());
            }
        }
    }

    /**
     * Writes the audio, video, radio and Bluetooth state into settings under the keys restoreState
     * reads, using state as sourceid. It then puts the JSON string and currenttvch into
     * dashboard.prefsEditor. The editor is not applied here, so the data reaches storage only when
     * the caller applies or commits it.
     */
    public void saveState(int state) {
        try {
            settings.put("iSSource", audioSourceMode);
            settings.put("iVSource", videoSourceMode);
            settings.put("sourceid", state);
            settings.put("playPathdir", audioDir);
            settings.put("vplayPathdir", videoDir);
            // Preset slot 0 follows the current tuning, but only after startRadio has tuned once.
            // sourceType 3 writes no frequency.
            if (radioInitialized) {
                if (sourceType == 1) {
                    if (radio != null) {
                        settings.put("band0", radio.getRadioInfo().getBand());
                        settings.put("freq0", radio.getRadioInfo().getCurrentFreq());
                    }
                } else if (sourceType == 2) {
                    settings.put("band0", 0);
                    settings.put("freq0", radioTuner.channel);
                }
            }
            settings.put("bBTMode", btMode);
            settings.put("iSMode", audioMode);
            settings.put("playPath", audioPath);
            settings.put("bPaused", audioPaused);
            // All three branches store the same seekTo. isPlaying is true only when the player is
            // playing at the moment of saving, which restoreState uses to decide whether to keep
            // the track.
            if (audioPath != "" && audioPlayer != null && (audioPaused || audioPlayer.isPlaying())) {
                settings.put("isPlaying", audioPlayer.isPlaying());
                settings.put("seekTo", audioPosition);
            } else if (audioPath != "" && audioPlayer != null && !audioPlayer.isPlaying() && audioPlayer.getCurrentPosition() < audioPlayer.getDuration()) {
                settings.put("isPlaying", false);
                settings.put("seekTo", audioPosition);
            } else {
                settings.put("isPlaying", false);
                settings.put("seekTo", audioPosition);
            }
            settings.put("viSMode", videoMode);
            settings.put("vplayPath", videoPath);
            settings.put("vbPaused", videoPaused);
            settings.put("vseekTo", videoPosition);
            dashboard.prefsEditor.putInt("currenttvch", tvIndex);
            dashboard.prefsEditor.putString("sMediaJson", settings.toString());
        } catch (JSONException e) {
            logMessage("save" + e.toString());
        }
    }

    /**
     * Maps key codes to controller commands while btMode is set: 100 heartbeat, 20 status query,
     * 99 volume query and 19 mode query. Key 15 sends a ping only for sourceType 1 and sets
     * btState to 3. Any code other than these five is logged.
     */
    public void handleBluetoothKey(int keyCode) {
        try {
            if (keyCode == 15) {
                if (sourceType == 1 && btMode) {
                    controller.sendPing();
                    btState = 3;
                }
            } else if (keyCode == 100) {
                if (btMode) {
                    controller.sendHeartbeat();
                }
            } else if (keyCode == 20) {
                if (btMode) {
                    controller.sendStatusQuery();
                }
            } else if (keyCode == 99) {
                if (btMode) {
                    controller.sendVolumeQuery();
                }
            } else if (keyCode != 19) {
                logMessage("code:" + keyCode);
            } else if (btMode) {
                controller.sendModeQuery();
            }
        } catch (Exception e) {
            logMessage("Akey" + e.toString());
        }
    }

    /**
     * Stops every local and radio source and leaves the backend on Bluetooth, aux or standby. With
     * sourceMode 0 it only blanks the web view, and only for sourceType 0. Otherwise it pauses
     * audio and video, stops the radio for the current backend, stops the menu video and blanks
     * the web view, then picks Bluetooth via switchToBluetooth, aux as source 11 with the cable
     * icon, or standby as 4099 with the standby icon.
     */
    public void stopAllSources() {
        if (sourceMode == 0) {
            if (sourceType == 0) {
                dashboard.tvWebView.loadUrl("");
            }
        } else {
            MediaPlayer mediaPlayer = audioPlayer;
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                audioPlayer.pause();
            }
            try {
                if (sourceType == 1) {
                    RadioProxy radioProxy = radio;
                    if (!(radioProxy == null || radioProxy.getScanState() == 0)) {
                        radio.setStopScan();
                    }
                } else if (sourceType == 2) {
                    radioTuner.sendExit();
                } else if (sourceType == 3) {
                    sendStopStatus();
                } else {
                    dashboard.tvWebView.loadUrl("");
                }
            } catch (Exception e) {
                logMessage("rserr");
            }
            if (videoView.isPlaying()) {
                videoView.pause();
            }
            dashboard.menuVideoView.stopPlayback();
            dashboard.tvWebView.loadUrl("");
            tvCurrent = -1;
            // Aux first releases the Bluetooth link through releaseSource before selecting source
            // 11.
            if (btConnected) {
                if (!btMode) {
                    releaseSource();
                    int i = sourceType;
                    if (i == 1) {
                        LogicHelper.getInstance().setSourceId(11);
                    } else if (i == 2) {
                        radioTuner.setTimeout(11);
                    } else if (i == 3) {
                        switchSource(11);
                    }
                    playButton.setImageResource(R.drawable.cable);
                    playButton.setColorFilter(-1);
                    tintOn = false;
                } else {
                    switchToBluetooth();
                }
            } else {
                int i2 = sourceType;
                if (i2 == 1) {
                    LogicHelper.getInstance().setSourceId(4099);
                } else if (i2 == 2) {
                    radioTuner.setTimeout(4099);
                } else if (i2 == 3) {
                    switchSource(4099);
                }
                playButton.setImageResource(R.drawable.standby);
                playButton.setColorFilter(-1);
                tintOn = false;
            }
            titleView.setText("");
        }
    }

    /**
     * Tunes preset slot chno from settings key freq N. For sourceType 1 a value below 8000 is
     * tuned in band 3 and anything else in band 0: 9850 goes to band 0 and 1000 to band 3. A
     * missing key throws and is logged, after presetIndex has already changed.
     */
    public void tuneToChannel(int chno) {
        try {
            logMessage("ch:" + chno);
            this.presetIndex = chno;
            int radioFreq = this.settings.getInt("freq" + this.presetIndex);
            if (this.sourceType == 1) {
                if (radioFreq < 8000) {
                    this.radio.setFreq(3, radioFreq);
                } else {
                    this.radio.setFreq(0, radioFreq);
                }
                LogicHelper.getInstance().setSourceId(0);
            } else if (this.sourceType == 2) {
                this.radioTuner.selectChannel(radioFreq);
                this.radioTuner.setTimeout(0);
            } else if (this.sourceType == 3) {
                switchSource(0);
                sendFrequency(radioFreq);
            }
            this.radioActive = true;
        } catch (Exception e) {
            logMessage("R:" + e.toString());
        }
    }

    /**
     * Switches to the radio. It resets the button and title, stops audio, releases Bluetooth,
     * stops video and web TV, then brings up the backend for sourceType. The first call per
     * controller tunes to band0/freq0 from settings and later calls only resume. radioActive
     * selects source 0 or 4099. Type 0 loads the saved radiolink page instead.
     */
    public void startRadio() {
        this.playButton.setImageResource(R.drawable.radio);
        this.playButton.setColorFilter(-1);
        this.tintOn = false;
        this.titleView.setText("");
        // With sourceMode 0 only the internet radio page is shown, and only for sourceType 0.
        if (this.sourceMode == 0) {
            if (this.sourceType == 0) {
                this.dashboard.tvWebView.loadUrl("https://www.internet-radio.com");
                this.dashboard.layoutRadio();
            }
        } else {
            MediaPlayer mediaPlayer = this.audioPlayer;
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                this.audioPlayer.pause();
            }
            releaseSource();
            if (this.videoView.isPlaying()) {
                this.videoView.pause();
            }
            this.dashboard.menuVideoView.stopPlayback();
            this.dashboard.tvWebView.loadUrl("");
            this.tvCurrent = -1;
            try {
                if (this.sourceType == 1) {
                    // The source is set before tuning and again after it, so the backend ends on
                    // the radioActive choice once the RadioProxy exists and is tuned.
                    if (!this.radioInitialized) {
                        if (this.radioActive) {
                            LogicHelper.getInstance().setSourceId(0);
                        } else {
                            LogicHelper.getInstance().setSourceId(4099);
                        }
                        if (this.radio == null) {
                            this.radio = new RadioProxy();
                        }
                        // Any scan still running is stopped before tuning to the saved frequency.
                        if (this.radio.getScanState() != 0) {
                            this.radio.setStopScan();
                        }
                        RadioProxy radioProxy = this.radio;
                        radioProxy.setFreq(this.settings.getInt("band0"), this.settings.getInt("freq0"));
                        this.radioInitialized = true;
                    }
                    // The play states and RDS switch are set on every start, not only on the first
                    // one.
                    this.radio.setAuxPlayState(1);
                    this.radio.setPlayState(0);
                    this.radio.setRdsOnOff(true);
                    updateRadioInfo();
                    if (this.radioActive) {
                        LogicHelper.getInstance().setSourceId(0);
                    } else {
                        LogicHelper.getInstance().setSourceId(4099);
                    }
                } else if (this.sourceType == 2) {
                    if (!this.radioInitialized) {
                        this.radioTuner.selectChannel(this.settings.getInt("freq0"));
                        this.radioInitialized = true;
                    }
                    // The serial tuner is reset on every start, after the one-time channel
                    // selection.
                    this.radioTuner.reset();
                    updateRadioInfo();
                    if (this.radioActive) {
                        this.radioTuner.setTimeout(0);
                    } else {
                        this.radioTuner.setTimeout(4099);
                    }
                } else if (this.sourceType == 3) {
                    // For sourceType 3 the source goes first, so the frequency is sent to the new
                    // voice session that switchSource opens.
                    if (this.radioActive) {
                        switchSource(0);
                    } else {
                        switchSource(4099);
                    }
                    if (!this.radioInitialized) {
                        sendFrequency(this.settings.getInt("freq0"));
                        this.radioInitialized = true;
                    }
                    updateRadioInfo();
                } else {
                    logMessage(this.settings.getString("radiolink"));
                    this.dashboard.tvWebView.loadUrl(this.settings.getString("radiolink"));
                    this.dashboard.layoutRadio();
                }
            } catch (Exception e) {
                logMessage("MsetR" + e.toString());
            }
        }
    }

    /**
     * Steps the frequency by -5, so the value decreases, wrapping at the low end of its band. FM
     * (above 8000) wraps from 8800 or below to 10800, and AM from 530 or below to 1710: 9850
     * becomes 9845 and 8800 becomes 10800. sourceType 1 stops a running scan instead of stepping,
     * 2 exits the tuner's current action first, and 3 selects radio and sends a stop status before
     * the new frequency.
     */
    public void tuneUp() {
        try {
            if (this.sourceType == 1) {
                if (this.radio.getScanState() != 0) {
                    this.radio.setStopScan();
                } else {
                    int freq = this.radio.getFreq();
                    // With sourceType 1, the band is chosen from getRadioInfo().getCurrentFreq(),
                    // but the step starts from getFreq().
                    if (this.radio.getRadioInfo().getCurrentFreq() < 8000) {
                        if (freq <= 530) {
                            this.radio.setFreq(3, 1710);
                        } else {
                            RadioProxy radioProxy = this.radio;
                            StringBuilder sb = new StringBuilder();
                            sb.append("");
                            sb.append(freq - 5);
                            radioProxy.setFreq(3, Integer.parseInt(sb.toString()));
                        }
                    } else if (freq <= 8800) {
                        this.radio.setFreq(0, 10800);
                    } else {
                        RadioProxy radioProxy2 = this.radio;
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append("");
                        sb2.append(freq - 5);
                        radioProxy2.setFreq(0, Integer.parseInt(sb2.toString()));
                    }
                }
                // Source 0 is selected even when the call only stopped a scan.
                LogicHelper.getInstance().setSourceId(0);
            } else if (this.sourceType == 2) {
                this.radioTuner.sendExit();
                int freq2 = this.radioTuner.channel;
                // For the serial and voice backends the band comes from the value itself: above
                // 8000 is FM.
                if (freq2 > 8000) {
                    if (freq2 <= 8800) {
                        this.radioTuner.selectChannel(10800);
                    } else {
                        SerialSender serialSender = this.radioTuner;
                        StringBuilder sb3 = new StringBuilder();
                        sb3.append("");
                        sb3.append(freq2 - 5);
                        serialSender.selectChannel(Integer.parseInt(sb3.toString()));
                    }
                } else if (freq2 <= 530) {
                    this.radioTuner.selectChannel(1710);
                } else {
                    SerialSender serialSender2 = this.radioTuner;
                    StringBuilder sb4 = new StringBuilder();
                    sb4.append("");
                    sb4.append(freq2 - 5);
                    serialSender2.selectChannel(Integer.parseInt(sb4.toString()));
                }
                this.radioTuner.setTimeout(0);
            } else if (this.sourceType == 3) {
                switchSource(0);
                sendStopStatus();
                int freq3 = this.frequency;
                if (freq3 > 8000) {
                    if (freq3 <= 8800) {
                        sendFrequency(10800);
                    } else {
                        StringBuilder sb5 = new StringBuilder();
                        sb5.append("");
                        sb5.append(freq3 - 5);
                        sendFrequency(Integer.parseInt(sb5.toString()));
                    }
                } else if (freq3 <= 530) {
                    sendFrequency(1710);
                } else {
                    StringBuilder sb6 = new StringBuilder();
                    sb6.append("");
                    sb6.append(freq3 - 5);
                    sendFrequency(Integer.parseInt(sb6.toString()));
                }
            }
            this.radioActive = true;
        } catch (Exception e) {
            logMessage("RBw:" + e.toString());
        }
    }

    /**
     * Switches to local audio. It stops radio, Bluetooth, video and web TV, selects source 4099,
     * loads the list for audioSourceMode, then resumes the saved track or plays the first file and
     * seeks to audioPosition. Mode 3 hands over to loadFavorites, mode 2 searches MediaStore under
     * a storage root, and other modes browse a folder. With sourceMode 0 it only resets the button
     * and title.
     */
    public void startMedia() {
        boolean z = false;
        this.playButton.setImageResource(R.drawable.media_default_art);
        this.tintOn = false;
        this.playButton.setColorFilter(-1);
        this.titleView.setText("");
        if (this.sourceMode == 0) {
            if (this.sourceType == 0) {
                this.dashboard.tvWebView.loadUrl("");
                return;
            }
            return;
        }
        try {
            releaseSource();
            if (this.sourceType == 1) {
                if (!(this.radio == null || this.radio.getScanState() == 0)) {
                    this.radio.setStopScan();
                }
            } else if (this.sourceType == 2) {
                this.radioTuner.sendExit();
            } else if (this.sourceType == 3) {
                sendStopStatus();
            } else {
                this.dashboard.tvWebView.loadUrl("");
            }
            if (this.videoView.isPlaying()) {
                this.videoView.pause();
            }
            this.dashboard.menuVideoView.stopPlayback();
            this.dashboard.tvWebView.loadUrl("");
            this.tvCurrent = -1;
            if (this.sourceType == 1) {
                LogicHelper.getInstance().setSourceId(4099);
            } else if (this.sourceType == 2) {
                this.radioTuner.setTimeout(4099);
            }
            if (this.sourceType == 3) {
                switchSource(4099);
            }
            // loadFavorites does its own resume and seek, so startMedia returns right after it.
            if (this.audioSourceMode == 3) {
                loadFavorites();
                return;
            }
            if (this.audioSourceMode == 2) {
                // The MediaStore search root comes from the legacy paths below API 21. Otherwise
                // it is internal storage, unless dataLogger.mode (head unit) is 1, which forces
                // "/sdcard/". If no candidate exists, nothing is loaded.
                String extPath = "";
                if (this.legacyStorage) {
                    if (new File("/storage/sdcard0/").exists()) {
                        extPath = "/storage/sdcard0/";
                    } else if (new File("/mnt/sdcard/").exists()) {
                        extPath = "/mnt/sdcard/";
                    } else if (new File("/sdcard/").exists()) {
                        extPath = "/sdcard/";
                    }
                } else if (this.dashboard.dataLogger.mode != 1) {
                    if (new File(sdRoot()).exists()) {
                        extPath = sdRoot();
                    } else if (new File("/sdcard/").exists()) {
                        extPath = "/sdcard/";
                    } else if (new File("/mnt/").exists()) {
                        extPath = "/mnt/";
                    }
                } else {
                    extPath = "/sdcard/";
                }
                if (extPath != "") {
                    queryAudioMedia(extPath);
                    // A saved track that still exists also sets audioDir to its folder, so the
                    // saved folder stays in step with the track.
                    if (this.audioPath != "") {
                        if (!new File(this.audioPath).exists()) {
                            this.audioPath = "";
                        } else {
                            this.audioDir = new File(this.audioPath).getParent();
                        }
                    }
                    // Resume order: a paused track is prepared without starting by resumeAudio, an
                    // existing player is restarted, and otherwise playAudio builds one. With no
                    // saved track, the first search result plays from its start.
                    if (this.audioPath != "") {
                        if (this.audioPaused) {
                            resumeAudio();
                        } else if (this.audioPlayer != null) {
                            this.audioPlayer.start();
                        } else {
                            playAudio();
                        }
                    } else if (this.trackCount != 0) {
                        this.audioPath = this.playlist[0].getPath();
                        this.currentIndex = 0;
                        playAudio();
                    }
                    // The saved position is applied after starting. If no player could be created
                    // this call throws, and the outer catch logs it.
                    if (this.audioPosition > 0) {
                        logMessage("seekto:" + this.audioPosition);
                        this.audioPlayer.seekTo(this.audioPosition);
                        return;
                    }
                    return;
                }
                return;
            }
            File musdir = null;
            // folderNotExist is true when there is no saved track or its file is gone. Only a
            // track that still exists lets the saved audioDir be reopened.
            if (this.audioPath != "") {
                if (!new File(this.audioPath).exists()) {
                    z = true;
                }
            } else {
                z = true;
            }
            boolean folderNotExist = z;
            if (this.audioPath != "" && !folderNotExist && this.audioDir != "") {
                musdir = new File(this.audioDir);
            } else if (this.audioSourceMode == 1) {
                musdir = new File(this.storageRoot + "/");
                this.audioPath = "";
                this.audioPosition = 0;
                this.audioPaused = false;
            } else {
                this.audioPosition = 0;
                if (this.legacyStorage) {
                    if (new File("/storage/sdcard0/").exists()) {
                        this.legacyRoot = "/storage/sdcard0/";
                    } else if (new File("/mnt/sdcard/").exists()) {
                        this.legacyRoot = "/mnt/sdcard/";
                    } else if (new File("/sdcard/").exists()) {
                        this.legacyRoot = "/sdcard/";
                    }
                    if (this.legacyRoot == "") {
                        showToast("Your Device is not supported by this MediaPlayer!");
                        this.legacyRoot = "/storage/sdcard0/";
                    }
                    musdir = new File(this.legacyRoot + "qsdmusic/");
                } else {
                    musdir = new File(sdRoot() + "qsdmusic/");
                }
                this.audioPath = "";
                this.audioPaused = false;
                if (!musdir.exists()) {
                    // mkdir creates only the last folder, so the storage root itself must already
                    // exist.
                    musdir.mkdir();
                }
            }
            if (this.sourceMode == 0) {
                System.exit(0);
            }
            loadAudioList(musdir);
            if (this.audioPath != "") {
                if (this.audioPaused) {
                    resumeAudio();
                } else if (this.audioPlayer != null) {
                    this.audioPlayer.start();
                } else {
                    playAudio();
                }
            } else if (this.trackCount != 0) {
                this.audioPath = this.playlist[0].getPath();
                this.currentIndex = 0;
                playAudio();
            }
            if (this.audioPosition > 0) {
                logMessage("seekto:" + this.audioPosition);
                this.audioPlayer.seekTo(this.audioPosition);
            }
        } catch (Exception e) {
            logMessage("Serr:" + e.toString());
        }
    }

    /**
     * Steps the frequency by +5, wrapping at the high end of its band. FM wraps from 10800 or
     * above to 8800, and AM from 1710 or above to 530, so 10795 becomes 10800 and 10800 becomes
     * 8800. For sourceType 1 the band is chosen from getRadioInfo().getCurrentFreq() while the
     * step starts from getFreq(), as in tuneUp.
     */
    public void tuneDown() {
        try {
            if (this.sourceType == 1) {
                if (this.radio.getScanState() != 0) {
                    this.radio.setStopScan();
                } else {
                    int freq = this.radio.getFreq();
                    if (this.radio.getRadioInfo().getCurrentFreq() > 8000) {
                        if (freq >= 10800) {
                            this.radio.setFreq(0, 8800);
                        } else {
                            RadioProxy radioProxy = this.radio;
                            StringBuilder sb = new StringBuilder();
                            sb.append("");
                            sb.append(freq + 5);
                            radioProxy.setFreq(0, Integer.parseInt(sb.toString()));
                        }
                    } else if (freq >= 1710) {
                        this.radio.setFreq(3, 530);
                    } else {
                        RadioProxy radioProxy2 = this.radio;
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append("");
                        sb2.append(freq + 5);
                        radioProxy2.setFreq(3, Integer.parseInt(sb2.toString()));
                    }
                }
                LogicHelper.getInstance().setSourceId(0);
            } else if (this.sourceType == 2) {
                this.radioTuner.sendExit();
                int freq2 = this.radioTuner.channel;
                if (freq2 > 8000) {
                    if (freq2 >= 10800) {
                        this.radioTuner.selectChannel(8800);
                    } else {
                        SerialSender serialSender = this.radioTuner;
                        StringBuilder sb3 = new StringBuilder();
                        sb3.append("");
                        sb3.append(freq2 + 5);
                        serialSender.selectChannel(Integer.parseInt(sb3.toString()));
                    }
                } else if (freq2 >= 1710) {
                    this.radioTuner.selectChannel(530);
                } else {
                    SerialSender serialSender2 = this.radioTuner;
                    StringBuilder sb4 = new StringBuilder();
                    sb4.append("");
                    sb4.append(freq2 + 5);
                    serialSender2.selectChannel(Integer.parseInt(sb4.toString()));
                }
                this.radioTuner.setTimeout(0);
            } else if (this.sourceType == 3) {
                switchSource(0);
                sendStopStatus();
                int freq3 = this.frequency;
                if (freq3 > 8000) {
                    if (freq3 >= 10800) {
                        sendFrequency(8800);
                    } else {
                        StringBuilder sb5 = new StringBuilder();
                        sb5.append("");
                        sb5.append(freq3 + 5);
                        sendFrequency(Integer.parseInt(sb5.toString()));
                    }
                } else if (freq3 >= 1710) {
                    sendFrequency(530);
                } else {
                    StringBuilder sb6 = new StringBuilder();
                    sb6.append("");
                    sb6.append(freq3 + 5);
                    sendFrequency(Integer.parseInt(sb6.toString()));
                }
            }
            this.radioActive = true;
        } catch (Exception e) {
            logMessage("RFw:" + e.toString());
        }
    }

    /**
     * Switches to web TV. It stops the radio backends, local audio, the VideoView and the menu
     * video, selects 4099 and, when sourceMode is above 1, runs the speed check once. No channel
     * is loaded here; restoreState and handleTvKey do that.
     */
    public void startMapSource() {
        this.playButton.setImageResource(android.R.drawable.ic_menu_mapmode);
        this.playButton.setColorFilter(-1);
        this.tintOn = false;
        this.titleView.setText("");
        if (this.sourceMode == 0) {
            if (this.sourceType == 0) {
                this.dashboard.tvWebView.loadUrl("");
                return;
            }
            return;
        }
        try {
            releaseSource();
            if (this.sourceType == 1) {
                if (!(this.radio == null || this.radio.getScanState() == 0)) {
                    this.radio.setStopScan();
                }
            } else if (this.sourceType == 2) {
                this.radioTuner.sendExit();
            } else if (this.sourceType == 3) {
                sendStopStatus();
            } else {
                this.dashboard.tvWebView.loadUrl("");
            }
            MediaPlayer mediaPlayer = this.audioPlayer;
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                this.audioPlayer.pause();
            }
            if (this.videoView.isPlaying()) {
                this.videoView.pause();
            }
            this.dashboard.menuVideoView.stopPlayback();
            if (this.sourceType == 1) {
                LogicHelper.getInstance().setSourceId(4099);
            } else if (this.sourceType == 2) {
                this.radioTuner.setTimeout(4099);
            } else if (this.sourceType == 3) {
                switchSource(4099);
            }
            if (this.sourceMode > 1) {
                // Above 90 the grace count is set to 7, so checkTvProgress holds the TV at once
                // instead of after seven ticks.
                if (this.dashboard.dataLogger.speed > 90) {
                    this.tvCheckTicks = 7;
                }
                checkTvProgress(1);
            }
        } catch (Exception e) {
            logMessage("settv:" + e.toString());
        }
    }

    /**
     * Maps key codes for the radio: 15 toggles the radio on and off, 100 and 99 run radioNext and
     * radioPrevious, and 19 and 20 step to the previous and next preset. The toggle works for
     * sourceType 1 through the LogicHelper source id and for sourceType 3 through resumeRadio;
     * sourceType 2 ignores it.
     */
    public void handleRadioKey(int keyCode) {
        try {
            logMessage("rkey" + keyCode);
            if (keyCode == 15) {
                if (this.sourceType == 1) {
                    // Source 0 means the radio is on. It is turned off by stopping the scan and
                    // selecting 4099.
                    if (LogicHelper.getInstance().getSourceId() == 0) {
                        this.radio.setStopScan();
                        LogicHelper.getInstance().setSourceId(4099);
                        this.radioActive = false;
                    } else {
                        LogicHelper.getInstance().setSourceId(0);
                        this.radioActive = true;
                    }
                } else if (this.sourceType != 2 && this.sourceType == 3) {
                    resumeRadio();
                }
            } else if (keyCode == 100) {
                radioNext();
            } else if (keyCode == 99) {
                radioPrevious();
            } else if (keyCode == 19) {
                previousPreset();
            } else if (keyCode == 20) {
                nextPreset();
            }
        } catch (Exception e) {
            logMessage("Rkey" + e.toString());
        }
    }

    /**
     * Switches to local video. It stops the radio backends, audio and web TV and selects 4099.
     * When sourceMode is above 1 it shows the video frame, builds the list for videoSourceMode,
     * loads the saved video or the first file, and seeks to videoPosition. It ends with
     * updateVideoProgress(1) so the speed hold applies straight away.
     */
    public void startSlideshowSource() {
        this.playButton.setImageResource(android.R.drawable.ic_menu_slideshow);
        this.playButton.setColorFilter(-1);
        this.tintOn = false;
        this.titleView.setText("");
        if (this.sourceMode == 0) {
            if (this.sourceType == 0) {
                this.dashboard.tvWebView.loadUrl("");
                return;
            }
            return;
        }
        try {
            releaseSource();
            if (this.sourceType == 1) {
                if (!(this.radio == null || this.radio.getScanState() == 0)) {
                    this.radio.setStopScan();
                }
            } else if (this.sourceType == 2) {
                this.radioTuner.sendExit();
            } else if (this.sourceType == 3) {
                sendStopStatus();
            } else {
                this.dashboard.tvWebView.loadUrl("");
            }
            MediaPlayer mediaPlayer = this.audioPlayer;
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                this.audioPlayer.pause();
            }
            this.dashboard.tvWebView.loadUrl("");
            this.tvCurrent = -1;
            if (this.sourceType == 1) {
                LogicHelper.getInstance().setSourceId(4099);
            } else if (this.sourceType == 2) {
                this.radioTuner.setTimeout(4099);
            } else if (this.sourceType == 3) {
                switchSource(4099);
            }
            if (this.sourceMode > 1) {
                this.dashboard.videoFrame.setVisibility(View.VISIBLE);
                File tempfile = null;
                logMessage(this.videoPath);
                if (this.videoPath != "") {
                    tempfile = new File(this.videoPath);
                }
                // Mode 2 searches MediaStore under the same order of storage roots as startMedia.
                // Without any root the list is emptied.
                if (this.videoSourceMode == 2) {
                    String extPath = "";
                    if (this.legacyStorage) {
                        if (new File("/storage/sdcard0/").exists()) {
                            extPath = "/storage/sdcard0/";
                        } else if (new File("/mnt/sdcard/").exists()) {
                            extPath = "/mnt/sdcard/";
                        } else if (new File("/sdcard/").exists()) {
                            extPath = "/sdcard/";
                        }
                    } else if (this.dashboard.dataLogger.mode != 1) {
                        if (new File(sdRoot()).exists()) {
                            extPath = sdRoot();
                        } else if (new File("/sdcard/").exists()) {
                            extPath = "/sdcard/";
                        } else if (new File("/mnt/").exists()) {
                            extPath = "/mnt/";
                        }
                    } else {
                        extPath = "/sdcard/";
                    }
                    if (extPath != "") {
                        queryVideoMedia(extPath);
                        if (this.videoPath != "") {
                            if (!new File(this.videoPath).exists()) {
                                this.videoPath = "";
                            } else {
                                this.videoDir = new File(this.videoPath).getParent();
                            }
                        }
                    } else {
                        this.trackCount = 0;
                    }
                } else {
                    // Folder modes reopen the saved videoDir when the saved video still exists,
                    // otherwise use storageRoot for mode 1, or qsdvideo on internal storage for
                    // other modes.
                    File musdir = null;
                    boolean folderNotExist = true;
                    if (this.videoPath != "") {
                        folderNotExist = !tempfile.exists();
                    }
                    if (this.videoPath != "" && !folderNotExist && this.videoDir != "") {
                        musdir = new File(this.videoDir);
                    } else if (this.videoSourceMode == 1) {
                        musdir = new File(this.storageRoot + "/");
                        this.videoPath = "";
                        this.videoPosition = 0;
                        this.videoPaused = false;
                    } else {
                        this.videoPosition = 0;
                        if (this.legacyStorage) {
                            if (new File("/storage/sdcard0/").exists()) {
                                this.legacyRoot = "/storage/sdcard0/";
                            } else if (new File("/mnt/sdcard/").exists()) {
                                this.legacyRoot = "/mnt/sdcard/";
                            } else if (new File("/sdcard/").exists()) {
                                this.legacyRoot = "/sdcard/";
                            }
                            if (this.legacyRoot == "") {
                                showToast("Your Device is not supported by this MediaPlayer!");
                                this.legacyRoot = "/storage/sdcard0/";
                            }
                            musdir = new File(this.legacyRoot + "qsdvideo/");
                        } else {
                            musdir = new File(sdRoot() + "qsdvideo/");
                        }
                        this.videoPath = "";
                        this.videoPaused = false;
                        if (!musdir.exists()) {
                            musdir.mkdir();
                        }
                    }
                    loadVideoList(musdir);
                }
                if (this.videoPath != "") {
                    // A paused video is loaded and labelled but not started, so it waits at
                    // videoPosition for the user.
                    if (this.videoPaused) {
                        File tempfile2 = new File(this.videoPath);
                        if (tempfile2.exists()) {
                            this.titleView.setText(tempfile2.getName().substring(0, tempfile2.getName().length() - 4));
                            this.videoView.setVideoPath(this.videoPath);
                            if (!(this.dashboard.screenState == null || this.dashboard.screenState.vlistFragment == null || (this.dashboard.mainMode & 15) != 3 || (this.dashboard.mainMode & 240) != 64)) {
                                this.dashboard.screenState.vlistFragment.playButton.setImageResource(android.R.drawable.ic_media_pause);
                                this.dashboard.screenState.vlistFragment.highlightCurrentItem();
                            }
                        }
                    } else {
                        playVideo();
                    }
                } else if (this.trackCount != 0) {
                    this.videoPath = this.playlist[0].getPath();
                    this.currentIndex = 0;
                    playVideo();
                }
                // seekTo runs in every case, including a freshly started first file whose
                // videoPosition may still be 0.
                this.videoView.seekTo(this.videoPosition);
            }
            // Same grace skip as in startMapSource.
            if (this.dashboard.dataLogger.speed > 90) {
                this.tvCheckTicks = 7;
            }
            updateVideoProgress(1);
        } catch (Exception e) {
            logMessage("Verr:" + e.toString());
        }
    }

    /**
     * Moves to the next station. sourceType 1 searches to the right or stops a running scan, 2
     * exits the tuner's current action and sends start, and 3 selects radio, sends a stop status
     * and then status 2 through sendRadioStatus. The radio is marked active in each case.
     */
    public void radioNext() {
        try {
            if (this.sourceType == 1) {
                if (this.radio.getScanState() != 0) {
                    this.radio.setStopScan();
                } else {
                    this.radio.setSearchRight();
                }
                LogicHelper.getInstance().setSourceId(0);
            } else if (this.sourceType == 2) {
                this.radioTuner.sendExit();
                this.radioTuner.sendStart();
                this.radioTuner.setTimeout(0);
            } else if (this.sourceType == 3) {
                switchSource(0);
                sendStopStatus();
                sendRadioStatus();
            }
            this.radioActive = true;
        } catch (Exception e) {
            logMessage("RNext:" + e.toString());
        }
    }

    public void shareFile() {
        try {
            logMessage("sh:" + this.currentFile.getPath());
            Intent share = new Intent("android.intent.action.SEND");
            Uri pathuri = FileProvider.getUriForFile(this.activity, "com.torbebex.wicardcl.files", this.currentFile);
            String shareType = "*/*";
            String tail = this.currentFile.getPath().substring(this.currentFile.getPath().length() - 3).toLowerCase();
            if (tail.equals("mp3")) {
                shareType = "audio/mpeg3";
            } else if (tail.equals("wav")) {
                shareType = "audio/wav";
            } else if (tail.equals("ogg")) {
                shareType = "audio/ogg";
            }
            share.setType(shareType);
            share.putExtra("android.intent.extra.STREAM", pathuri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.activity.startActivity(Intent.createChooser(share, "Share file using"));
        } catch (Exception e) {
            logMessage("Delerr:" + this.currentFile.getName() + e.toString());
        }
    }

    /**
     * Cycles the presets 1..5, wrapping 5 to 1, and tunes the new slot.
     */
    public void nextPreset() {
        int i = this.presetIndex;
        if (i == 5) {
            this.presetIndex = 1;
        } else {
            this.presetIndex = i + 1;
        }
        tuneToChannel(this.presetIndex);
    }

    /**
     * Shows or hides the media strip. For mainType 2 and 3 it also reflows the shortcut area.
     * Visible gives the speed panel weight 2, lays both shortcut rows out horizontally
     * (orientation 0) and makes each button 0 wide and MATCH_PARENT (-1) tall. Hidden gives weight
     * 5, vertical rows (orientation 1) and buttons 0 tall and MATCH_PARENT wide.
     */
    public void setMediaLayoutVisible(boolean visible) {
        LinearLayout l = (LinearLayout) this.activity.findViewById(R.id.ll_menu1_media);
        if (visible) {
            l.setVisibility(View.VISIBLE);
            if (this.dashboard.mainType == 2 || this.dashboard.mainType == 3) {
                ((LinearLayout.LayoutParams) ((LinearLayout) this.activity.findViewById(R.id.ll_speedinfo)).getLayoutParams()).weight = 2.0f;
                ((LinearLayout) this.activity.findViewById(R.id.linearLayoutsc1)).setOrientation(0);
                ((LinearLayout) this.activity.findViewById(R.id.linearLayoutsc2)).setOrientation(0);
                ViewGroup.LayoutParams tmpS = ((ImageButton) this.activity.findViewById(R.id.button6)).getLayoutParams();
                tmpS.height = -1;
                tmpS.width = 0;
                ViewGroup.LayoutParams tmpScap0 = ((ImageButton) this.activity.findViewById(R.id.scappico_0)).getLayoutParams();
                tmpScap0.height = -1;
                tmpScap0.width = 0;
                ViewGroup.LayoutParams tmpScap1 = ((ImageButton) this.activity.findViewById(R.id.scappico_1)).getLayoutParams();
                tmpScap1.height = -1;
                tmpScap1.width = 0;
                ViewGroup.LayoutParams tmpScap2 = ((ImageButton) this.activity.findViewById(R.id.scappico_2)).getLayoutParams();
                tmpScap2.height = -1;
                tmpScap2.width = 0;
                ViewGroup.LayoutParams tmpScap3 = ((ImageButton) this.activity.findViewById(R.id.scappico_3)).getLayoutParams();
                tmpScap3.height = -1;
                tmpScap3.width = 0;
                ViewGroup.LayoutParams tmpScap4 = ((ImageButton) this.activity.findViewById(R.id.scappico_4)).getLayoutParams();
                tmpScap4.height = -1;
                tmpScap4.width = 0;
                ViewGroup.LayoutParams tmpScap5 = ((ImageButton) this.activity.findViewById(R.id.scappico_5)).getLayoutParams();
                tmpScap5.height = -1;
                tmpScap5.width = 0;
                ViewGroup.LayoutParams tmpScap6 = ((ImageButton) this.activity.findViewById(R.id.scappico_6)).getLayoutParams();
                tmpScap6.height = -1;
                tmpScap6.width = 0;
                return;
            }
            return;
        }
        l.setVisibility(View.GONE);
        if (this.dashboard.mainType == 2 || this.dashboard.mainType == 3) {
            ((LinearLayout.LayoutParams) ((LinearLayout) this.activity.findViewById(R.id.ll_speedinfo)).getLayoutParams()).weight = 5.0f;
            ((LinearLayout) this.activity.findViewById(R.id.linearLayoutsc1)).setOrientation(1);
            ((LinearLayout) this.activity.findViewById(R.id.linearLayoutsc2)).setOrientation(1);
            ViewGroup.LayoutParams tmpS2 = ((ImageButton) this.activity.findViewById(R.id.button6)).getLayoutParams();
            tmpS2.height = 0;
            tmpS2.width = -1;
            ViewGroup.LayoutParams tmpScap02 = ((ImageButton) this.activity.findViewById(R.id.scappico_0)).getLayoutParams();
            tmpScap02.height = 0;
            tmpScap02.width = -1;
            ViewGroup.LayoutParams tmpScap12 = ((ImageButton) this.activity.findViewById(R.id.scappico_1)).getLayoutParams();
            tmpScap12.height = 0;
            tmpScap12.width = -1;
            ViewGroup.LayoutParams tmpScap22 = ((ImageButton) this.activity.findViewById(R.id.scappico_2)).getLayoutParams();
            tmpScap22.height = 0;
            tmpScap22.width = -1;
            ViewGroup.LayoutParams tmpScap32 = ((ImageButton) this.activity.findViewById(R.id.scappico_3)).getLayoutParams();
            tmpScap32.height = 0;
            tmpScap32.width = -1;
            ViewGroup.LayoutParams tmpScap42 = ((ImageButton) this.activity.findViewById(R.id.scappico_4)).getLayoutParams();
            tmpScap42.height = 0;
            tmpScap42.width = -1;
            ViewGroup.LayoutParams tmpScap52 = ((ImageButton) this.activity.findViewById(R.id.scappico_5)).getLayoutParams();
            tmpScap52.height = 0;
            tmpScap52.width = -1;
            ViewGroup.LayoutParams tmpScap62 = ((ImageButton) this.activity.findViewById(R.id.scappico_6)).getLayoutParams();
            tmpScap62.height = 0;
            tmpScap62.width = -1;
        }
    }

    /**
     * Turns the radio off: it marks the radio inactive, shows standby and selects 4099 in the
     * backend. sourceType 1 also stops any scan, and 3 sends a stop status first.
     */
    public void stopRadio() {
        this.radioActive = false;
        this.titleView.setText("");
        this.playButton.setImageResource(R.drawable.standby);
        this.playButton.setColorFilter(-1);
        this.tintOn = false;
        try {
            if (this.sourceType == 1) {
                this.radio.setStopScan();
                LogicHelper.getInstance().setSourceId(4099);
            } else if (this.sourceType == 2) {
                this.radioTuner.setTimeout(4099);
            } else if (this.sourceType == 3) {
                sendStopStatus();
                switchSource(4099);
            }
        } catch (Exception e) {
            logMessage("ROff:" + e.toString());
        }
    }

    /**
     * Refreshes the radio panel. sourceType 1 reads the name and text from the RadioProxy JSON
     * "result", 2 uses radioTuner.readed, and 3 uses radioName and radioText. The panel is left
     * alone when screenState is null.
     */
    public void updateRadioInfo() {
        String radioName2 = "";
        String radioMessage = "";
        try {
            try {
                if (this.sourceType == 1) {
                    JSONObject radioInfo = this.radio.getRadioJson().getJSONObject("result");
                    radioName2 = radioInfo.getString("RADIO_NAME");
                    if (radioName2 == null) {
                        radioName2 = "";
                    }
                    radioMessage = radioInfo.getString("RADIO_TEXT");
                    if (radioMessage == null) {
                        radioMessage = "";
                    }
                } else if (this.sourceType == 2) {
                    radioName2 = this.radioTuner.readed;
                    radioMessage = "";
                } else if (this.sourceType == 3) {
                    radioName2 = this.radioName;
                    radioMessage = this.radioText;
                } else {
                    radioMessage = "";
                    radioName2 = "";
                }
            } catch (Exception e) {
                logMessage("eRJ:" + e.toString());
                radioMessage = "";
            }
            if (this.sourceMode == 0) {
                System.exit(0);
            }
            if (this.dashboard.screenState == null) {
                return;
            }
            // 8800 is used when sourceType is 0 or unknown, so the panel then shows 88.00 FM.
            int freq = 8800;
            if (this.sourceType == 1) {
                freq = this.radio.getFreq();
            } else if (this.sourceType == 2) {
                freq = this.radioTuner.channel;
            } else if (this.sourceType == 3) {
                freq = this.frequency;
            }
            // Values up to 8000 are AM in kHz and shown as they are. Values above 8000 are FM in
            // hundredths of a MHz.
            if (freq <= 8000) {
                this.dashboard.screenState.radioFreqText.setText("" + freq);
                this.dashboard.screenState.radioWaveText.setText("KHz");
                this.dashboard.screenState.radioWaveButton.setText("AM");
            } else {
                double temptext = (double) freq;
                double temptext2 = temptext / 100.0d;
                // A double like 98.5 prints with one decimal, so a value ending in 0 gets a 0
                // appended: 9850 shows 98.50 and 9855 shows 98.55.
                if (freq % 10 == 0) {
                    this.dashboard.screenState.radioFreqText.setText(temptext2 + "0");
                    this.dashboard.screenState.radioWaveText.setText("MHz");
                    this.dashboard.screenState.radioWaveButton.setText("FM");
                } else {
                    this.dashboard.screenState.radioFreqText.setText("" + temptext2);
                    this.dashboard.screenState.radioWaveText.setText("MHz");
                    this.dashboard.screenState.radioWaveButton.setText("FM");
                }
            }
            this.dashboard.screenState.radioNameText.setText(radioName2);
            this.dashboard.screenState.radioStringText.setText(radioMessage);
        } catch (Exception e) {
            logMessage("Rinf:" + e.toString());
        }
    }

    /**
     * Mirror of radioNext. sourceType 1 searches to the left, 2 sends stop after exit, and 3 sends
     * a stop status followed by sendRadioFrequency (status 130). For sourceType 1 source 0 is
     * selected before the search.
     */
    public void radioPrevious() {
        try {
            if (this.sourceType == 1) {
                LogicHelper.getInstance().setSourceId(0);
                if (this.radio.getScanState() != 0) {
                    this.radio.setStopScan();
                } else {
                    this.radio.setSearchLeft();
                }
            } else if (this.sourceType == 2) {
                this.radioTuner.sendExit();
                this.radioTuner.sendStop();
                this.radioTuner.setTimeout(0);
            } else if (this.sourceType == 3) {
                switchSource(0);
                sendStopStatus();
                sendRadioFrequency();
            }
            this.radioActive = true;
        } catch (Exception e) {
            logMessage("RPrev:" + e.toString());
        }
    }

    /**
     * Shows "name|text" from the radio in the title, for sourceType 1 and 2 only; other types
     * return without changing it. The button tint blinks, flipping on each call, while the radio
     * is not selected: a LogicHelper source id other than 0 for type 1, or a non-zero tuner
     * timeout for type 2. It is cleared while the radio is selected.
     */
    public void updateNowPlayingText() {
        if (this.sourceMode == 0) {
            System.exit(0);
        }
        String radioMessage = "";
        String radioName3;
        if (this.sourceType == 1) {
            radioName3 = "";
            try {
                JSONObject radioInfo = this.radio.getRadioJson().getJSONObject("result");
                // opt returns null for a missing key instead of throwing, so either field may be
                // absent.
                radioName3 = (String) radioInfo.opt("RADIO_NAME");
                if (radioName3 == null) {
                    radioName3 = "";
                }
                String text = (String) radioInfo.opt("RADIO_TEXT");
                if (text != null) {
                    radioMessage = text;
                }
            } catch (Exception e) {
                logMessage("RJ:" + e.toString() + this.radio.getRadioJson().toString());
            }
            if (LogicHelper.getInstance().getSourceId() != 0) {
                if (!this.tintOn) {
                    this.tintOn = true;
                    this.playButton.setColorFilter(-16777216);
                } else {
                    this.tintOn = false;
                    this.playButton.setColorFilter(-1);
                }
            } else if (this.tintOn) {
                this.tintOn = false;
                this.playButton.setColorFilter(-1);
            }
        } else {
            if (this.sourceType != 2) {
                return;
            }
            radioName3 = this.radioTuner.readed;
            if (this.radioTuner.timeout != 0) {
                if (!this.tintOn) {
                    this.tintOn = true;
                    this.playButton.setColorFilter(-16777216);
                } else {
                    this.tintOn = false;
                    this.playButton.setColorFilter(-1);
                }
            } else if (this.tintOn) {
                this.tintOn = false;
                this.playButton.setColorFilter(-1);
            }
        }
        TextView textView = this.titleView;
        StringBuilder sb = new StringBuilder();
        sb.append(radioName3);
        sb.append("|");
        sb.append(radioMessage);
        textView.setText(sb.toString());
    }

    /**
     * Cycles the presets backwards, wrapping 1 to 5, and tunes the new slot.
     */
    public void previousPreset() {
        int i = this.presetIndex;
        if (i == 1) {
            this.presetIndex = 5;
        } else {
            this.presetIndex = i - 1;
        }
        tuneToChannel(this.presetIndex);
    }

    /**
     * Adds favfile to the favorites in the StFavs preferences (s0..s199). The scan stops at the
     * first slot that reads back as the default, which is the end of the list because
     * removeFavorite keeps entries contiguous. An equal entry before that means the file is
     * already a favorite. With all 200 slots used nothing is added and no message is shown.
     */
    public void addFavorite(String favfile) {
        try {
            if (this.favPrefs == null) {
                this.favPrefs = this.dashboard.activity.getSharedPreferences("StFavs", 0);
            }
            if (this.favEditor == null) {
                this.favEditor = this.favPrefs.edit();
            }
            for (int k2 = 0; k2 < 200; k2++) {
                String str = this.favPrefs.getString("s" + k2, "");
                if (str.equals(favfile)) {
                    return;
                }
                if (str == "") {
                    this.favEditor.putString("s" + k2, favfile);
                    this.favEditor.apply();
                    showToast(this.activity.getResources().getString(R.string.done));
                    return;
                }
            }
        } catch (Exception e) {
            logMessage("fe:" + e.toString());
        }
    }

    /**
     * Starts a scan, or stops one that is running. Type 1 checks the RadioProxy scan state, type 2
     * radioTuner.running, and type 3 stops when the low two bits of radioFlags are 1 or 2. It also
     * selects radio and marks it active.
     */
    public void radioScan() {
        try {
            if (this.sourceType == 1) {
                if (this.radio.getScanState() != 0) {
                    this.radio.setStopScan();
                } else {
                    this.radio.setScan();
                }
                LogicHelper.getInstance().setSourceId(0);
            } else if (this.sourceType == 2) {
                if (this.radioTuner.running) {
                    this.radioTuner.sendExit();
                } else {
                    this.radioTuner.startScan();
                }
                this.radioTuner.setTimeout(0);
            } else if (this.sourceType == 3) {
                switchSource(0);
                if ((this.radioFlags & 3) == 1 || (this.radioFlags & 3) == 2) {
                    sendStopStatus();
                } else {
                    sendScanStatus();
                }
            }
            this.radioActive = true;
        } catch (Exception e) {
            logMessage("RScan:" + e.toString());
        }
    }

    /**
     * Rebuilds playlist and pathList from the favorites. It stops at the first empty slot and
     * skips files that no longer exist or are not accepted audio, so pathList[i] matches
     * playlist[i]. It then shows the favorites label, resumes the saved track or plays the first
     * favorite, and seeks to audioPosition like startMedia. Errors are dropped without logging.
     */
    public void loadFavorites() {
        try {
            logMessage("1000000000");
            if (this.favPrefs == null) {
                this.favPrefs = this.dashboard.activity.getSharedPreferences("StFavs", 0);
            }
            this.trackCount = 0;
            for (int i = 0; i < 200; i++) {
                this.pathList[i] = "";
            }
            int j = 0;
            for (int i2 = 0; i2 < 200; i2++) {
                String str = this.favPrefs.getString("s" + i2, "");
                logMessage(str);
                if (str == "") {
                    break;
                }
                File f = new File(str);
                // A stale favorite stays stored but is left out of the list, and it takes no slot.
                if (f.exists() && addAudioFile(f)) {
                    this.pathList[j] = str;
                    j++;
                }
            }
            if (!(this.dashboard.screenState == null || this.dashboard.screenState.tlistFragment == null)) {
                this.dashboard.screenState.folderText.setText(R.string.favlst);
                this.dashboard.screenState.storageBackButton.setVisibility(View.GONE);
                this.dashboard.screenState.storageHomeButton.setVisibility(View.GONE);
                this.dashboard.screenState.tlistFragment.refreshTracks();
            }
            if (this.audioPath != "") {
                if (!new File(this.audioPath).exists()) {
                    this.audioPath = "";
                } else {
                    this.audioDir = new File(this.audioPath).getParent();
                }
            }
            if (this.audioPath != "") {
                if (this.audioPaused) {
                    resumeAudio();
                } else if (this.audioPlayer != null) {
                    this.audioPlayer.start();
                } else {
                    playAudio();
                }
            } else if (this.trackCount != 0) {
                this.audioPath = this.playlist[0].getPath();
                this.currentIndex = 0;
                playAudio();
            }
            if (this.audioPosition > 0) {
                logMessage("seekto:" + this.audioPosition);
                this.audioPlayer.seekTo(this.audioPosition);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores the current band and frequency in preset slot currentItemCount of settings (bandN,
     * freqN); type 2 always stores band 0. Only settings changes here, so the preset is persisted
     * by the next saveState once the editor is applied. For sourceType 3 nothing is stored, but
     * the saved toast still appears.
     */
    public void saveRadioPreset(int currentItemCount) {
        try {
            logMessage("chlong:" + currentItemCount);
            if (this.sourceType == 1) {
                JSONObject jSONObject = this.settings;
                StringBuilder sb = new StringBuilder();
                sb.append("band");
                sb.append(currentItemCount);
                jSONObject.put(sb.toString(), this.radio.getRadioInfo().getBand());
                JSONObject jSONObject2 = this.settings;
                StringBuilder sb2 = new StringBuilder();
                sb2.append("freq");
                sb2.append(currentItemCount);
                jSONObject2.put(sb2.toString(), this.radio.getRadioInfo().getCurrentFreq());
            } else if (this.sourceType == 2) {
                JSONObject jSONObject3 = this.settings;
                StringBuilder sb3 = new StringBuilder();
                sb3.append("band");
                sb3.append(currentItemCount);
                jSONObject3.put(sb3.toString(), 0);
                JSONObject jSONObject4 = this.settings;
                StringBuilder sb4 = new StringBuilder();
                sb4.append("freq");
                sb4.append(currentItemCount);
                jSONObject4.put(sb4.toString(), this.radioTuner.channel);
            }
            showToast(this.activity.getResources().getString(R.string.saved));
        } catch (JSONException e) {
            logMessage("RSetx:" + e.toString());
        } catch (Exception e2) {
            logMessage("RSet:" + e2.toString());
        }
    }

    /**
     * Removes favfile and closes the gap by shifting later entries down. With s0=A, s1=B and s2=C,
     * removing B copies C into s1 and the empty s3 into s2, leaving A and C. Reads come from
     * favPrefs, which does not see the editor's pending writes, so each step reads the original
     * next value. If the removed file is the current track, its player is released before the list
     * is rebuilt.
     */
    public void removeFavorite(String favfile) {
        try {
            if (this.favPrefs == null) {
                this.favPrefs = this.dashboard.activity.getSharedPreferences("StFavs", 0);
            }
            if (this.favEditor == null) {
                this.favEditor = this.favPrefs.edit();
            }
            for (int k = 0; k < 200; k++) {
                String item = this.favPrefs.getString("s" + k, "");
                if (item == "") {
                    break;
                }
                if (item.equals(favfile)) {
                    // shift the following entries one slot down
                    String next;
                    do {
                        // At slot 200 there is no next entry, so the last slot keeps its value.
                        if (++k >= 200) {
                            break;
                        }
                        next = this.favPrefs.getString("s" + k, "");
                        this.favEditor.putString("s" + (k - 1), next);
                    } while (next != "");
                    break;
                }
            }
            this.favEditor.apply();
            showToast(this.activity.getResources().getString(R.string.done));
            if (this.audioPath.equals(favfile)) {
                this.audioPath = "";
                if (this.audioPlayer != null) {
                    this.audioPlayer.stop();
                    this.audioPlayer.release();
                    this.audioPlayer = null;
                }
            }
            loadFavorites();
        } catch (Exception e) {
            logMessage("fe:" + e.toString());
        }
    }

    /**
     * Audio counterpart of updateVideoProgress without the speed hold or tick skip, called with
     * type 1 for the timer and seek bar and type 2 for the tint. While playing it samples
     * audioPosition. When the player stopped without a pause it resets the bar and follows
     * audioMode: 2 stops, 1 repeats, 0 plays the next, any other picks at random. While paused,
     * type 2 blinks the tint and type 1 still shows the held time.
     */
    public void checkProgress(int type) {
        try {
            if (this.audioPath != "" && this.audioPlayer != null) {
                if (this.audioPlayer.isPlaying()) {
                    this.audioPosition = this.audioPlayer.getCurrentPosition();
                    if (type != 1 || this.dashboard.screenState == null || this.dashboard.screenState.tlistFragment == null) {
                        if (type == 2 && this.tintOn) {
                            this.playButton.setColorFilter(-1);
                            this.tintOn = false;
                        }
                    } else {
                        // Same hh:mm:ss formatting as for video: 61000 ms shows 00:01:01.
                        int seconds = this.audioPlayer.getCurrentPosition() / 1000;
                        int h = seconds / 3600;
                        String hr = "";
                        int m = (seconds % 3600) / 60;
                        String mn = "";
                        int s = seconds % 60;
                        if (h < 10) {
                            StringBuilder sb2 = new StringBuilder();
                            sb2.append("");
                            sb2.append("0");
                            sb2.append(h);
                            sb2.append(":");
                            hr = sb2.toString();
                        } else {
                            StringBuilder sb3 = new StringBuilder();
                            sb3.append("");
                            sb3.append(h);
                            sb3.append(":");
                            hr = sb3.toString();
                        }
                        if (m < 10) {
                            StringBuilder sb4 = new StringBuilder();
                            sb4.append(hr);
                            sb4.append("0");
                            sb4.append(m);
                            sb4.append(":");
                            mn = sb4.toString();
                        } else {
                            StringBuilder sb5 = new StringBuilder();
                            sb5.append(hr);
                            sb5.append(m);
                            sb5.append(":");
                            mn = sb5.toString();
                        }
                        String time = "";
                        if (s < 10) {
                            StringBuilder sb6 = new StringBuilder();
                            sb6.append(mn);
                            sb6.append("0");
                            sb6.append(s);
                            time = sb6.toString();
                        } else {
                            StringBuilder sb = new StringBuilder();
                            sb.append(mn);
                            sb.append(s);
                            time = sb.toString();
                        }
                        this.dashboard.screenState.timerText.setText(time);
                        // Percent played with integer division: 30000 of 120000 ms gives 25.
                        this.dashboard.screenState.progressSeekBar.setProgress((this.audioPlayer.getCurrentPosition() * 100) / this.audioPlayer.getDuration());
                    }
                } else if (!this.audioPaused) {
                    if (!(this.dashboard.screenState == null || this.dashboard.screenState.tlistFragment == null || this.dashboard.screenState.progressSeekBar.getProgress() == 0)) {
                        this.dashboard.screenState.progressSeekBar.setProgress(0);
                    }
                    if (this.audioMode == 2) {
                        if (!(this.dashboard.screenState == null || this.dashboard.screenState.tlistFragment == null)) {
                            this.dashboard.screenState.storagePlayButton.setImageResource(android.R.drawable.ic_media_play);
                        }
                    } else if (this.audioMode == 1) {
                        playAudio();
                    } else if (this.audioMode == 0) {
                        playNextAudio();
                    } else {
                        playRandomAudio();
                    }
                } else if (this.audioPlayer == null || type != 1) {
                    if (this.audioPlayer != null && type == 2) {
                        if (this.tintOn) {
                            this.tintOn = false;
                            this.playButton.setColorFilter(-1);
                        } else {
                            this.tintOn = true;
                            this.playButton.setColorFilter(-16777216);
                        }
                    }
                } else if (this.dashboard.screenState != null && this.dashboard.screenState.tlistFragment != null) {
                    int seconds2 = this.audioPlayer.getCurrentPosition() / 1000;
                    int h2 = seconds2 / 3600;
                    String hr2 = "";
                    int m2 = (seconds2 % 3600) / 60;
                    String mn2 = "";
                    int s2 = seconds2 % 60;
                    if (h2 < 10) {
                        StringBuilder sb7 = new StringBuilder();
                        sb7.append("");
                        sb7.append("0");
                        sb7.append(h2);
                        sb7.append(":");
                        hr2 = sb7.toString();
                    } else {
                        StringBuilder sb8 = new StringBuilder();
                        sb8.append("");
                        sb8.append(h2);
                        sb8.append(":");
                        hr2 = sb8.toString();
                    }
                    if (m2 < 10) {
                        StringBuilder sb9 = new StringBuilder();
                        sb9.append(hr2);
                        sb9.append("0");
                        sb9.append(m2);
                        sb9.append(":");
                        mn2 = sb9.toString();
                    } else {
                        StringBuilder sb = new StringBuilder();
                        sb.append(hr2);
                        sb.append(m2);
                        sb.append(":");
                        mn2 = sb.toString();
                    }
                    String time2 = "";
                    if (s2 < 10) {
                        StringBuilder sb10 = new StringBuilder();
                        sb10.append(mn2);
                        sb10.append("0");
                        sb10.append(s2);
                        time2 = sb10.toString();
                    } else {
                        StringBuilder sb = new StringBuilder();
                        sb.append(mn2);
                        sb.append(s2);
                        time2 = sb.toString();
                    }
                    this.dashboard.screenState.timerText.setText(time2);
                    this.dashboard.screenState.progressSeekBar.setProgress((this.audioPlayer.getCurrentPosition() * 100) / this.audioPlayer.getDuration());
                }
            }
            if (this.sourceMode == 0) {
                System.exit(0);
            }
        } catch (Exception e) {
            logMessage("Checkerr:" + e.toString());
        }
    }

    /**
     * Sends the current frequency to the voice session with status 130. FM values above 8000 are
     * multiplied by 10 and sent as band 0, while AM values go unchanged as band 3: 9850 becomes
     * 98500 on band 0, and 1000 stays 1000 on band 3.
     */
    void sendRadioFrequency() {
        try {
            if (this.voiceSession != null) {
                int band = 3;
                int freq = this.frequency;
                if (freq > 8000) {
                    freq *= 10;
                    band = 0;
                }
                Bundle bundle = new Bundle();
                bundle.putInt("freq", freq);
                bundle.putInt("band", band);
                bundle.putInt("status", 130);
                bundle.putInt("station", 0);
                this.voiceSession.dispatch(false, 1, bundle);
            }
        } catch (Exception e) {
            logMessage(e.toString());
        }
    }

    /**
     * Maps key codes for local audio as handleRemoteKey does for video: 15 toggles play and pause,
     * 100 and 99 seek 10 s, and 20 and 19 go to the next and previous track, random in audioMode
     * 3.
     */
    public void handleStorageKey(int keyCode) {
        try {
            logMessage("skey" + keyCode);
            if (keyCode == 15) {
                if (this.audioPaused) {
                    playAudio();
                } else if (this.audioPlayer != null && this.audioPlayer.isPlaying()) {
                    pauseAudio();
                }
            } else if (keyCode == 100) {
                seekAudioForward();
            } else if (keyCode == 99) {
                seekAudioBackward();
            } else if (keyCode == 20) {
                if (this.audioMode != 3) {
                    playNextAudio();
                } else {
                    playRandomAudio();
                }
            } else if (keyCode == 19) {
                if (this.audioMode != 3) {
                    playPreviousAudio();
                } else {
                    playRandomAudio();
                }
            }
        } catch (Exception e) {
            logMessage("Skey" + e.toString());
        }
    }

    /**
     * Same bundle as sendRadioFrequency but with status 2; radioNext sends it for sourceType 3.
     */
    void sendRadioStatus() {
        try {
            if (this.voiceSession != null) {
                int band = 3;
                int freq = this.frequency;
                if (freq > 8000) {
                    freq *= 10;
                    band = 0;
                }
                Bundle bundle = new Bundle();
                bundle.putInt("freq", freq);
                bundle.putInt("band", band);
                bundle.putInt("status", 2);
                bundle.putInt("station", 0);
                this.voiceSession.dispatch(false, 1, bundle);
            }
        } catch (Exception e) {
            logMessage(e.toString());
        }
    }

    /**
     * Releases the current player and plays the next playlist entry with wrap-around; an index at
     * the end or a negative one goes to 0. Because audioPlayer is null when playAudio runs, a
     * fresh player is always built.
     */
    public void playNextAudio() {
        if (this.trackCount != 0) {
            MediaPlayer mediaPlayer = this.audioPlayer;
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                this.audioPlayer.release();
                this.audioPlayer = null;
            }
            this.audioPaused = false;
            if (this.currentIndex < this.trackCount - 1 && this.currentIndex >= 0) {
                this.currentIndex++;
            } else {
                this.currentIndex = 0;
            }
            try {
                this.audioPath = this.playlist[this.currentIndex].getPath();
                playAudio();
            } catch (Exception e) {
                logMessage("Coperr:" + this.playlist[this.currentIndex].getName() + e.toString());
            }
        }
    }

    /**
     * Records a source change for the voice path while voiceEnabled is set: 0 maps to radio, 11 to
     * aux, 3 to dial, and any other id such as 4099 to none. The old session is closed and a new
     * SttSession opened for the mapped source, with a callback whose methods do nothing. A failure
     * to create the session is logged and sourceFlags is still updated.
     */
    void switchSource(int message) {
        try {
            if (this.voiceEnabled) {
                int source = Source.SOURCE_NONE.ordinal();
                if (message == 0) {
                    source = Source.SOURCE_RADIO.ordinal();
                } else if (message == 11) {
                    source = Source.SOURCE_AUX.ordinal();
                } else if (message == 3) {
                    source = Source.SOURCE_DIAL.ordinal();
                }
                try {
                    if (this.voiceSession != null) {
                        // Closing the old session first means at most one session is held.
                        this.voiceSession.close();
                        this.voiceSession = null;
                    }
                    SttController callback = new SttController() {
                        @Override
                        public void connect() {
                        }

                        @Override
                        public int getLevel(int dir) {
                            return 0;
                        }

                        @Override
                        public void disconnect() {
                        }

                        @Override
                        public void pause() {
                        }

                        @Override
                        public void start() {
                        }

                        @Override
                        public void release() {
                        }

                        @Override
                        public Bundle dispatch(boolean in, int unit, Bundle value) {
                            return null;
                        }
                    };
                    this.voiceSession = new SttSession(this.activity, source, callback, true);
                } catch (Exception e) {
                    logMessage("create stt:" + e.toString());
                }
                this.sourceFlags = message;
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Skips 10 s ahead when a track is loaded, not paused and playing, and the target stays before
     * the end.
     */
    public void seekAudioForward() {
        if (this.audioPath != "") {
            MediaPlayer mediaPlayer = this.audioPlayer;
            if (mediaPlayer != null && !this.audioPaused) {
                try {
                    if (mediaPlayer.isPlaying() && this.audioPlayer.getCurrentPosition() + 10000 < this.audioPlayer.getDuration()) {
                        this.audioPlayer.seekTo(this.audioPlayer.getCurrentPosition() + 10000);
                    }
                } catch (Exception e) {
                    logMessage("playerr:" + e.toString());
                }
            }
        }
    }

    /**
     * Sends rad instead of the frequency field, with status 0, converted as in sendRadioFrequency:
     * 10800 goes out as 108000 on band 0.
     */
    void sendFrequency(int rad) {
        try {
            if (this.voiceSession != null) {
                int band = 3;
                int freq = rad;
                if (rad > 8000) {
                    freq *= 10;
                    band = 0;
                }
                Bundle bundle = new Bundle();
                bundle.putInt("freq", freq);
                bundle.putInt("band", band);
                bundle.putInt("status", 0);
                bundle.putInt("station", 0);
                this.voiceSession.dispatch(false, 1, bundle);
            }
        } catch (Exception e) {
            logMessage(e.toString());
        }
    }

    /**
     * Random pick as in playRandomVideo. When the current index is the last entry or negative,
     * playback restarts at 0; otherwise a second draw is made if the first repeats the current
     * track.
     */
    public void playRandomAudio() {
        if (this.trackCount != 0) {
            MediaPlayer mediaPlayer = this.audioPlayer;
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                this.audioPlayer.release();
                this.audioPlayer = null;
            }
            int next = 0;
            this.audioPaused = false;
            if (this.currentIndex < this.trackCount - 1 && this.currentIndex >= 0) {
                next = (int) (Math.random() * ((double) this.trackCount));
                if (next == this.currentIndex) {
                    next = (int) (Math.random() * ((double) this.trackCount));
                }
            }
            this.currentIndex = next;
            try {
                this.audioPath = this.playlist[this.currentIndex].getPath();
                playAudio();
            } catch (Exception e) {
                logMessage("Coperr:" + this.playlist[this.currentIndex].getName() + e.toString());
            }
        }
    }

    /**
     * Status 130 bundle for the current frequency; radioScan sends it for sourceType 3 to start a
     * scan.
     */
    void sendScanStatus() {
        try {
            if (this.voiceSession != null) {
                int band = 3;
                int freq = this.frequency;
                if (freq > 8000) {
                    freq *= 10;
                    band = 0;
                }
                Bundle bundle = new Bundle();
                bundle.putInt("freq", freq);
                bundle.putInt("band", band);
                bundle.putInt("status", 130);
                bundle.putInt("station", 0);
                this.voiceSession.dispatch(false, 1, bundle);
            }
        } catch (Exception e) {
            logMessage(e.toString());
        }
    }

    /**
     * Steps back with wrap-around. From 0, or from an index at or past trackCount, it moves to
     * trackCount - 1, so with 4 tracks 0 becomes 3.
     */
    public void playPreviousAudio() {
        if (this.trackCount != 0) {
            MediaPlayer mediaPlayer = this.audioPlayer;
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                this.audioPlayer.release();
                this.audioPlayer = null;
            }
            this.audioPaused = false;
            int i = this.currentIndex;
            if (i <= 0 || i >= this.trackCount) {
                this.currentIndex = this.trackCount;
            }
            this.currentIndex--;
            try {
                this.audioPath = this.playlist[this.currentIndex].getPath();
                playAudio();
            } catch (Exception e) {
                logMessage("Coperr:" + this.playlist[this.currentIndex].getName() + e.toString());
            }
        }
    }

    /**
     * Status 0 bundle for the current frequency. The radio methods send it before tuning, and the
     * start methods send it to stop the radio on sourceType 3.
     */
    void sendStopStatus() {
        try {
            if (this.voiceSession != null) {
                int band = 3;
                int freq = this.frequency;
                if (freq > 8000) {
                    freq *= 10;
                    band = 0;
                }
                Bundle bundle = new Bundle();
                bundle.putInt("freq", freq);
                bundle.putInt("band", band);
                bundle.putInt("status", 0);
                bundle.putInt("station", 0);
                this.voiceSession.dispatch(false, 1, bundle);
            }
        } catch (Exception e) {
            logMessage(e.toString());
        }
    }

    /**
     * Skips 10 s back only when more than 10 s have played and the track is playing and not
     * paused.
     */
    public void seekAudioBackward() {
        if (this.audioPath != "") {
            MediaPlayer mediaPlayer = this.audioPlayer;
            if (mediaPlayer != null && !this.audioPaused) {
                try {
                    if (mediaPlayer.isPlaying() && this.audioPlayer.getCurrentPosition() > 10000) {
                        this.audioPlayer.seekTo(this.audioPlayer.getCurrentPosition() - 10000);
                    }
                } catch (Exception e) {
                    logMessage("playerr:" + e.toString());
                }
            }
        }
    }

    /**
     * Toggles the voice session's source for sourceType 3: a radio session switches to 4099
     * (none), and any other switches to radio and sends the current frequency. Without a session
     * nothing happens.
     */
    void resumeRadio() {
        try {
            if (this.voiceSession != null) {
                if (this.voiceSession.source == Source.SOURCE_RADIO.ordinal()) {
                    switchSource(4099);
                } else {
                    switchSource(0);
                    sendFrequency(this.frequency);
                }
            }
        } catch (Exception e) {
            logMessage(e.toString());
        }
    }

    /**
     * Pauses a loaded, unpaused track and sets audioPaused, which playAudio and startMedia use to
     * resume instead of reloading. The play icon is shown in every case. If the pause throws, the
     * error is logged and audioPaused stays false.
     */
    public void pauseAudio() {
        if (this.audioPath != "" && !this.audioPaused) {
            try {
                this.audioPlayer.pause();
                this.audioPaused = true;
            } catch (Exception e) {
                logMessage("playerr:" + e.toString());
            }
        }
        if (this.dashboard.screenState != null) {
            this.dashboard.screenState.storagePlayButton.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    /**
     * A duration of 0 is Toast.LENGTH_SHORT.
     */
    public void showToast(String btnmsg) {
        Toast.makeText(this.activity.getApplicationContext(), btnmsg, 0).show();
    }

    /**
     * Starts audioPath by one of three routes. A paused player is resumed; a stopped player more
     * than 2 s into the track restarts where it is; otherwise any old player is released and a new
     * one is created from the file URI and started, and the list panel is filled with the file's
     * tags and embedded art. A track already playing and not paused is left as it is.
     * MediaPlayer.create returns null when the file cannot be prepared, and the start on it then
     * throws and is logged.
     */
    public void playAudio() {
        if (audioPath != "") {
            try {
                if (audioPaused && audioPlayer != null) {
                    audioPlayer.start();
                    File tempfile = new File(audioPath);
                    titleView.setText(tempfile.getName().substring(0, tempfile.getName().length() - 4));
                    if (!(dashboard.screenState == null || dashboard.screenState.tlistFragment == null)) {
                        dashboard.screenState.storagePlayButton.setImageResource(android.R.drawable.ic_media_pause);
                    }
                    audioPaused = false;
                } else if (audioPlayer == null || !audioPlayer.isPlaying()) {
                    // Because of the 2000 ms threshold, a player stopped within its first two
                    // seconds is rebuilt from scratch rather than resumed.
                    if (audioPlayer != null && audioPlayer.getCurrentPosition() > 2000) {
                        audioPlayer.start();
                        File tempfile2 = new File(audioPath);
                        titleView.setText(tempfile2.getName().substring(0, tempfile2.getName().length() - 4));
                        if (dashboard.screenState == null || dashboard.screenState.tlistFragment == null) {
                            return;
                        }
                        dashboard.screenState.storagePlayButton.setImageResource(android.R.drawable.ic_media_pause);
                    } else {
                        if (audioPlayer != null) {
                            audioPlayer.stop();
                            audioPlayer.release();
                            audioPlayer = null;
                        }
                        if (!(dashboard.screenState == null || dashboard.screenState.tlistFragment == null)) {
                            dashboard.screenState.timerText.setText("00:00:00");
                        }
                        logMessage("playing:" + audioPath);
                        File tempfile3 = new File(audioPath);
                        Uri uri = Uri.fromFile(tempfile3);
                        titleView.setText(tempfile3.getName().substring(0, tempfile3.getName().length() - 4));
                        audioPlayer = MediaPlayer.create(activity.getApplicationContext(), uri);
                        audioPlayer.start();
                        // Tags and art are read only when the track list is shown.
                        if (dashboard.screenState == null || dashboard.screenState.tlistFragment == null) {
                            return;
                        }
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(audioPath);
                            // The duration is in milliseconds. Each label is hidden when its value
                            // is absent.
                            String tmpStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                            if (tmpStr == null || tmpStr.isEmpty()) {
                                dashboard.screenState.artistText.setVisibility(View.GONE);
                            } else {
                                dashboard.screenState.artistText.setText(tmpStr);
                                dashboard.screenState.artistText.setVisibility(View.VISIBLE);
                            }
                            String tmpStr2 = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                            if (tmpStr2 == null || tmpStr2.isEmpty()) {
                                dashboard.screenState.nameText.setVisibility(View.GONE);
                            } else {
                                dashboard.screenState.nameText.setText(tmpStr2);
                                dashboard.screenState.nameText.setVisibility(View.VISIBLE);
                            }
                            String tmpStr3 = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                            if (tmpStr3 == null || tmpStr3.isEmpty()) {
                                dashboard.screenState.albumText.setVisibility(View.GONE);
                            } else {
                                dashboard.screenState.albumText.setText(tmpStr3);
                                dashboard.screenState.albumText.setVisibility(View.VISIBLE);
                            }
                            String tmpStr4 = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            if (tmpStr4 == null || tmpStr4.isEmpty()) {
                                dashboard.screenState.trackDuration.setVisibility(View.GONE);
                            } else {
                                dashboard.screenState.trackDuration.setText(LicenseUtil.formatTime(Integer.parseInt(tmpStr4) / 1000));
                                dashboard.screenState.trackDuration.setVisibility(View.VISIBLE);
                            }
                            String tmpStr5 = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                            if (tmpStr5 == null || tmpStr5.isEmpty()) {
                                dashboard.screenState.yearText.setVisibility(View.GONE);
                            } else {
                                dashboard.screenState.yearText.setText(tmpStr5);
                                dashboard.screenState.yearText.setVisibility(View.VISIBLE);
                            }
                            String tmpStr6 = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
                            if (tmpStr6 == null || tmpStr6.isEmpty()) {
                                dashboard.screenState.composerText.setVisibility(View.GONE);
                            } else {
                                dashboard.screenState.composerText.setText(tmpStr6);
                                dashboard.screenState.composerText.setVisibility(View.VISIBLE);
                            }
                            dashboard.screenState.fileText.setText(tempfile3.getName());
                            // Embedded art is decoded at full size. Without it the default art is
                            // used, through the getDrawable overload with a null theme from API 21
                            // on.
                            byte[] art = retriever.getEmbeddedPicture();
                            if (art != null) {
                                dashboard.screenState.artImageView.setImageBitmap(BitmapFactory.decodeByteArray(art, 0, art.length));
                            } else if (Build.VERSION.SDK_INT >= 21) {
                                dashboard.screenState.artImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.media_default_art, null));
                            } else {
                                dashboard.screenState.artImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.media_default_art));
                            }
                        } catch (Exception e) {
                            logMessage("e:" + e.toString());
                        } finally {
                            try {
                                retriever.release();
                            } catch (Exception e) {
                            }
                        }
                        // The highlight and the pause icon still run when reading the tags failed,
                        // since that error is caught inside.
                        dashboard.screenState.tlistFragment.highlightCurrent();
                        dashboard.screenState.storagePlayButton.setImageResource(android.R.drawable.ic_media_pause);
                    }
                }
            } catch (Exception e2) {
                logMessage("playerr:" + e2.toString());
            }
        }
    }

    /**
     * Rebuilds the video list from one folder. mp4 files from the folder and its direct subfolders
     * go into playlist, while subfolders and top-level videos go into pathList, up to 200. No
     * labels or back button are set here: the fragment's showDirectory receives the folder, and
     * videoDir records it for saveState. A folder that cannot be listed clears the current video
     * and its position.
     */
    public void loadVideoList(File file) {
        this.trackCount = 0;
        for (int i = 0; i < 200; i++) {
            this.pathList[i] = "";
        }
        File[] files = file.listFiles();
        if (files != null) {
            int j = 0;
            for (int i2 = 0; i2 < files.length; i2++) {
                try {
                    if (j == 200) {
                        break;
                    }
                    if (files[i2].isDirectory()) {
                        // A subfolder takes a pathList slot even when it holds no video.
                        this.pathList[j] = files[i2].getPath();
                        File[] children = files[i2].listFiles();
                        for (int k = 0; k < children.length; k++) {
                            addVideoFile(children[k]);
                        }
                    } else {
                        if (!addVideoFile(files[i2])) {
                            continue;
                        }
                        this.pathList[j] = files[i2].getPath();
                    }
                    j++;
                } catch (Exception e) {
                    logMessage("Ferr2:" + e.toString());
                }
            }
        } else {
            this.videoPath = "";
            this.titleView.setText("");
            if (!(this.dashboard.screenState == null || this.dashboard.screenState.vlistFragment == null)) {
                this.dashboard.screenState.vlistFragment.playButton.setImageResource(android.R.drawable.ic_media_play);
            }
            this.videoPaused = false;
            this.videoPosition = 0;
        }
        if (!(this.dashboard.screenState == null || this.dashboard.screenState.vlistFragment == null)) {
            this.dashboard.screenState.vlistFragment.showDirectory(file);
        }
        this.videoDir = file.getPath();
    }

    /**
     * Prepares audioPath without starting it, for a track saved as paused. With no player it
     * creates one from the file, which prepares but does not play, and fills the tags and art like
     * playAudio. With a player it only restores the title. The play icon set last leaves the list
     * showing the track as paused, although the create route briefly set the pause icon.
     */
    public void resumeAudio() {
        if (audioPath != "") {
            try {
                if (audioPlayer != null) {
                    File tempfile = new File(audioPath);
                    titleView.setText(tempfile.getName().substring(0, tempfile.getName().length() - 4));
                } else {
                    if (!(dashboard.screenState == null || dashboard.screenState.tlistFragment == null)) {
                        dashboard.screenState.timerText.setText("00:00:00");
                    }
                    logMessage("playing:" + audioPath);
                    File tempfile2 = new File(audioPath);
                    Uri uri = Uri.fromFile(tempfile2);
                    titleView.setText(tempfile2.getName().substring(0, tempfile2.getName().length() - 4));
                    audioPlayer = MediaPlayer.create(activity.getApplicationContext(), uri);
                    if (!(dashboard.screenState == null || dashboard.screenState.tlistFragment == null)) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(audioPath);
                            String tmpStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                            if (tmpStr == null || tmpStr.isEmpty()) {
                                dashboard.screenState.artistText.setVisibility(View.GONE);
                            } else {
                                dashboard.screenState.artistText.setText(tmpStr);
                                dashboard.screenState.artistText.setVisibility(View.VISIBLE);
                            }
                            String tmpStr2 = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                            if (tmpStr2 == null || tmpStr2.isEmpty()) {
                                dashboard.screenState.nameText.setVisibility(View.GONE);
                            } else {
                                dashboard.screenState.nameText.setText(tmpStr2);
                                dashboard.screenState.nameText.setVisibility(View.VISIBLE);
                            }
                            String tmpStr3 = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                            if (tmpStr3 == null || tmpStr3.isEmpty()) {
                                dashboard.screenState.albumText.setVisibility(View.GONE);
                            } else {
                                dashboard.screenState.albumText.setText(tmpStr3);
                                dashboard.screenState.albumText.setVisibility(View.VISIBLE);
                            }
                            String tmpStr4 = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            if (tmpStr4 == null || tmpStr4.isEmpty()) {
                                dashboard.screenState.trackDuration.setVisibility(View.GONE);
                            } else {
                                dashboard.screenState.trackDuration.setText(LicenseUtil.formatTime(Integer.parseInt(tmpStr4) / 1000));
                                dashboard.screenState.trackDuration.setVisibility(View.VISIBLE);
                            }
                            String tmpStr5 = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                            if (tmpStr5 == null || tmpStr5.isEmpty()) {
                                dashboard.screenState.yearText.setVisibility(View.GONE);
                            } else {
                                dashboard.screenState.yearText.setText(tmpStr5);
                                dashboard.screenState.yearText.setVisibility(View.VISIBLE);
                            }
                            String tmpStr6 = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
                            if (tmpStr6 == null || tmpStr6.isEmpty()) {
                                dashboard.screenState.composerText.setVisibility(View.GONE);
                            } else {
                                dashboard.screenState.composerText.setText(tmpStr6);
                                dashboard.screenState.composerText.setVisibility(View.VISIBLE);
                            }
                            dashboard.screenState.fileText.setText(tempfile2.getName());
                            byte[] art = retriever.getEmbeddedPicture();
                            if (art != null) {
                                dashboard.screenState.artImageView.setImageBitmap(BitmapFactory.decodeByteArray(art, 0, art.length));
                            } else if (Build.VERSION.SDK_INT >= 21) {
                                dashboard.screenState.artImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.media_default_art, null));
                            } else {
                                dashboard.screenState.artImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.media_default_art));
                            }
                        } catch (Exception e) {
                            logMessage("e:" + e.toString());
                        } finally {
                            try {
                                retriever.release();
                            } catch (Exception e) {
                            }
                        }
                        dashboard.screenState.tlistFragment.highlightCurrent();
                        dashboard.screenState.storagePlayButton.setImageResource(android.R.drawable.ic_media_pause);
                    }
                }
                if (!(dashboard.screenState == null || dashboard.screenState.tlistFragment == null)) {
                    dashboard.screenState.storagePlayButton.setImageResource(android.R.drawable.ic_media_play);
                }
            } catch (Exception e2) {
                logMessage("playerr:" + e2.toString());
            }
        }
    }

    /**
     * Speed hold for web TV, shaped like the first part of updateVideoProgress but driving the TV
     * fragment. After the grace ticks above 90 it sets tvPaused and refreshes the TV layout, and
     * at 0 or below it clears the hold and resets the count. It pauses no player itself, and the
     * layout refresh happens only when mainMode's low nibble is 3 and its next nibble is 80.
     */
    public void checkTvProgress(int type) {
        try {
            if (dashboard.dataLogger.speed > 90) {
                if (tvCheckTicks <= 6 && dashboard.travelVideo) {
                    tvCheckTicks++;
                } else {
                    if (dashboard.screenState != null && dashboard.screenState.tvlistFragment != null) {
                        dashboard.screenState.tvlistFragment.speedView.setText("" + dashboard.dataLogger.speed);
                    }
                    if (!tvPaused) {
                        logMessage("tvp");
                        tvPaused = true;
                        if (!(dashboard.screenState == null || dashboard.screenState.tvlistFragment == null || (dashboard.mainMode & 15) != 3 || (dashboard.mainMode & 240) != 80)) {
                            dashboard.screenState.tvlistFragment.refreshLayout();
                        }
                    }
                }
            } else if (dashboard.dataLogger.speed <= 0) {
                if (tvPaused) {
                    tvPaused = false;
                    if (!(dashboard.screenState == null || dashboard.screenState.tvlistFragment == null || (dashboard.mainMode & 15) != 3 || (dashboard.mainMode & 240) != 80)) {
                        dashboard.screenState.tvlistFragment.refreshLayout();
                    }
                }
                tvCheckTicks = 0;
            } else if (tvPaused && dashboard.screenState != null && dashboard.screenState.tvlistFragment != null) {
                dashboard.screenState.tvlistFragment.speedView.setText("" + dashboard.dataLogger.speed);
            }
        } catch (Exception e) {
            logMessage("tvCheckerr:" + e.toString());
        }
    }

    /**
     * Keys 15, 100 and 99 are accepted but do nothing. 20 and 19 move to the next and previous
     * channel with wrap-around and load its link and name from prefs: with 9 channels, 20 at index
     * 8 goes to 0 and 19 at index 0 goes to 8. saveState later stores the new index as
     * currenttvch.
     */
    public void handleTvKey(int keyCode) {
        try {
            logMessage("tvkey" + keyCode);
            if (keyCode == 15 || keyCode == 100 || keyCode == 99) {
            } else if (keyCode == 20) {
                if (tvCount > 0) {
                    tvIndex++;
                    if (tvIndex == tvCount) {
                        tvIndex = 0;
                    }
                    tvCurrent = tvIndex;
                    // The next key stops and blanks the current page before loading the new link;
                    // the previous key loads directly.
                    dashboard.tvWebView.stopLoading();
                    dashboard.tvWebView.loadUrl("");
                    dashboard.tvWebView.loadUrl(dashboard.prefs.getString("tvchlink" + tvIndex, ""));
                    titleView.setText(dashboard.prefs.getString("tvchname" + tvIndex, ""));
                    if (dashboard.screenState != null && dashboard.screenState.tvlistFragment != null) {
                        dashboard.screenState.tvlistFragment.buildChannelList();
                    }
                }
            } else if (keyCode == 19 && tvCount > 0) {
                int i = tvIndex;
                if (i == 0) {
                    tvIndex = tvCount;
                }
                tvIndex--;
                tvCurrent = tvIndex;
                dashboard.tvWebView.loadUrl(dashboard.prefs.getString("tvchlink" + tvIndex, ""));
                titleView.setText(dashboard.prefs.getString("tvchname" + tvIndex, ""));
                if (dashboard.screenState != null && dashboard.screenState.tvlistFragment != null) {
                    dashboard.screenState.tvlistFragment.buildChannelList();
                }
            }
        } catch (Exception e) {
            logMessage("tvkey" + e.toString());
        }
    }

    /**
     * Reports usable removable storage: storageRoot must be set and report more than 50000 bytes
     * of total space. File.getTotalSpace returns 0 for a path that does not name a partition, so
     * such a path counts as no storage.
     */
    public boolean hasStorage() {
        try {
            if (this.storageRoot == "" || new File(this.storageRoot).getTotalSpace() <= 50000) {
                return false;
            }
            return true;
        } catch (Exception e) {
            logMessage("ue:" + e.toString());
            return false;
        }
    }
}
