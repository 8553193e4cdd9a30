/*
 * Runs every media source of one screen from a single object whose public fields all collaborators
 * share: local audio through a MediaPlayer, local video through a VideoView, a radio reached
 * through one of three back ends chosen by sourceMode or else a web page, an external source
 * driven through MediaController, and web TV channels kept in shared preferences. The usual order
 * is bindViews to capture views, setupControls to attach listeners and choose rootPath, then
 * restoreState to parse the saved JSON into mediaState and enter the saved source. Each switch
 * method (switchToRadio, restoreAudio, switchToVideo, switchToAuxMode, stopAll) first silences the
 * other sources and then starts its own. Repeated calls to updateProgress, updateVideoProgress and
 * updateSignalState advance tracks by repeat mode and react to vehicle speed. Nearly every method
 * catches its own exceptions, so a failure leaves fields partly updated instead of reaching the
 * caller.
 */
package com.torbebex.wicardcl;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import hw.radio.proxy.RadioProxy;

import app.amp.control.RadioManager;
import app.tuner.session.RadioSession;
import app.tuner.session.callback.RadioCallback;
import app.ui.main.Preset5ClickListener;
import app.ui.main.Preset5LongClickListener;
import app.ui.main.BluetoothClickListener;
import app.ui.main.MediaController;
import app.ui.main.AuxPrevClickListener;
import app.ui.main.AuxNextClickListener;
import app.ui.main.AuxFastPrevClickListener;
import app.ui.main.AuxFastNextClickListener;
import app.ui.main.AuxPlayClickListener;
import app.ui.main.ShareClickListener;
import app.ui.main.AuxOffClickListener;
import app.ui.main.CableClickListener;
import app.ui.main.StoragePlayClickListener;
import app.ui.main.HostActivity;
import app.ui.main.ArtClickListener;
import app.ui.main.RadioFastPrevClickListener;
import app.ui.main.StoragePrevClickListener;
import app.ui.main.PlaylistListener;
import app.ui.main.RadioFastNextClickListener;
import app.ui.main.StorageNextClickListener;
import app.ui.main.RadioPanel;
import app.ui.main.RadioPrevClickListener;
import app.ui.main.StorageDirClickListener;
import app.ui.main.VideoPanel;
import app.ui.main.RadioNextClickListener;
import app.ui.main.StorageModeClickListener;
import app.ui.main.Preset1ClickListener;
import app.ui.main.ProgressChangeListener;
import app.ui.main.Preset1LongClickListener;
import app.ui.main.CancelClickListener;
import app.ui.main.RadioTuner;
import app.ui.main.Preset2ClickListener;
import app.ui.main.Preset2LongClickListener;
import app.ui.main.DeleteClickListener;
import app.ui.main.CanIds;
import app.ui.main.Preset3ClickListener;
import app.ui.main.DeleteLongClickListener;
import app.ui.main.Preset3LongClickListener;
import app.ui.main.InsertClickListener;
import app.ui.main.HomeClickListener;
import app.ui.main.RadioOffClickListener;
import app.ui.main.Preset4ClickListener;
import app.ui.main.RadioWaveClickListener;
import app.ui.main.Preset4LongClickListener;
import app.ui.main.RadioScanClickListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is held in public fields that the listener classes, each built with this instance,
 * read and write directly. No field is guarded by a lock, so every caller must use the same
 * thread.
 */
public class MHandler
{
    /**
     * Radio back end used when sourceMode is 2. Nothing in this class assigns it, so it must be
     * set from outside before any tuner path runs.
     */
    public RadioTuner radioTuner;
    /**
     * Seek bar for the audio track. updateProgress sets it as a percentage of the duration, 0 to
     * 100.
     */
    public SeekBar progressBar;
    public HostActivity hostActivity;
    /**
     * Starts true so that the first updateVideoProgress call returns early. Together with
     * justSkipped it makes the next two calls return without reading the VideoView.
     */
    public boolean skipNextUpdate = true;
    /**
     * Second half of the two-call skip. It is set when skipNextUpdate is consumed and cleared on
     * the call after that.
     */
    public boolean justSkipped = false;
    /**
     * playButton is the source indicator on the main screen. Blinking is done by switching its
     * color filter between -1 (opaque white) and -16777216 (opaque black).
     */
    public ImageButton bluetoothButton, playButton;
    public ImageButton auxPrevButton, auxNextButton, auxFastPrevButton, auxFastNextButton, auxPlayButton, auxOffButton, cableButton;
    public ImageButton radioFastPrevButton, radioFastNextButton, radioPrevButton, radioNextButton;
    public ImageView artImage;

    public Button shareButton;
    public Button insertButton;
    public Button cancelButton;
    public Button deleteButton;

    public Button radioOffButton;
    public Button radioWaveButton;
    public Button radioScanButton;

    public Button preset1Button;
    public Button preset2Button;
    public Button preset3Button;
    public Button preset4Button;
    public Button preset5Button;

    public LinearLayout trackInfoLayout;
    public TextView albumText;
    public TextView trackNameText;
    public TextView fileText;
    public TextView artistText;
    public TextView composerText;
    public TextView durationText;
    public TextView yearText;

    public ImageButton storagePlayButton;
    public ImageButton storagePrevButton;
    public ImageButton storageNextButton;
    public ImageButton storageDirButton;
    public ImageButton storageModeButton;
    public TextView timerText;

    public FrameLayout trackListFrame;
    public LinearLayout storageStatusLayout;

    /**
     * True while playButton is tinted black. Every blink branch flips this flag and the tint
     * together so that they stay in step.
     */
    public boolean blinkOn = false;
    /**
     * Set by bindViews: true below Lollipop. It then selects the old sdcard mount paths in place
     * of /storage/emulated/0.
     */
    public boolean legacyStorage = false;
    public TextView statusText;
    public TextView freqText;
    public TextView nameText;
    public TextView infoText;
    public TextView waveText;
    public TextView auxTitleText;

    public Activity activity;

    /**
     * Both panels may be null. Every use of videoPanel and radioPanel in this class checks for
     * null first, except the button-field accesses reached only through those checks.
     */
    public VideoPanel videoPanel;
    public RadioPanel radioPanel;
    /**
     * Sends commands to the external source and exposes its playing flag and title.
     * sendStopCommand, startPlayback, togglePlayPause and handleLongPressKey all send through it.
     */
    public MediaController mediaController;
    /**
     * Optional list view callback. refreshList runs after a scan and refreshSelection after a
     * track or folder change; it is skipped when null.
     */
    public PlaylistListener mediaListener;

    /**
     * Whether the radio counts as powered on. switchToRadio reads it to choose mode 0 or 4099, and
     * search, preset and key methods set it.
     */
    public boolean powerOn = false;
    /**
     * sourceConnected and sourceActive together decide what stopAll does: connected and active
     * calls startPlayback, connected but inactive sends mode 11, and not connected puts the radio
     * in standby mode 4099.
     */
    public boolean sourceConnected = false;

    /**
     * Root of removable storage, chosen by setupControls. restoreState uses it to infer USB
     * sources, and the scan methods use it as a second MediaStore prefix.
     */
    public String rootPath = "";
    public VideoView videoView;
    /**
     * Position of the current item in fileList. Audio and video share it, so a scan for one kind
     * resets the index the other kind relied on.
     */
    public int currentIndex;
    public ImageButton homeButton;
    public ImageButton backButton;
    public TextView folderLabel;
    public int videoPosition = 0;
    public int audioPosition = 0;
    public boolean mediaPlaying = false;
    /**
     * Set once by startPlayback. Until then sendStopCommand does nothing.
     */
    public boolean mediaReady = false;
    /**
     * Alternates between 0 and 3. togglePlayPause sends a command only when it finds 0, so every
     * second call sends.
     */
    public int playState = 0;
    public String sdCardPath = "";
    public LinearLayout trackOptionMenu;

    public boolean radioInitialized = false;

    /**
     * Where audio is listed from. 0 shows the hard-disk icon, 1 means USB under rootPath, and 2
     * means a MediaStore scan; restoreAudio uses folder browsing for 0 and 1 and scanAudio for 2.
     */
    public int audioSource = 2;
    /**
     * Same meaning as audioSource, but for video, as read by switchToVideo.
     */
    public int videoSource = 2;

    /**
     * Result of the native initMedia call. Zero leaves every button without a listener, and
     * several methods then return early or end the process through System.exit.
     */
    public int mediaType;
    public boolean sourceActive = false;
    /**
     * Current radio preset, kept between 1 and 5. Keys 19 and 20 in handlePressKey wrap it around
     * both ends.
     */
    public int presetIndex = 1;
    public int sourceMode = 0; // 1 = radio proxy, 2 = radio tuner, 3 = radio session, otherwise web radio
    /**
     * Number of valid entries in fileList. Every scan resets it to 0, and addAudioFile and
     * addVideoFile never raise it above 300.
     */
    public int fileCount = 0;
    /**
     * Playable files found by the last scan, in scan order. Only indices below fileCount hold
     * entries from that scan; later slots may still hold older File objects.
     */
    public File[] fileList = new File[300];
    /**
     * Rows shown by the list view, at most 200. Every scan sets all 200 to the empty literal
     * before filling them.
     */
    public String[] pathList = new String[200];
    public String audioPath = "";
    public String videoPath = "";
    /**
     * True when the track was paused by the user or by pauseIfPlaying. updateProgress then
     * refreshes the timer instead of treating the stopped player as a finished track.
     */
    public boolean audioPaused = false;
    public boolean videoPaused = false;
    /**
     * Behaviour at the end of an audio track in updateProgress: 0 plays the next file, 1 replays
     * the same one, 2 stops and shows the play icon, any other value (3 in practice) picks a
     * random file.
     */
    public int repeatMode = 0;
    public int videoRepeatMode = 0;
    /**
     * Set only when pauseIfPlaying actually paused something. resumePlayback restarts playback
     * only while it is set.
     */
    public boolean resumePending = false;

    // TV channels
    public int tvChannelCount = 0;
    /**
     * Index of the selected TV channel in the tvchname/tvchlink preference keys. It runs from 0 to
     * tvChannelCount-1.
     */
    public int tvChannelIndex = 0;
    /**
     * Index of the channel loaded in the web view, or -1 after any method that blanks the web
     * view.
     */
    public int lastChannel = -1;
    /**
     * Speed latch shared by updateSignalState and updateVideoProgress. It is set above 10 and
     * cleared only at speed 0 or below, so speeds from 1 to 10 keep the previous state.
     */
    public boolean wasAboveLimit = false;
    /**
     * True only when updateVideoProgress paused the video because of speed. It makes that method
     * resume on stopping and keeps it from auto-advancing meanwhile.
     */
    public boolean videoWasPlaying = false;
    /**
     * Counts delayed speed checks. Values 0 to 6 still count up, and 7 or more lets the speed
     * reaction happen.
     */
    public int sleepCounter = 0;

    /**
     * Folder last shown for audio. restoreState loads it from playPathdir, and browseFolder and
     * restoreAudio update it.
     */
    public String audioDirPath = "";
    public String videoDirPath = "";

    public RadioProxy radioProxy;

    public MediaPlayer audioPlayer;
    public RadioSession radioSession = null;
    public String radioName = "";
    public String radioText = "";
    public int currentFreq = 0;
    public int lastStatus = 0;
    /**
     * Parsed saved state. It holds sourceid, playback keys, preset keys band0 to band5 and freq0
     * to freq5, and radiolink. savePreset and restoreState change it in memory only.
     */
    public JSONObject mediaState;
    public String sourceJson;
    /**
     * Last mode passed to initRadioSession while radioEnabled was true. It is recorded even when
     * building the session failed.
     */
    public int lastPowerMode = 4099;
    /**
     * Gate for initRadioSession. While false, every session rebuild is skipped and radioSession
     * stays as it was.
     */
    public boolean radioEnabled = false;

    public File tempFile, playlistFile;
    public int extraValue;

    /**
     * Stops the external source only when it is ready, active and playing. In proxy mode
     * RadioManager must also be in mode 3. mediaPlaying is cleared only on the path that actually
     * sent the command.
     */
    public void sendStopCommand()
    {
        try
        {
            if (this.sourceMode == 1)
            {
                if (!this.mediaReady) return;
                if (!this.sourceActive) return;
                // Mode 3 is the mode startPlayback sets for proxy mode. Under any other mode the
                // external source is left alone.
                if (RadioManager.getInstance().getMode() != 3) return;
                if (!this.mediaPlaying) return;
                this.mediaController.sendCommand(new byte[] {});
            }
            else
            {
                if (!this.mediaReady) return;
                if (!this.sourceActive) return;
                if (!this.mediaPlaying) return;
                this.mediaController.sendCommand(new byte[] {});
            }
            // Any guard that returned above leaves mediaPlaying unchanged, so a later call can
            // still stop the source.
            this.mediaPlaying = false;
        }
        catch (Exception localException)
        {
            localException.toString();
        }
    }

    /**
     * Makes the external source current. It marks it connected and active, moves the radio back
     * end into mode 3, resets the indicator and sends a command. A failure partway keeps whatever
     * flags were already set.
     */
    public void startPlayback()
    {
        try
        {
            this.sourceConnected = true;
            if (!this.mediaReady)
            {
                // Only the first call sets the controller's commandMode. Later calls reuse it
                // without resetting it.
                this.mediaReady = true;
                this.mediaController.commandMode = 3;
            }
            if (this.sourceMode == 1)
            {
                RadioManager.getInstance().setMode(3);
            }
            else if (this.sourceMode == 3)
            {
                // initRadioSession turns requested mode 3 into session mode 11, and only when
                // radioEnabled is true.
                initRadioSession(3);
            }
            this.sourceActive = true;
            this.playButton.setImageResource(android.R.drawable.stat_sys_data_bluetooth);
            this.playButton.setColorFilter(-1);
            this.blinkOn = false;
            this.statusText.setText("");
            this.mediaController.sendCommand(new byte[] {});
            // playState 3 means the next togglePlayPause only resets it to 0 and does not send a
            // command.
            this.playState = 3;
        }
        catch (Exception localException)
        {
            localException.toString();
        }
    }

    /**
     * Attaches a listener to each control when the native check passes, then chooses rootPath for
     * removable storage. bindViews must run first, or the listener calls throw on null buttons.
     */
    public void setupControls()
    {
        // initMedia is the native method declared at the end of the class, and a result of 0
        // leaves every button without a listener. This call has no try block, so an error from the
        // native side reaches the caller.
        mediaType = initMedia();
        if (mediaType != 0)
        {
            // Each listener receives this instance and works on its public fields, so they all
            // share one state.
            homeButton.setOnClickListener(new HomeClickListener(this));
            shareButton.setOnClickListener(new ShareClickListener(this));
            cancelButton.setOnClickListener(new CancelClickListener(this));
            deleteButton.setOnClickListener(new DeleteClickListener(this));
            deleteButton.setOnLongClickListener(new DeleteLongClickListener(this));
            insertButton.setOnClickListener(new InsertClickListener(this));
            radioOffButton.setOnClickListener(new RadioOffClickListener(this));

            radioWaveButton.setOnClickListener(new RadioWaveClickListener(this));
            radioScanButton.setOnClickListener(new RadioScanClickListener(this));

            radioFastPrevButton.setOnClickListener(new RadioFastPrevClickListener(this));
            radioFastNextButton.setOnClickListener(new RadioFastNextClickListener(this));
            radioPrevButton.setOnClickListener(new RadioPrevClickListener(this));
            radioNextButton.setOnClickListener(new RadioNextClickListener(this));

            preset1Button.setOnClickListener(new Preset1ClickListener(this));
            preset1Button.setOnLongClickListener(new Preset1LongClickListener(this));
            preset2Button.setOnClickListener(new Preset2ClickListener(this));
            preset2Button.setOnLongClickListener(new Preset2LongClickListener(this));
            preset3Button.setOnClickListener(new Preset3ClickListener(this));
            preset3Button.setOnLongClickListener(new Preset3LongClickListener(this));
            preset4Button.setOnClickListener(new Preset4ClickListener(this));
            preset4Button.setOnLongClickListener(new Preset4LongClickListener(this));
            preset5Button.setOnClickListener(new Preset5ClickListener(this));
            preset5Button.setOnLongClickListener(new Preset5LongClickListener(this));

            bluetoothButton.setOnClickListener(new BluetoothClickListener(this));
            auxPrevButton.setOnClickListener(new AuxPrevClickListener(this));
            auxNextButton.setOnClickListener(new AuxNextClickListener(this));
            auxFastPrevButton.setOnClickListener(new AuxFastPrevClickListener(this));
            auxFastNextButton.setOnClickListener(new AuxFastNextClickListener(this));
            auxPlayButton.setOnClickListener(new AuxPlayClickListener(this));
            auxOffButton.setOnClickListener(new AuxOffClickListener(this));
            cableButton.setOnClickListener(new CableClickListener(this));
            storagePlayButton.setOnClickListener(new StoragePlayClickListener(this));
            artImage.setOnClickListener(new ArtClickListener(this));
            storagePrevButton.setOnClickListener(new StoragePrevClickListener(this));
            storageNextButton.setOnClickListener(new StorageNextClickListener(this));
            storageDirButton.setOnClickListener(new StorageDirClickListener(this));
            storageModeButton.setOnClickListener(new StorageModeClickListener(this));
            progressBar.setOnSeekBarChangeListener(new ProgressChangeListener(this));
        }

        String folderPath;
        // Proxy mode always uses one fixed USB mount path without checking that it exists.
        if (sourceMode == 1)
        {
            folderPath = "/storage/udisk2";
        }
        else
        {
            // first mounted volume under /storage that is not internal storage
            File storageRoot = new File("/storage");
            String usb0Path = "";
            if (storageRoot.exists())
            {
                File[] dirContents = storageRoot.listFiles();
                if (dirContents != null)
                {
                    // The first directory under /storage that passes the filter wins, in whatever
                    // order listFiles returns, which the Java API does not fix. With two USB
                    // volumes the choice can differ between runs.
                    for (File item : dirContents)
                    {
                        String itemName = item.getName();
                        // Skips the emulated and self entries, dot entries, names of one character
                        // and the plain udisk mount, so only other volume directories qualify.
                        if (item.isDirectory()
                                && (!itemName.equals("emulated")) && (!itemName.equals("self"))
                                && (!itemName.equals(".")) && (!itemName.equals(".."))
                                && (itemName.length() > 1) && (!itemName.equals("udisk")))
                        {
                            usb0Path = item.getAbsolutePath();
                            break;
                        }
                    }
                }
            }
            this.rootPath = usb0Path;
            // A volume found by the loop ends the method here with its absolute path as rootPath.
            // Otherwise the fixed fallback paths below apply.
            if (this.rootPath != "")
            {
                return;
            }

            // Below Lollipop the old usbhost mount is used, otherwise /storage/udisk.
            if (legacyStorage)
            {
                folderPath = "/mnt/usbhost1";
            }
            else
            {
                folderPath = "/storage/udisk";
            }
        }

        this.rootPath = folderPath;
    }

    /**
     * Makes the radio the current source. It silences audio, the external source, video and web
     * content, then brings up the back end that sourceMode selects. Without a radio back end it
     * loads the saved radiolink page in the web view.
     */
    public void switchToRadio()
    {
        playButton.setImageResource(R.drawable.radio);
        playButton.setColorFilter(-1);
        blinkOn = false;
        statusText.setText("");
        // When initMedia reported 0 only web-radio mode does anything, loading a fixed page. The
        // other modes return with just the icon changed.
        if (mediaType == 0)
        {
            if (sourceMode == 0)
            {
                hostActivity.webView.loadUrl("https://www.internet-radio.com");
                hostActivity.showWebView();
            }
            return;
        }

        // Every other source is paused or stopped before the radio starts, so two outputs never
        // play at once.
        if ((audioPlayer != null) && (this.audioPlayer.isPlaying()))
        {
            audioPlayer.pause();
        }

        sendStopCommand();

        if (videoView.isPlaying())
        {
            videoView.pause();
        }
        hostActivity.streamView.stopPlayback();
        hostActivity.webView.loadUrl("");
        // -1 marks that no TV channel is loaded, because the web view was just blanked.
        lastChannel = -1;

        try
        {
            if (sourceMode == 1)
            {
                // The first entry per handler sets the power mode, stops any search still running
                // and tunes to the slot 0 band and frequency stored in mediaState. Later entries
                // skip this and keep the current station.
                if (!radioInitialized)
                {
                    if (powerOn)
                    {
                        RadioManager.getInstance().setMode(0);
                    }
                    else
                    {
                        RadioManager.getInstance().setMode(4099);
                    }
                    if (radioProxy.getSearchState() != 0)
                    {
                        radioProxy.stopSearch();
                    }
                    radioProxy.setFrequency(mediaState.getInt("band0"), mediaState.getInt("freq0"));
                    radioInitialized = true;
                }

                // Power on and unmute run on every entry, not just the first, so the proxy always
                // ends up audible.
                radioProxy.setPower(1);
                radioProxy.setMute(0);
                // Builds a JSON object with one boolean entry and sends it on channel 1 of the
                // proxy link. A JSON error skips only the send; updateRadioInfo still runs.
                JSONObject reportRequest = new JSONObject();
                try
                {
                    reportRequest.put("", true);
                    radioProxy.channel.send(1, reportRequest.toString().getBytes());
                }
                catch (JSONException e1)
                {
                    e1.printStackTrace();
                }
                updateRadioInfo();

                // The mode is applied again after tuning, so the final mode follows powerOn: 0
                // when on, 4099 when off.
                if (powerOn)
                {
                    RadioManager.getInstance().setMode(0);
                }
                else
                {
                    RadioManager.getInstance().setMode(4099);
                }
            }
            else if (sourceMode == 2)
            {
                // The tuner is set to freq0 only on the first entry. Its mode then follows
                // powerOn, just as in proxy mode.
                if (!this.radioInitialized)
                {
                    this.radioTuner.setFrequency(this.mediaState.getInt("freq0"));
                    this.radioInitialized = true;
                }
                updateRadioInfo();
                if (powerOn)
                {
                    radioTuner.setMode(0);
                }
                else
                {
                    radioTuner.setMode(4099);
                }
            }
            else if (sourceMode == 3)
            {
                // The session is rebuilt before tuning because tuneToFreq does nothing while
                // radioSession is null.
                if (powerOn)
                {
                    initRadioSession(0);
                }
                else
                {
                    initRadioSession(4099);
                }
                if (!radioInitialized)
                {
                    tuneToFreq(mediaState.getInt("freq0"));
                    radioInitialized = true;
                }
                updateRadioInfo();
            }
            else
            {
                // A missing radiolink key throws JSONException here, and the catch below skips
                // loading the page.
                mediaState.getString("radiolink");
                hostActivity.webView.loadUrl(mediaState.getString("radiolink"));
                hostActivity.showWebView();
            }
        }
        catch (Exception e)
        {
            e.toString();
        }
    }

    /**
     * Toggles the external source and, when paramBoolean is false, moves the blinking of the main
     * indicator one step. It does nothing while the source is inactive.
     */
    public void togglePlayPause(boolean paramBoolean)
    {
        if (!sourceActive)
        {
            return;
        }
        try
        {
            // Only every second call reaches the controller, because playState alternates between
            // 0 and 3. The playing flag and title are read right after the command, so they
            // reflect the controller's state at that moment.
            if (playState == 0)
            {
                mediaController.sendCommand(new byte[] {});
                mediaPlaying = mediaController.playing;
                if (mediaPlaying)
                    auxPlayButton.setImageResource(android.R.drawable.ic_media_pause);
                else
                    auxPlayButton.setImageResource(android.R.drawable.ic_media_play);
                playState = 3;
                String strStatus = mediaController.title;
                statusText.setText(strStatus);
                auxTitleText.setText(strStatus);
            }
            else
            {
                playState = 0;
            }

            // With paramBoolean false: while playing, any blink is stopped and the button left
            // white. While stopped, each call flips the tint, so repeated calls make the button
            // blink.
            if (!paramBoolean)
            {
                if (mediaPlaying)
                {
                    if (this.blinkOn)
                    {
                        this.playButton.setColorFilter(-1);
                        this.blinkOn = false;
                    }
                }
                else if (this.blinkOn)
                {
                    this.blinkOn = false;
                    this.playButton.setColorFilter(-1);
                }
                else
                {
                    this.blinkOn = true;
                    this.playButton.setColorFilter(-16777216);
                }
            }
        }
        catch (Exception localException)
        {
            localException.toString();
        }
    }

    /**
     * Handles a long press for the external source. Key codes match those of handleSeekKey: 15
     * toggles, 100 and 99 seek forward and back, 20 and 19 move next and previous. Each one sends
     * a command through mediaController only while the source is active.
     */
    public void handleLongPressKey(int paramInt)
    {
        try
        {
            // Key 15 acts only in proxy mode and sets playState to 3, so the next togglePlayPause
            // only resets it without sending.
            if (paramInt == 15)
            {
                if (sourceMode == 1 && sourceActive)
                {
                    mediaController.sendCommand(new byte[] {});
                    playState = 3;
                }
            }
            else if (paramInt == 100)
            {
                if (sourceActive)
                {
                    mediaController.sendCommand(new byte[] {});
                }
            }
            else if (paramInt == 20)
            {
                if (sourceActive)
                {
                    // For keys 20 and 19 the stored title is cleared before the command is sent.
                    mediaController.title = "";
                    mediaController.sendCommand(new byte[] {});
                }
            }
            else if (paramInt == 99)
            {
                if (sourceActive)
                {
                    mediaController.sendCommand(new byte[] {});
                }
            }
            else if (paramInt == 19)
            {
                if (sourceActive)
                {
                    mediaController.title = "";
                    mediaController.sendCommand(new byte[] {});
                }
            }
        }
        catch (Exception e)
        {
            e.toString();
        }
    }

    /**
     * Handles a short press of a radio key. 15 toggles power, 100 and 99 search right and left,
     * and 19 and 20 step through the five presets with wrap-around.
     */
    public void handlePressKey(int paramInt)
    {
        try
        {
            if (paramInt == 15)
            {
                if (sourceMode == 1)
                {
                    // In proxy mode RadioManager mode 0 counts as on. Pressing stops any search,
                    // enters 4099 and clears powerOn; pressing from any other mode enters 0 and
                    // sets powerOn.
                    if (RadioManager.getInstance().getMode() == 0)
                    {
                        radioProxy.stopSearch();
                        RadioManager.getInstance().setMode(4099);
                        powerOn = false;
                    }
                    else
                    {
                        RadioManager.getInstance().setMode(0);
                        powerOn = true;
                    }
                }
                else if (sourceMode == 3)
                {
                    try
                    {
                        if (radioSession != null)
                        {
                            // A session powerState of 1 means on, and the session is rebuilt in
                            // mode 4099. Otherwise it is rebuilt in mode 0 and retuned to
                            // currentFreq, because the new session starts without the station.
                            if (radioSession.powerState == 1)
                            {
                                initRadioSession(4099);
                            }
                            else
                            {
                                initRadioSession(0);
                                tuneToFreq(currentFreq);
                            }
                        }
                    }
                    catch (Exception e2)
                    {
                        e2.toString();
                    }
                }
            }
            else if (paramInt == 100)
            {
                startSearchRight();
            }
            else if (paramInt == 99)
            {
                startSearchLeft();
            }
            else if (paramInt == 19)
            {
                // Previous preset with wrap: 3 becomes 2, and 1 becomes 5. recallPreset then reads
                // freq2 or freq5 from mediaState.
                if (this.presetIndex == 1) presetIndex = 5;
                else
                    presetIndex--;
                recallPreset(presetIndex);
            }
            else if (paramInt == 20)
            {
                // Next preset with wrap: 4 becomes 5, and 5 becomes 1.
                if (presetIndex == 5) presetIndex = 1;
                else
                    presetIndex++;
                recallPreset(presetIndex);
            }
        }
        catch (Exception e)
        {
            e.toString();
        }
    }

    /**
     * Starts an upward search on the current back end and sets powerOn. In proxy mode a second
     * press while a search is running stops that search and does not start a new one.
     */
    public void startSearchRight()
    {
        try
        {
            if (sourceMode == 1)
            {
                // A non-zero search state means a search is running. Pressing again stops it, so
                // this key works as a toggle.
                if (radioProxy.getSearchState() != 0)
                {
                    radioProxy.stopSearch();
                }
                else
                {
                    Log.i("RadioProxy", "setSearchRight");
                    JSONObject searchRequest = new JSONObject();
                    try
                    {
                        searchRequest.put("RADIO_SREACH_R", 0);
                        // The search request goes as JSON on channel 4 of the proxy link.
                        // RadioManager is then put in mode 0 on both branches.
                        radioProxy.channel.send(4, searchRequest.toString().getBytes());
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                RadioManager.getInstance().setMode(0);
            }
            else if (sourceMode == 2)
            {
                // The tuner stops any running search and clears the station name before searching
                // with direction byte 2. The left search uses byte 3.
                radioTuner.stopSearch();
                radioTuner.stationName = "";
                radioTuner.search((byte) 2);
                radioTuner.setMode(0);
            }
            else if (sourceMode == 3)
            {
                // The session is rebuilt in mode 0 and retuned to currentFreq before the search is
                // sent, so the search starts from the frequency shown.
                initRadioSession(0);
                tuneCurrentFreq();
                sendRadioSearchRight();
            }
            // Reached after any branch that did not throw, so even web-radio mode marks the radio
            // as on.
            powerOn = true;
        }
        catch (Exception e1)
        {
            e1.toString();
        }
    }

    /**
     * Mirror of startSearchRight in the other direction. The one difference in order is that proxy
     * mode enters mode 0 before checking for a running search, not after.
     */
    public void startSearchLeft()
    {
        try
        {
            if (sourceMode == 1)
            {
                RadioManager.getInstance().setMode(0);
                if (radioProxy.getSearchState() != 0)
                {
                    radioProxy.stopSearch();
                }
                else
                {
                    Log.i("RadioProxy", "setSearchLeft");
                    JSONObject searchRequest = new JSONObject();
                    try
                    {
                        searchRequest.put("RADIO_SREACH_L", 0);
                        radioProxy.channel.send(4, searchRequest.toString().getBytes());
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else if (sourceMode == 2)
            {
                radioTuner.stopSearch();
                radioTuner.stationName = "";
                radioTuner.search((byte) 3);
                radioTuner.setMode(0);
            }
            else if (sourceMode == 3)
            {
                initRadioSession(0);
                tuneCurrentFreq();
                sendRadioSearchLeft();
            }
            powerOn = true;
        }
        catch (Exception e1)
        {
            e1.toString();
        }
    }

    /**
     * Saves the current frequency into preset slot paramInt of mediaState. The band is always
     * stored as 0, whatever the frequency. For example, savePreset(3) with the tuner at 9150
     * writes band3 = 0 and freq3 = 9150.
     */
    public void savePreset(int paramInt)
    {
        try
        {
            if (sourceMode == 1)
            {
                mediaState.put("band" + paramInt, 0);
                // Proxy mode asks the proxy for its live status frequency instead of using
                // currentFreq.
                mediaState.put("freq" + paramInt, radioProxy.getStatus().frequency);
            }
            else if (sourceMode == 2)
            {
                mediaState.put("band" + paramInt, 0);
                mediaState.put("freq" + paramInt, radioTuner.frequency);
            }
            // The toast is shown in every mode that did not throw, including session and web modes
            // where nothing was stored.
            showToast(this.activity.getResources().getString(R.string.saved));
        }
        catch (JSONException e1)
        {
            e1.toString();
        }
        catch (Exception e)
        {
            e.toString();
        }
    }

    /**
     * Handles a key for local audio. 15 toggles play and pause, 100 and 99 seek 10 seconds forward
     * or back, 20 and 19 change track, and repeat mode 3 turns both track keys into a random pick.
     */
    public void handleSeekKey(int paramInt)
    {
        try
        {
            if (paramInt == 15)
            {
                // A paused track is resumed and the method returns. Otherwise a playing track is
                // paused; a stopped player is left alone.
                if (audioPaused)
                {
                    playAudio();
                    return;
                }

                if ((audioPlayer != null) && (this.audioPlayer.isPlaying()))
                {
                    pauseAudio();
                }
            }
            else if (paramInt == 100)
            {
                if (audioPath == "")
                {
                    return;
                }
                if (audioPlayer == null)
                {
                    return;
                }
                if (audioPaused)
                {
                    return;
                }
                try
                {
                    // Seeks forward only if 10 seconds still fit before the end. At 170000 ms of a
                    // 175000 ms track, 180000 is not below 175000, so nothing happens.
                    if ((this.audioPlayer.isPlaying()) && ((this.audioPlayer.getCurrentPosition() + 10000) < this.audioPlayer.getDuration()))
                    {
                        this.audioPlayer.seekTo(this.audioPlayer.getCurrentPosition() + 10000);
                    }
                }
                catch (Exception e)
                {
                    e.toString();
                }
            }
            else if (paramInt == 99)
            {
                if (audioPath == "")
                {
                    return;
                }
                if (audioPlayer == null)
                {
                    return;
                }
                if (audioPaused)
                {
                    return;
                }
                try
                {
                    // Seeks back only after the first 10 seconds, so the new position is never
                    // negative. At 8000 ms the key does nothing.
                    if ((this.audioPlayer.isPlaying()) && (this.audioPlayer.getCurrentPosition() > 10000))
                    {
                        this.audioPlayer.seekTo(this.audioPlayer.getCurrentPosition() - 10000);
                    }
                }
                catch (Exception e)
                {
                    e.toString();
                }
            }
            else if (paramInt == 20)
            {
                // Repeat mode 3 means random, so key 20 and key 19 both pick a random file.
                if (repeatMode != 3)
                {
                    playNextAudio();
                }
                else
                {
                    playRandomAudio();
                }
            }
            else if (paramInt == 19)
            {
                if (repeatMode != 3)
                {
                    playPreviousAudio();
                }
                else
                {
                    playRandomAudio();
                }
            }
        }
        catch (Exception e1)
        {
            e1.toString();
        }
    }

    /**
     * Video counterpart of handleSeekKey with the same key codes and 10-second steps, using
     * videoRepeatMode. Unlike the audio keys it has no path or pause guard before seeking.
     */
    public void handleVideoKey(int paramInt)
    {
        try
        {
            if (paramInt == 15)
            {
                // Resuming goes through playVideo, which skips setVideoPath while paused, so
                // playback continues from the paused position.
                if (videoPaused)
                {
                    playVideo();
                    return;
                }

                if (videoView.isPlaying())
                {
                    pauseVideo();
                }
            }
            else if (paramInt == 100)
            {
                try
                {
                    if (this.videoView.isPlaying() && ((this.videoView.getCurrentPosition() + 10000) < this.videoView.getDuration()))
                    {
                        this.videoView.seekTo(this.videoView.getCurrentPosition() + 10000);
                    }
                }
                catch (Exception e1)
                {
                    e1.toString();
                }
            }
            else if (paramInt == 99)
            {
                try
                {
                    if (this.videoView.isPlaying() && (this.videoView.getCurrentPosition() > 10000))
                    {
                        this.videoView.seekTo(this.videoView.getCurrentPosition() - 10000);
                    }
                }
                catch (Exception e)
                {
                    e.toString();
                }
            }
            else if (paramInt == 20)
            {
                if (videoRepeatMode != 3)
                {
                    playNextVideo();
                }
                else
                {
                    playRandomVideo();
                }
            }
            else if (paramInt == 19)
            {
                if (videoRepeatMode != 3)
                {
                    playPreviousVideo();
                }
                else
                {
                    playRandomVideo();
                }
            }
        }
        catch (Exception e1)
        {
            e1.toString();
        }
    }

    /**
     * Adds the file to fileList when there is room (fewer than 300 entries) and its last three
     * characters exactly match one of the accepted video extension literals. Names of four
     * characters or fewer are rejected, so an extension needs at least two characters in front of
     * it.
     */
    public boolean addVideoFile(File file)
    {
        MHandler handler = this.hostActivity.mediaHandler;
        if (this.fileCount < 300)
        {
            String str1 = file.getName();
            if (str1.length() > 4)
            {
                String str2 = "" + str1.charAt(str1.length() - 3);
                str2 = str2 + str1.charAt(str1.length() - 2);
                str2 = str2 + str1.charAt(str1.length() - 1);
                if ((str2.equals("")) || (str2.equals("")))
                {
                    this.fileList[this.fileCount] = file;
                    // When the scanned file is the saved videoPath, currentIndex is moved to its
                    // new slot, so next and previous continue from it.
                    if (this.videoPath.equals(file.getPath()))
                    {
                        this.currentIndex = this.fileCount;
                    }
                    this.fileCount += 1;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores the collaborators, decides between legacy and current storage paths, and looks up
     * every view this class uses. It must run before setupControls and restoreState, which use
     * these fields without null checks.
     */
    public void bindViews(Activity activity, HostActivity hostActivity, PlaylistListener mediaListener, VideoPanel videoPanel, MediaController mediaController)
    {
        this.activity = activity;
        this.hostActivity = hostActivity;
        this.mediaController = mediaController;
        this.mediaListener = mediaListener;
        this.videoPanel = videoPanel;

        trackListFrame = (FrameLayout) activity.findViewById(R.id.frame_tlist);
        storageStatusLayout = (LinearLayout) this.activity.findViewById(R.id.linearLayout_storage_status);
        // From Lollipop on, the internal-storage paths are fixed, so no sdcard probe is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            legacyStorage = false;
        }
        else
        {
            legacyStorage = true;
            // Takes the first existing path among /storage/sdcard0, /mnt/sdcard and /sdcard. If
            // none exists, a toast is shown and /storage/sdcard0 is used anyway.
            if ((new File("/storage/sdcard0/")).exists())
                sdCardPath = "/storage/sdcard0/";
            else if ((new File("/mnt/sdcard/")).exists())
                sdCardPath = "/mnt/sdcard/";
            else if ((new File("/sdcard/")).exists())
                sdCardPath = "/sdcard/";
            if (sdCardPath == "")
            {
                this.showToast("Your Device is not supported by this MediaPlayer!");
                sdCardPath = "/storage/sdcard0/";
            }
        }
        // All lookups share one try block, so a failed cast stops at that view and leaves every
        // later field null.
        try
        {
            this.statusText = (TextView) this.activity.findViewById(R.id.tv_menu1_mediatext);
            this.playButton = (ImageButton) this.activity.findViewById(R.id.btn_menu1_pl);
            this.videoView = (VideoView) this.activity.findViewById(R.id.vv_menu3_vid_frame_full);
            this.freqText = (TextView) this.activity.findViewById(R.id.tv_menu3_radio_freq);
            this.nameText = (TextView) this.activity.findViewById(R.id.tv_menu3_radio_name);
            this.infoText = (TextView) this.activity.findViewById(R.id.tv_menu3_radio_string);
            this.waveText = (TextView) this.activity.findViewById(R.id.tv_menu3_radio_wave);

            this.radioOffButton = (Button) this.activity.findViewById(R.id.btn_menu3_radio_off);
            this.radioWaveButton = (Button) this.activity.findViewById(R.id.btn_menu3_radio_wave);
            this.radioScanButton = (Button) this.activity.findViewById(R.id.btn_menu3_radio_scan);

            this.preset1Button = (Button) this.activity.findViewById(R.id.btn_menu3_radio_1);
            this.preset2Button = (Button) this.activity.findViewById(R.id.btn_menu3_radio_2);
            this.preset3Button = (Button) this.activity.findViewById(R.id.btn_menu3_radio_3);
            this.preset4Button = (Button) this.activity.findViewById(R.id.btn_menu3_radio_4);
            this.preset5Button = (Button) this.activity.findViewById(R.id.btn_menu3_radio_5);

            this.radioFastPrevButton = (ImageButton) this.activity.findViewById(R.id.btn_menu3_radio_nn);
            this.radioFastNextButton = (ImageButton) this.activity.findViewById(R.id.btn_menu3_radio_pp);
            this.radioPrevButton = (ImageButton) this.activity.findViewById(R.id.btn_menu3_radio_n);
            this.radioNextButton = (ImageButton) this.activity.findViewById(R.id.btn_menu3_radio_p);

            this.bluetoothButton = (ImageButton) this.activity.findViewById(R.id.btn_menu3_aux_bt);
            this.auxOffButton = (ImageButton) this.activity.findViewById(R.id.btn_menu3_aux_off);
            this.cableButton = (ImageButton) this.activity.findViewById(R.id.btn_menu3_aux_cable);

            this.auxPrevButton = (ImageButton) this.activity.findViewById(R.id.btn_menu3_aux_n);
            this.auxFastPrevButton = (ImageButton) this.activity.findViewById(R.id.btn_menu3_aux_nn);
            this.auxNextButton = (ImageButton) this.activity.findViewById(R.id.btn_menu3_aux_p);
            this.auxFastNextButton = (ImageButton) this.activity.findViewById(R.id.btn_menu3_aux_pp);
            this.auxPlayButton = (ImageButton) this.activity.findViewById(R.id.btn_menu3_aux_play);
            this.auxTitleText = (TextView) this.activity.findViewById(R.id.tv_menu3_aux_title);

            this.homeButton = (ImageButton) this.activity.findViewById(R.id.btn_menu3_storage_home);
            this.backButton = (ImageButton) this.activity.findViewById(R.id.btn_menu3_storage_back);
            this.folderLabel = (TextView) this.activity.findViewById(R.id.tv_folder);
            this.storagePlayButton = (ImageButton) this.activity.findViewById(R.id.btn_menu3_storage_play);
            this.storagePrevButton = (ImageButton) this.activity.findViewById(R.id.btn_menu3_storage_pre);
            this.storageNextButton = (ImageButton) this.activity.findViewById(R.id.btn_menu3_storage_nxt);
            this.storageDirButton = (ImageButton) this.activity.findViewById(R.id.btn_menu3_storage_dir);
            this.storageModeButton = (ImageButton) this.activity.findViewById(R.id.btn_menu3_storage_mode);
            this.progressBar = (SeekBar) this.activity.findViewById(R.id.sb_menu3_storage_progress);
            this.timerText = (TextView) this.activity.findViewById(R.id.tv_menu3_storage_timer);
            this.artImage = (ImageView) this.activity.findViewById(R.id.iv_menu3_storage_art);
            trackInfoLayout = (LinearLayout) this.activity.findViewById(R.id.menu3_storage_trackinfo);
            this.albumText = (TextView) this.activity.findViewById(R.id.trackinf_album);
            this.trackNameText = (TextView) this.activity.findViewById(R.id.trackinf_name);
            this.artistText = (TextView) this.activity.findViewById(R.id.trackinf_artist);
            this.composerText = (TextView) this.activity.findViewById(R.id.trackinf_composser);
            this.yearText = (TextView) this.activity.findViewById(R.id.trackinf_year);
            this.fileText = (TextView) this.activity.findViewById(R.id.trackinf_file);
            this.durationText = (TextView) this.activity.findViewById(R.id.trackinf_duration);
            this.trackOptionMenu = (LinearLayout) this.activity.findViewById(R.id.track_option_menu);

            this.deleteButton = (Button) this.activity.findViewById(R.id.track_option_menu_delete);
            this.insertButton = (Button) this.activity.findViewById(R.id.track_option_menu_insert);
            this.cancelButton = (Button) this.activity.findViewById(R.id.track_option_menu_cancel);
            this.shareButton = (Button) this.activity.findViewById(R.id.track_option_menu_share);
        }
        catch (Exception e)
        {
            e.toString();
        }
    }

    /**
     * Loads the TV channel count and index from preferences. When the count key is missing (read
     * as -1), it first writes a default channel list as tvchname0/tvchlink0 and onward, saves the
     * count and resets the index to 0.
     */
    public void loadTvChannels()
    {
        tvChannelCount = hostActivity.prefs.getInt("totaltvch", -1);
        tvChannelIndex = hostActivity.prefs.getInt("currenttvch", 0);
        if (tvChannelCount == -1)
        {
            tvChannelCount = 0;
            // Two blocks depend on the lang string resource matching a literal and one on
            // sourceMode, so the seeded count ranges from 5 up to 11. With both lang blocks and a
            // non-zero sourceMode it is 4 + 4 + 1 + 1 + 1 = 11; with neither it is 4 + 1 = 5.
            if (this.activity.getResources().getString(R.string.lang).equals(""))
            {
                hostActivity.prefsEditor.putString("tvchname" + tvChannelCount, "\u0634\u0628\u06a9\u0647 \u0648\u0631\u0632\u0634");
                hostActivity.prefsEditor.putString("tvchlink" + tvChannelCount, "http://www.parsatv.com/embed.php?name=Shabake-Varzesh");
                tvChannelCount++;
                hostActivity.prefsEditor.putString("tvchname" + tvChannelCount, "\u0634\u0628\u06a9\u0647 \u062a\u0645\u0627\u0634\u0627");
                hostActivity.prefsEditor.putString("tvchlink" + tvChannelCount, "http://www.parsatv.com/embed.php?name=Tamasha");
                tvChannelCount++;
                hostActivity.prefsEditor.putString("tvchname" + tvChannelCount, "");
                hostActivity.prefsEditor.putString("tvchlink" + tvChannelCount, "http://www.parsatv.com/embed.php?name=Jame-Jam-3");
                tvChannelCount++;
                hostActivity.prefsEditor.putString("tvchname" + tvChannelCount, "\u0634\u0628\u06a9\u0647 \u062e\u0628\u0631");
                hostActivity.prefsEditor.putString("tvchlink" + tvChannelCount, "http://www.parsatv.com/embed.php?name=Shabake-Khabar-2");
                tvChannelCount++;
            }
            hostActivity.prefsEditor.putString("tvchname" + tvChannelCount, "");
            hostActivity.prefsEditor.putString("tvchlink" + tvChannelCount, "http://www.parsatv.com/embed.php?name=The-Shopping-Channel&auto=true");
            tvChannelCount++;
            hostActivity.prefsEditor.putString("tvchname" + tvChannelCount, "");
            hostActivity.prefsEditor.putString("tvchlink" + tvChannelCount, "http://www.parsatv.com/embed.php?name=TED");
            tvChannelCount++;
            hostActivity.prefsEditor.putString("tvchname" + tvChannelCount, "United Nations");
            hostActivity.prefsEditor.putString("tvchlink" + tvChannelCount, "http://www.parsatv.com/embed.php?name=United-Nations-TV&auto=true");
            tvChannelCount++;
            hostActivity.prefsEditor.putString("tvchname" + tvChannelCount, "");
            hostActivity.prefsEditor.putString("tvchlink" + tvChannelCount, "http://www.parsatv.com/embed.php?name=3ABN-TV&auto=true");
            tvChannelCount++;
            if (this.activity.getResources().getString(R.string.lang).equals(""))
            {
                hostActivity.prefsEditor.putString("tvchname" + tvChannelCount, "3ABN Russia");
                hostActivity.prefsEditor.putString("tvchlink" + tvChannelCount, "http://www.parsatv.com/embed.php?name=3ABN-Russia&auto=true");
                tvChannelCount++;
            }
            hostActivity.prefsEditor.putString("tvchname" + tvChannelCount, "\u0650Disney TV");
            hostActivity.prefsEditor.putString("tvchlink" + tvChannelCount, "http://www.parsatv.com/embed.php?name=Disney-Channel");
            tvChannelCount++;
            // The internet-radio page is added as a channel only when a radio back end exists. In
            // web-radio mode it is loaded by switchToRadio instead.
            if (sourceMode != 0)
            {
                hostActivity.prefsEditor.putString("tvchname" + tvChannelCount, "Internet Radio");
                hostActivity.prefsEditor.putString("tvchlink" + tvChannelCount, "https://www.internet-radio.com");
                tvChannelCount++;
            }
            hostActivity.prefsEditor.putInt("totaltvch", tvChannelCount);
            hostActivity.prefsEditor.putInt("currenttvch", 0);
            // apply writes in the background, but the count and index are already set in the
            // fields, so this call uses the new list right away.
            hostActivity.prefsEditor.apply();
        }
    }

    /**
     * Lists one folder for audio. Subfolders and accepted files become rows in pathList, and
     * accepted files from the folder and its direct subfolders become fileList entries. The label,
     * the back and home buttons and audioDirPath are set to match.
     */
    public void browseFolder(File folderLocation)
    {
        // Resetting the count first means addAudioFile rebuilds fileList from index 0 and
        // recomputes currentIndex.
        this.fileCount = 0;
        if (audioSource == 1)
        {
            File rootFolder = new File(rootPath);
            // Inside a USB source the root folder gets a fixed label, any other folder its own
            // name.
            if (folderLocation.getName().equals(rootFolder.getName()))
            {
                folderLabel.setText("USB Flash Memory");
            }
            else
                folderLabel.setText(folderLocation.getName());
        }
        else
        {
            if (folderLocation.getName().equals(""))
            {
                folderLabel.setText("Internal Storage");
            }
            else
                folderLabel.setText(folderLocation.getName());
        }
        for (int i = 0; i < 200; i++)
        {
            this.pathList[i] = "";
        }
        File[] fileArray = folderLocation.listFiles();

        // At a root folder (rootPath, the internal music folder or sdCardPath) the back and home
        // buttons are hidden so navigation cannot go above it.
        if ((folderLocation.getPath().equals(rootPath + "/") || folderLocation.getPath().equals(rootPath)
                || folderLocation.getPath().equals("/storage/emulated/0/qsdmusic/")
                || folderLocation.getPath().equals("/storage/emulated/0/qsdmusic")
                || folderLocation.getPath().equals(sdCardPath + "") || folderLocation.getPath().equals(sdCardPath + "")))
        {
            this.backButton.setVisibility(View.GONE);
            this.homeButton.setVisibility(View.GONE);
        }
        else
        {
            // Each browse binds a new back listener to the parent of this folder, so back always
            // climbs one level from the folder shown last.
            final File folder = new File(folderLocation.getParent());
            backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    browseFolder(folder);
                    if (mediaListener != null) mediaListener.refreshSelection();
                }
            });
            this.backButton.setVisibility(View.VISIBLE);
            this.homeButton.setVisibility(View.VISIBLE);
        }

        if (fileArray != null)
        {
            // i counts display rows and stops at 200. Folders always take a row, files only when
            // addAudioFile accepts them, and fileList is capped at 300 on its own.
            int i = 0;
            for (int d = 0; d < fileArray.length; d++)
            {
                try
                {
                    if (i == 200) break;
                    if (fileArray[d].isDirectory())
                    {
                        this.pathList[i] = fileArray[d].getPath();

                        // Files one level down go into fileList only, so next and previous can
                        // reach them although they are not listed as rows.
                        File[] subDirArray = fileArray[d].listFiles();
                        for (int j = 0; j < subDirArray.length; j++)
                        {
                            addAudioFile(subDirArray[j]);
                        }
                    }
                    else if (addAudioFile(fileArray[d]))
                    {
                        this.pathList[i] = fileArray[d].getPath();
                    }
                    else continue;
                    i++;
                }
                catch (Exception e)
                {
                    e.toString();
                }
            }
        }
        else
        {
            // An unreadable folder (listFiles returned null) clears the current track and shows
            // the play icon.
            this.audioPath = "";
            this.statusText.setText("");
            storagePlayButton.setImageResource(android.R.drawable.ic_media_play);
            audioPaused = false;
        }
        if (mediaListener != null) mediaListener.refreshList();
        // Recorded only after the scan, so restoreAudio can reopen this folder next time.
        this.audioDirPath = folderLocation.getPath();
    }

    /**
     * Restores the saved state and enters the saved source. The return value tells the caller
     * which screen it chose: 4096 radio, 8192 external source, 12288 audio, 16384 video, 20480
     * aux, 0 for anything else or on failure. paramString "OFF" pauses the audio or video just
     * restored.
     */
    public int restoreState(String paramString)
    {
        int retValue = 0;
        try
        {
            // The default JSON starts on source 0 with preset frequencies 8800, 8800, 9000, 9200,
            // 9400 and 9600 in slots 0 to 5. Every value in it is a string, which the JSON getters
            // convert when read.
            this.sourceJson = this.hostActivity.prefs.getString("sMediaJson", "{\"sourceid\":\"0\",\"iSMode\":\"0\",\"playPath\":\"\",\"bPaused\":\"false\",\"isPlaying\":\"false\",\"seekTo\":\"0\",\"band0\":\"0\",\"freq0\":\"8800\",\"band1\":\"0\",\"freq1\":\"8800\",\"band2\":\"0\",\"freq2\":\"9000\",\"band3\":\"0\",\"freq3\":\"9200\",\"band4\":\"0\",\"freq4\":\"9400\",\"band5\":\"0\",\"freq5\":\"9600\",\"bBTMode\":\"false\"}");
            // A stored value shorter than 10 characters cannot hold the object, so it is replaced
            // by the default.
            if (sourceJson.length() < 10)
            {
                this.sourceJson = "{\"sourceid\":\"0\",\"iSMode\":\"0\",\"playPath\":\"\",\"bPaused\":\"false\",\"isPlaying\":\"false\",\"seekTo\":\"0\",\"band0\":\"0\",\"freq0\":\"8800\",\"band1\":\"0\",\"freq1\":\"8800\",\"band2\":\"0\",\"freq2\":\"9000\",\"band3\":\"0\",\"freq3\":\"9200\",\"band4\":\"0\",\"freq4\":\"9400\",\"band5\":\"0\",\"freq5\":\"9600\",\"bBTMode\":\"false\"}";
            }
        }
        catch (Exception localException)
        {
            String message = "sMediaJson:" + localException;
            this.sourceJson = "{\"sourceid\":\"0\",\"iSMode\":\"0\",\"playPath\":\"\",\"bPaused\":\"false\",\"isPlaying\":\"false\",\"seekTo\":\"0\",\"band0\":\"0\",\"freq0\":\"8800\",\"band1\":\"0\",\"freq1\":\"8800\",\"band2\":\"0\",\"freq2\":\"9000\",\"band3\":\"0\",\"freq3\":\"9200\",\"band4\":\"0\",\"freq4\":\"9400\",\"band5\":\"0\",\"freq5\":\"9600\",\"bBTMode\":\"false\"}";
        }
        try
        {
            // If parsing fails the method returns 0 and mediaState keeps its old value, which is
            // null on the first call.
            this.mediaState = new JSONObject(this.sourceJson);
        }
        catch (JSONException localJSONException2)
        {
            localJSONException2.toString();
            return retValue;
        }
        catch (Exception localException)
        {
            localException.toString();
            return retValue;
        }

        try
        {
            // Both directory keys are read only when playPathdir exists. A missing vplayPathdir
            // then throws after audioDirPath was already set, and the empty catch keeps that
            // partial result.
            if (!this.mediaState.isNull("playPathdir"))
            {
                this.audioDirPath = this.mediaState.getString("playPathdir");
                this.videoDirPath = this.mediaState.getString("vplayPathdir");
            }
        }
        catch (Exception localJSONException3)
        {
        }
        try
        {
            // If any of the four video keys is missing, all video state is reset and written back
            // with defaults, so later reads of those keys succeed.
            if ((this.mediaState.isNull("vplayPath")) || (this.mediaState.isNull("vbPaused")) || (this.mediaState.isNull("")) || (this.mediaState.isNull("")))
            {
                this.videoPath = "";
                this.videoPaused = false;
                this.videoRepeatMode = 0;
                this.videoPosition = 0;
                this.videoSource = 0;
                this.mediaState.put("vplayPath", "");
                this.mediaState.put("vbPaused", false);
                this.mediaState.put("", 0);
                this.mediaState.put("", 0);
                this.mediaState.put("iVSource", 0);
            }
            else
            {
                this.videoPath = this.mediaState.getString("vplayPath");
                this.videoPaused = this.mediaState.getBoolean("vbPaused");
                this.videoRepeatMode = this.mediaState.getInt("");
                this.videoPosition = this.mediaState.getInt("");
                // Saves without iVSource get a source from the path. For example, with rootPath
                // /storage/usb1, a path containing /usb1/ becomes source 1 and anything else stays
                // 2. A path that no longer exists is cleared.
                if (this.mediaState.has("iVSource"))
                {
                    this.videoSource = this.mediaState.getInt("iVSource");
                }
                else
                {
                    this.videoSource = 2;
                    if (this.videoPath != "")
                    {
                        File pathfile = new File(this.videoPath);
                        if (pathfile.exists())
                        {
                            pathfile = new File(this.rootPath);
                            if (this.videoPath.contains("/" + pathfile.getName() + "/"))
                            {
                                this.videoSource = 1;
                            }
                        }
                        else
                        {
                            this.videoPath = "";
                        }
                    }
                }
            }
            // radiolink is replaced with the fixed page unless it already contains the
            // internet-radio substring, so only that site is ever loaded from it.
            if ((this.mediaState.isNull("radiolink")) || (!this.mediaState.getString("radiolink").contains("internet-radio")))
            {
                this.mediaState.put("radiolink", "https://www.internet-radio.com");
            }
        }
        catch (Exception e)
        {
            // Any error while reading video keys resets the video fields and writes the defaults
            // back. If even that write fails, the method returns 0 before audio is restored.
            try
            {
                this.videoPath = "";
                this.videoPaused = false;
                this.videoRepeatMode = 0;
                this.videoPosition = 0;
                this.mediaState.put("vplayPath", "");
                this.mediaState.put("vbPaused", false);
                this.mediaState.put("", 0);
                this.mediaState.put("", 0);
                this.mediaState.put("radiolink", "https://www.internet-radio.com");
            }
            catch (JSONException localJSONException4)
            {
                localJSONException4.toString();
                return retValue;
            }
            catch (Exception localException1)
            {
                localException1.toString();
                return retValue;
            }
        }
        try
        {
            // The saved repeat mode picks the mode button icon. Any value other than 1, 2 or 3
            // shows the shuffle icon but keeps the number.
            this.repeatMode = this.mediaState.getInt("iSMode");
            if (this.repeatMode == 1)
            {
                this.storageModeButton.setImageResource(R.drawable.media_loop);
            }
            else if (this.repeatMode == 2)
            {
                this.storageModeButton.setImageResource(R.drawable.media_no_repeat);
            }
            else if (this.repeatMode == 3)
            {
                this.storageModeButton.setImageResource(R.drawable.media_rnd);
            }
            else
            {
                this.storageModeButton.setImageResource(R.drawable.media_shuffle);
            }
            this.audioPath = this.mediaState.getString("playPath");
            // With iSSource the saved source is trusted and the path is cleared only if the file
            // is gone. Without it, the source is inferred from rootPath as for video.
            if (this.mediaState.has("iSSource"))
            {
                this.audioSource = this.mediaState.getInt("iSSource");
                if (audioPath != "")
                {
                    File pathfile = new File(this.audioPath);
                    if (!pathfile.exists())
                    {
                        this.audioPath = "";
                    }
                }
            }
            else
            {
                this.audioSource = 2;
                if (this.audioPath != "")
                {
                    File pathfile = new File(this.audioPath);
                    if (pathfile.exists())
                    {
                        pathfile = new File(this.rootPath);
                        if (this.audioPath.contains("/" + pathfile.getName() + "/"))
                        {
                            this.audioSource = 1;
                            this.storageDirButton.setImageResource(R.drawable.usbflash);
                        }
                    }
                    else
                    {
                        this.audioPath = "";
                    }
                }
            }
            if (this.audioSource == 0)
            {
                this.storageDirButton.setImageResource(R.drawable.harddisk);
            }
            else if (this.audioSource == 1)
            {
                this.storageDirButton.setImageResource(R.drawable.usbflash);
            }
            else
            {
                this.storageDirButton.setImageResource(android.R.drawable.ic_menu_search);
            }
            this.audioPaused = this.mediaState.getBoolean("bPaused");
            this.audioPosition = this.mediaState.getInt("seekTo");

            // A new RadioProxy is created on every call, replacing any earlier one.
            this.radioProxy = new RadioProxy();
            loadTvChannels();
            // sid 0 and 100000 go to the radio with power on or off. 3, 11 and 100011 choose
            // external-source states for stopAll. 4099, 104099 and 204099 start audio, video or
            // aux. Any other value is passed as a mode to the radio back end.
            int sid = this.mediaState.getInt("sourceid");
            if (sid == 0)
            {
                this.powerOn = true;
                retValue = 4096;
            }
            else if (sid == 100000)
            {
                this.powerOn = false;
                retValue = 4096;
            }
            else if (sid == 3)
            {
                this.sourceActive = true;
                this.sourceConnected = true;
                retValue = 8192;
            }
            else if (sid == 11)
            {
                this.sourceActive = false;
                this.sourceConnected = true;
                retValue = 8192;
            }
            else if (sid == 100011)
            {
                this.sourceActive = false;
                this.sourceConnected = false;
                retValue = 8192;
            }
            else if (sid == 4099)
            {
                this.powerOn = true;
                // A track saved as neither paused nor playing is dropped, so restoreAudio starts
                // from the first file in the list.
                if (this.audioPath == "")
                {
                    this.audioPaused = false;
                }
                else if ((!this.audioPaused) && (!this.mediaState.getBoolean("isPlaying")))
                {
                    this.audioPath = "";
                    this.audioPaused = false;
                }
                restoreAudio();
                if (paramString.equals("OFF"))
                {
                    pauseIfPlaying();
                }
                // Audio and video return here, before the shared block below, so they never call
                // stopAll or load a TV channel.
                return 12288;
            }
            else if (sid == 104099)
            {
                this.powerOn = true;
                switchToVideo();

                playButton.setColorFilter(-1);
                blinkOn = false;
                if (paramString.equals("OFF"))
                {
                    pauseIfPlaying();
                }
                return 16384;
            }
            else if (sid == 204099)
            {
                this.powerOn = true;
                switchToAuxMode();

                playButton.setImageResource(android.R.drawable.ic_menu_mapmode);
                playButton.setColorFilter(-1);
                blinkOn = false;

                // Aux does not return early. With 20480 the shared block below skips both radio
                // and stopAll and loads the saved TV channel.
                retValue = 20480;
            }
            else
            {
                // Any other sid becomes a mode for the current back end, and 0 is returned without
                // touching any media.
                if (sourceMode == 1)
                {
                    RadioManager.getInstance().setMode(sid);
                }
                else if (sourceMode == 2)
                {
                    radioTuner.setMode(sid);
                }
                else if (sourceMode == 3)
                {
                    initRadioSession(sid);
                }
                return 0;
            }
        }
        catch (Exception e)
        {
            e.toString();
            return 0;
        }
        try
        {
            // Radio sid values end in switchToRadio, which uses powerOn as set above.
            if (retValue == 4096)
            {
                switchToRadio();
                return retValue;
            }
            if (retValue == 8192)
            {
                // stopAll ends by starting or parking the external source. powerOn is set true
                // afterwards whatever state that left.
                stopAll();
                this.powerOn = true;
                return retValue;
            }
            // Reached only for aux. The stored channel index is loaded and recorded in
            // lastChannel.
            if (tvChannelCount > 0)
            {
                this.hostActivity.webView.loadUrl(hostActivity.prefs.getString("tvchlink" + tvChannelIndex, ""));
                this.statusText.setText(hostActivity.prefs.getString("tvchname" + tvChannelIndex, ""));
                lastChannel = tvChannelIndex;
            }
        }
        catch (Exception e)
        {
            e.toString();
            return retValue;
        }

        return retValue;
    }

    /**
     * Builds the audio list from MediaStore entries whose _data path starts with path, and also
     * from entries under rootPath. If that query gives nothing, proxy mode walks path and rootPath
     * one level deep; other modes clear the current track.
     */
    public void scanAudio(String path)
    {
        Cursor cursor;
        String str2 = "";
        this.fileCount = 0;
        for (int i = 0; i < 200; i++)
        {
            this.pathList[i] = "";
        }
        this.folderLabel.setText("List");
        this.backButton.setVisibility(View.GONE);
        this.homeButton.setVisibility(View.GONE);
        // The second prefix, rootPath plus "/%", brings in USB files that sit outside path.
        if (this.rootPath != "")
        {
            cursor = this.hostActivity.activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data LIKE ? OR _data LIKE ?", new String[] { path + "%", this.rootPath + "/%" }, null);
        }
        else
            cursor = this.hostActivity.activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data LIKE ?", new String[] { path + "%" }, null);

        if ((cursor != null) && (cursor.moveToFirst()))
        {
            int i = 0;
            // A row is kept only when addAudioFile accepts the file, so for the first 200 accepted
            // files pathList[k] and fileList[k] name the same file.
            do
            {
                if (i == 200) break;
                str2 = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                File localFile = new File(str2);
                if (addAudioFile(localFile))
                {
                    this.pathList[i] = str2;
                    i++;
                }
            } while (cursor.moveToNext());
        }
        else
        {
            // This branch runs when the cursor is null or empty. Each listing is guarded against
            // null and fcount stops at 200 rows.
            int fcount = 0;
            if (this.sourceMode == 1)
            {
                File currentn = new File(path);
                File[] fileArray = currentn.listFiles();
                if (fileArray != null)
                {
                    for (int d = 0; d < fileArray.length; d++)
                    {
                        try
                        {
                            if (fcount == 200) break;
                            if (fileArray[d].isDirectory())
                            {
                                File[] subDirArray = fileArray[d].listFiles();
                                if (subDirArray != null)
                                {
                                    for (int j = 0; (j < subDirArray.length) && (fcount != 200); j++)
                                    {
                                        if (addAudioFile(subDirArray[j]))
                                        {
                                            this.pathList[fcount] = subDirArray[j].getPath();
                                            fcount++;
                                        }
                                    }
                                }
                            }
                            else if (addAudioFile(fileArray[d]))
                            {
                                this.pathList[fcount] = fileArray[d].getPath();
                                fcount++;
                            }
                        }
                        catch (Exception e)
                        {
                            e.toString();
                        }
                    }
                }

                File[] fileArray2 = (new File(this.rootPath)).listFiles();

                if (fileArray2 != null)
                {
                    for (int d = 0; d < fileArray2.length; d++)
                    {
                        try
                        {
                            if (fcount == 200) break;
                            if (fileArray2[d].isDirectory())
                            {
                                File[] subDirArray = fileArray2[d].listFiles();
                                if (subDirArray != null)
                                {
                                    for (int j = 0; (j < subDirArray.length) && (fcount != 200); j++)
                                    {
                                        if (addAudioFile(subDirArray[j]))
                                        {
                                            this.pathList[fcount] = subDirArray[j].getPath();
                                            fcount++;
                                        }
                                    }
                                }
                            }
                            else if (addAudioFile(fileArray2[d]))
                            {
                                this.pathList[fcount] = fileArray2[d].getPath();
                                fcount++;
                            }
                        }
                        catch (Exception e)
                        {
                            e.toString();
                        }
                    }
                }
                // No file found in either tree clears the track and shows the play icon, just as
                // the non-proxy branch does right away.
                if (fcount == 0)
                {
                    this.fileCount = 0;
                    this.audioPath = "";
                    this.statusText.setText("");
                    this.storagePlayButton.setImageResource(android.R.drawable.ic_media_play);
                    this.audioPaused = false;
                }
            }
            else
            {
                this.fileCount = 0;
                this.audioPath = "";
                this.statusText.setText("");
                this.storagePlayButton.setImageResource(android.R.drawable.ic_media_play);
                this.audioPaused = false;
            }
        }

        // The list view refreshes even when nothing was found, so it shows the cleared rows.
        if (mediaListener != null) mediaListener.refreshList();
    }

    /**
     * Video version of scanAudio using MediaStore.Video and addVideoFile. It leaves the folder
     * label and navigation buttons alone, and notifies videoPanel instead of mediaListener.
     */
    public void scanVideo(String path)
    {
        Cursor cursor;
        String str2 = "";
        this.fileCount = 0;
        for (int i = 0; i < 200; i++)
        {
            this.pathList[i] = "";
        }
        if (this.rootPath != "")
        {
            cursor = this.hostActivity.activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "_data LIKE ? OR _data LIKE ?", new String[] { path + "%", this.rootPath + "/%" }, null);
        }
        else
            cursor = this.hostActivity.activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "_data LIKE ?", new String[] { path + "%" }, null);

        if ((cursor != null) && (cursor.moveToFirst()))
        {
            int i = 0;
            do
            {
                if (i == 200) break;
                str2 = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                File localFile = new File(str2);
                if (addVideoFile(localFile))
                {
                    this.pathList[i] = str2;
                    i++;
                }
            } while (cursor.moveToNext());
        }
        else
        {
            int fcount = 0;
            if (this.sourceMode == 1)
            {
                File currentn = new File(path);
                File[] fileArray = currentn.listFiles();
                if (fileArray != null)
                {
                    for (int d = 0; d < fileArray.length; d++)
                    {
                        try
                        {
                            if (fcount == 200) break;
                            if (fileArray[d].isDirectory())
                            {
                                File[] subDirArray = fileArray[d].listFiles();
                                if (subDirArray != null)
                                {
                                    for (int j = 0; (j < subDirArray.length) && (fcount != 200); j++)
                                    {
                                        if (addVideoFile(subDirArray[j]))
                                        {
                                            this.pathList[fcount] = subDirArray[j].getPath();
                                            fcount++;
                                        }
                                    }
                                }
                            }
                            else if (addVideoFile(fileArray[d]))
                            {
                                this.pathList[fcount] = fileArray[d].getPath();
                                fcount++;
                            }
                        }
                        catch (Exception e)
                        {
                            e.toString();
                        }
                    }
                }

                File[] fileArray2 = (new File(this.rootPath)).listFiles();

                if (fileArray2 != null)
                {
                    for (int d = 0; d < fileArray2.length; d++)
                    {
                        try
                        {
                            if (fcount == 200) break;
                            if (fileArray2[d].isDirectory())
                            {
                                File[] subDirArray = fileArray2[d].listFiles();
                                if (subDirArray != null)
                                {
                                    for (int j = 0; (j < subDirArray.length) && (fcount != 200); j++)
                                    {
                                        if (addVideoFile(subDirArray[j]))
                                        {
                                            this.pathList[fcount] = subDirArray[j].getPath();
                                            fcount++;
                                        }
                                    }
                                }
                            }
                            else if (addVideoFile(fileArray2[d]))
                            {
                                this.pathList[fcount] = fileArray2[d].getPath();
                                fcount++;
                            }
                        }
                        catch (Exception e)
                        {
                            e.toString();
                        }
                    }
                }
                // No video found clears the path and saved position, so switchToVideo has nothing
                // to resume.
                if (fcount == 0)
                {
                    this.videoPath = "";
                    this.statusText.setText("");
                    if (videoPanel != null)
                        videoPanel.playButton.setImageResource(android.R.drawable.ic_media_play);
                    this.videoPaused = false;
                    this.videoPosition = 0;
                }
            }
            else
            {
                this.videoPath = "";
                this.statusText.setText("");
                if (videoPanel != null)
                    videoPanel.playButton.setImageResource(android.R.drawable.ic_media_play);
                this.videoPaused = false;
                this.videoPosition = 0;
            }
        }
        if (videoPanel != null) videoPanel.refreshList();
    }

    // upper bits of the screen mode: 12288 = audio screen, 16384 = video screen
    public void pauseIfPlaying()
    {
        // Pauses audio or video according to the screen shown and sets resumePending. If nothing
        // was playing, the flag is cleared, so resumePlayback later does nothing.
        if ((this.hostActivity.screenMode & 0xF000) == 12288)
        {
            if ((this.audioPlayer != null) && (this.audioPlayer.isPlaying()))
            {
                resumePending = true;
                audioPlayer.pause();
                storagePlayButton.setImageResource(android.R.drawable.ic_media_play);
                audioPaused = true;
                return;
            }
        }
        else if ((this.hostActivity.screenMode & 0xF000) == 16384)
        {
            if ((videoView != null) && (videoView.isPlaying()))
            {
                resumePending = true;
                videoView.pause();
                videoPaused = true;
                return;
            }
        }

        resumePending = false;
    }

    public void resumePlayback()
    {
        // Resumes only what pauseIfPlaying paused. Media the user paused stays paused because
        // resumePending is false for it.
        if ((this.hostActivity.screenMode & 0xF000) == 12288)
        {
            if ((audioPlayer != null) && (resumePending))
            {
                resumePending = false;
                audioPlayer.start();
                storagePlayButton.setImageResource(android.R.drawable.ic_media_pause);
                audioPaused = false;
                return;
            }
        }
        else if ((this.hostActivity.screenMode & 0xF000) == 16384)
        {
            if ((videoView != null) && (resumePending))
            {
                resumePending = false;
                videoView.start();
                videoPaused = false;
            }
        }
    }

    /**
     * Silences every local source and the web view, then parks the radio according to the
     * external-source flags. It ends by clearing the status text.
     */
    public void stopAll()
    {
        // When initMedia reported 0, only web-radio mode blanks its page before the early return.
        if (mediaType == 0)
        {
            if (sourceMode == 0)
            {
                hostActivity.webView.loadUrl("");
            }
            return;
        }
        if (audioPlayer != null && audioPlayer.isPlaying())
            audioPlayer.pause();

        try
        {
            if (sourceMode == 1)
            {
                if (radioProxy.getSearchState() != 0)
                {
                    radioProxy.stopSearch();
                }
            }
            else if (sourceMode == 2)
            {
                radioTuner.stopSearch();
            }
            else if (sourceMode == 3)
            {
                // In session mode currentFreq is retuned here instead of a search being stopped.
                tuneCurrentFreq();
            }
            else
                hostActivity.webView.loadUrl("");
        }
        catch (Exception e)
        {
        }
        if (videoView.isPlaying())
            videoView.pause();
        hostActivity.streamView.stopPlayback();
        hostActivity.webView.loadUrl("");
        lastChannel = -1;
        // Connected and active calls startPlayback. Connected but inactive stops the source, sets
        // mode 11 and shows the cable icon. Not connected sets mode 4099 and shows the standby
        // icon.
        if (sourceConnected)
        {
            if (sourceActive)
                startPlayback();
            else
            {
                sendStopCommand();

                if (sourceMode == 1)
                {
                    RadioManager.getInstance().setMode(11);
                }
                else if (sourceMode == 2)
                {
                    radioTuner.setMode(11);
                }
                else if (sourceMode == 3)
                {
                    initRadioSession(11);
                }

                playButton.setImageResource(R.drawable.cable);
                playButton.setColorFilter(-1);
                blinkOn = false;
            }
        }
        else
        {
            if (sourceMode == 1)
            {
                RadioManager.getInstance().setMode(4099);
            }
            else if (sourceMode == 2)
            {
                radioTuner.setMode(4099);
            }
            else if (sourceMode == 3)
            {
                initRadioSession(4099);
            }

            playButton.setImageResource(R.drawable.standby);
            playButton.setColorFilter(-1);
            blinkOn = false;
        }
        statusText.setText("");
    }

    /**
     * Makes local audio the current source. It stops the external source, radio search and video,
     * puts the radio in mode 4099, rebuilds the list for audioSource, then resumes the saved track
     * or starts the first file, and seeks to audioPosition.
     */
    public void restoreAudio()
    {
        playButton.setImageResource(R.drawable.media_default_art);
        blinkOn = false;
        playButton.setColorFilter(-1);
        statusText.setText("");
        // When initMedia reported 0, only the web page is blanked in web-radio mode, and playback
        // is never started.
        if (mediaType == 0)
        {
            if (sourceMode == 0)
            {
                hostActivity.webView.loadUrl("");
            }
            return;
        }

        try
        {
            sendStopCommand();

            if (sourceMode == 1)
            {
                if (radioProxy.getSearchState() != 0)
                {
                    radioProxy.stopSearch();
                }
            }
            else if (sourceMode == 2)
            {
                radioTuner.stopSearch();
            }
            else if (sourceMode == 3)
            {
                tuneCurrentFreq();
            }
            else
                hostActivity.webView.loadUrl("");

            if (videoView.isPlaying())
                videoView.pause();
            hostActivity.streamView.stopPlayback();
            hostActivity.webView.loadUrl("");
            lastChannel = -1;

            if (sourceMode == 1)
            {
                RadioManager.getInstance().setMode(4099);
            }
            else if (sourceMode == 2)
            {
                radioTuner.setMode(4099);
            }
            else if (sourceMode == 3)
            {
                initRadioSession(4099);
            }

            File folder;
            File file;
            // Source 2 lists from MediaStore through scanAudio. Sources 0 and 1 browse folders
            // below.
            if (audioSource == 2)
            {
                String showPath = "/mnt/sdcard/";
                // /mnt/sdcard is kept when /storage/sdcard0 is missing but /mnt/sdcard exists.
                // /sdcard is the last fallback, and when nothing exists the path is empty and the
                // method returns.
                if (legacyStorage)
                {
                    if ((new File("/storage/sdcard0/")).exists())
                        showPath = "/storage/sdcard0/";
                    else if (!(new File("/mnt/sdcard/")).exists())
                    {
                        if ((new File("/sdcard/")).exists())
                            showPath = "/sdcard/";
                        else
                            showPath = "";
                    }
                }
                else
                {
                    // vehicleInfo.storageMode 1 forces /sdcard/. Otherwise the first existing of
                    // /storage/emulated/0 and /sdcard is used.
                    if (hostActivity.vehicleInfo.storageMode != 1)
                    {
                        if ((new File("/storage/emulated/0/")).exists())
                            showPath = "/storage/emulated/0/";
                        else if ((new File("/sdcard/")).exists())
                            showPath = "/sdcard/";
                        else if ((new File("")).exists())
                            showPath = "";
                        else
                            showPath = "";
                    }
                    else
                        showPath = "/sdcard/";
                }

                if (showPath == "") return;
                scanAudio(showPath);
                // A saved track whose file vanished is dropped. Otherwise its parent folder
                // becomes audioDirPath.
                if (audioPath != "")
                {
                    file = new File(audioPath);
                    if (!file.exists())
                        audioPath = "";
                    else
                        this.audioDirPath = file.getParent();
                }
                // Paused tracks are only prepared, not started. An existing player is restarted,
                // and without one playAudio builds a new player.
                if (audioPath != "")
                {
                    if (audioPaused)
                        prepareAudio();
                    else if (audioPlayer != null)
                        this.audioPlayer.start();
                    else
                        playAudio();
                }
                else if (fileCount != 0)
                {
                    audioPath = fileList[0].getPath();
                    currentIndex = 0;
                    playAudio();
                }
                // A stored position above 0 is restored after playback starts. If no player was
                // created, the seek throws and the outer catch ends the method.
                if (audioPosition <= 0) return;
                audioPlayer.seekTo(audioPosition);
                return;
            }
            else
            {
                // Folder choice: the saved folder if the track still exists, else the USB root for
                // source 1 with playback state reset, else the internal music folder, which is
                // created when missing.
                file = audioPath != "" ? new File(audioPath) : null;
                if ((audioPath != "") && (file.exists()) && (audioDirPath != ""))
                    folder = new File(audioDirPath);
                else if (audioSource == 1)
                {
                    folder = new File(rootPath + "/");
                    audioPath = "";
                    audioPosition = 0;
                    audioPaused = false;
                }
                else
                {
                    audioPosition = 0;
                    if (legacyStorage)
                    {
                        if ((new File("/storage/sdcard0/")).exists())
                            sdCardPath = "/storage/sdcard0/";
                        else if ((new File("/mnt/sdcard/")).exists())
                            sdCardPath = "/mnt/sdcard/";
                        else if ((new File("/sdcard/")).exists())
                            sdCardPath = "/sdcard/";
                        if (sdCardPath == "")
                        {
                            this.showToast("Your Device is not supported by this MediaPlayer!");
                            sdCardPath = "/storage/sdcard0/";
                        }
                        folder = new File(sdCardPath + "");
                    }
                    else
                    {
                        folder = new File("/storage/emulated/0/qsdmusic/");
                    }
                    audioPath = "";
                    audioPaused = false;
                    if (!folder.exists())
                        folder.mkdir();
                }
                if (mediaType == 0) System.exit(0);

                // Browsing refills fileList and recomputes currentIndex for the saved track. The
                // same resume rules as the MediaStore branch then apply.
                browseFolder(folder);
                if (audioPath != "")
                {
                    if (audioPaused)
                        prepareAudio();
                    else if (this.audioPlayer != null)
                        this.audioPlayer.start();
                    else
                        playAudio();
                }
                else if (fileCount != 0)
                {
                    audioPath = fileList[0].getPath();
                    currentIndex = 0;
                    playAudio();
                }
                if (audioPosition <= 0) return;
                audioPlayer.seekTo(audioPosition);
            }
        }
        catch (Exception e2)
        {
            e2.toString();
        }
    }

    /**
     * Makes aux the current source. It shows the map icon, stops the external source, radio search
     * and local media, puts the radio in mode 4099 and, when mediaType is above 1, evaluates the
     * speed state at once.
     */
    public void switchToAuxMode()
    {
        playButton.setImageResource(android.R.drawable.ic_menu_mapmode);
        playButton.setColorFilter(-1);
        blinkOn = false;
        statusText.setText("");

        if (mediaType == 0)
        {
            if (sourceMode == 0)
            {
                hostActivity.webView.loadUrl("");
            }
            return;
        }

        try
        {
            sendStopCommand();
            if (sourceMode == 1)
            {
                if (radioProxy.getSearchState() != 0)
                {
                    radioProxy.stopSearch();
                }
            }
            else if (sourceMode == 2)
            {
                radioTuner.stopSearch();
            }
            else if (sourceMode == 3)
            {
                tuneCurrentFreq();
            }
            else
                hostActivity.webView.loadUrl("");

            if ((this.audioPlayer != null) && (this.audioPlayer.isPlaying()))
            {
                audioPlayer.pause();
            }
            if (videoView.isPlaying())
                videoView.pause();
            hostActivity.streamView.stopPlayback();

            if (sourceMode == 1)
            {
                RadioManager.getInstance().setMode(4099);
            }
            else if (sourceMode == 2)
            {
                radioTuner.setMode(4099);
            }
            else if (sourceMode == 3)
            {
                initRadioSession(4099);
            }

            if (mediaType > 1)
            {
                if (hostActivity.vehicleInfo.speed > 10)
                    sleepCounter = 7; // skip the delay when the limit is already exceeded
                // Running the speed check right away brings the panel up to date instead of
                // waiting for the next periodic call.
                updateSignalState();
            }
        }
        catch (Exception e1)
        {
            e1.toString();
        }
    }

    /**
     * Makes local video the current source. It stops the other sources, puts the radio in mode
     * 4099, rebuilds the video list for videoSource, resumes or starts a file, seeks to
     * videoPosition and runs one progress update.
     */
    public void switchToVideo()
    {
        playButton.setImageResource(android.R.drawable.ic_menu_slideshow);
        playButton.setColorFilter(-1);
        blinkOn = false;
        statusText.setText("");

        if (mediaType == 0)
        {
            if (sourceMode == 0)
            {
                hostActivity.webView.loadUrl("");
            }
            return;
        }

        try
        {
            sendStopCommand();
            if (sourceMode == 1)
            {
                if (radioProxy.getSearchState() != 0)
                {
                    radioProxy.stopSearch();
                }
            }
            else if (sourceMode == 2)
            {
                radioTuner.stopSearch();
            }
            else if (sourceMode == 3)
            {
                tuneCurrentFreq();
            }
            else
                hostActivity.webView.loadUrl("");

            if ((this.audioPlayer != null) && (this.audioPlayer.isPlaying()))
            {
                audioPlayer.pause();
            }
            hostActivity.webView.loadUrl("");
            lastChannel = -1;

            if (sourceMode == 1)
            {
                RadioManager.getInstance().setMode(4099);
            }
            else if (sourceMode == 2)
            {
                radioTuner.setMode(4099);
            }
            else if (sourceMode == 3)
            {
                initRadioSession(4099);
            }

            // Lists and playback need mediaType above 1. With a lower value only the speed check
            // at the end runs.
            if (mediaType > 1)
            {
                hostActivity.videoFrame.setVisibility(View.VISIBLE);
                File folder;
                File file = null;
                if (videoPath != "") file = new File(videoPath);
                // Source 2 picks the scan root the same way restoreAudio does. An empty root sets
                // fileCount to 0 so the list is empty.
                if (videoSource == 2)
                {
                    String showPath = "/mnt/sdcard/";

                    if (legacyStorage)
                    {
                        if ((new File("/storage/sdcard0/")).exists())
                            showPath = "/storage/sdcard0/";
                        else if (!(new File("/mnt/sdcard/")).exists())
                        {
                            if ((new File("/sdcard/")).exists())
                                showPath = "/sdcard/";
                            else
                                showPath = "";
                        }
                    }
                    else
                    {
                        if (hostActivity.vehicleInfo.storageMode != 1)
                        {
                            if ((new File("/storage/emulated/0/")).exists())
                                showPath = "/storage/emulated/0/";
                            else if ((new File("/sdcard/")).exists())
                                showPath = "/sdcard/";
                            else if ((new File("")).exists())
                                showPath = "";
                            else
                                showPath = "";
                        }
                        else
                            showPath = "/sdcard/";
                    }

                    if (showPath != "")
                    {
                        scanVideo(showPath);

                        if (videoPath != "")
                        {
                            File videoFile = new File(videoPath);
                            if (!videoFile.exists())
                                videoPath = "";
                            else
                                this.videoDirPath = videoFile.getParent();
                        }
                    }
                    else
                    {
                        fileCount = 0;
                    }
                }
                else
                {
                    // Folder choice matches restoreAudio, except the internal folder is qsdvideo
                    // and browseVideoFolder does the listing.
                    if ((videoPath != "") && (file.exists()) && (videoDirPath != ""))
                        folder = new File(videoDirPath);
                    else if (videoSource == 1)
                    {
                        folder = new File(rootPath + "/");
                        videoPath = "";
                        videoPosition = 0;
                        videoPaused = false;
                    }
                    else
                    {
                        videoPosition = 0;
                        if (legacyStorage)
                        {
                            if ((new File("/storage/sdcard0/")).exists())
                                sdCardPath = "/storage/sdcard0/";
                            else if ((new File("/mnt/sdcard/")).exists())
                                sdCardPath = "/mnt/sdcard/";
                            else if ((new File("/sdcard/")).exists())
                                sdCardPath = "/sdcard/";
                            if (sdCardPath == "")
                            {
                                this.showToast("Your Device is not supported by this MediaPlayer!");
                                sdCardPath = "/storage/sdcard0/";
                            }
                            folder = new File(sdCardPath + "");
                        }
                        else
                        {
                            folder = new File("/storage/emulated/0/qsdvideo/");
                        }
                        videoPath = "";
                        videoPaused = false;
                        if (!folder.exists())
                            folder.mkdir();
                    }
                    browseVideoFolder(folder);
                }

                if (videoPath != "")
                {
                    // A paused file is only loaded into the VideoView, not started. The panel
                    // shows the pause icon only when full-screen video is on screen.
                    if (videoPaused)
                    {
                        File videoFile = new File(videoPath);
                        if (videoFile.exists())
                        {
                            // The title drops the last four characters, so clip.mp4 shows as clip.
                            statusText.setText(videoFile.getName().substring(0, videoFile.getName().length() - 4));
                            videoView.setVideoPath(videoPath);
                            if (videoPanel != null && (hostActivity.screenMode & 0xF) == 3 && (hostActivity.screenMode & 0xF0) == 64)
                            {
                                videoPanel.playButton.setImageResource(android.R.drawable.ic_media_pause);
                                videoPanel.onPlaybackStarted();
                            }
                        }
                    }
                    else
                        playVideo();
                }
                else if (fileCount != 0)
                {
                    videoPath = fileList[0].getPath();
                    currentIndex = 0;
                    playVideo();
                }
                // Runs even when the position is 0, which puts a freshly loaded file at its start.
                videoView.seekTo(videoPosition);
            }
            if (hostActivity.vehicleInfo.speed > 10)
                sleepCounter = 7; // skip the delay when the limit is already exceeded
            // Flag 1 refreshes the timer and also applies the speed rules at once.
            updateVideoProgress(1);
        }
        catch (Exception e1)
        {
            e1.toString();
        }
    }

    /**
     * Shows or hides the media strip on the main screen. In layoutMode 1 it also switches two
     * button rows between horizontal and vertical and resizes the speed area and eight buttons to
     * fit.
     */
    public void setMediaLayoutVisible(boolean paramBoolean)
    {
        LinearLayout alinearlayout = (LinearLayout) activity.findViewById(R.id.ll_menu1_media);

        if (paramBoolean)
        {
            alinearlayout.setVisibility(View.VISIBLE);
            // Visible: the speed area gets weight 2, and the buttons fill the height with width 0
            // so the row's weights split the width.
            if (hostActivity.layoutMode == 1)
            {
                LinearLayout alinearlayout1 = (LinearLayout) activity.findViewById(R.id.ll_speedinfo);
                LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) alinearlayout1.getLayoutParams();
                linearParams.weight = 2.0f;

                ((LinearLayout) this.activity.findViewById(R.id.linearLayoutsc1)).setOrientation(LinearLayout.HORIZONTAL);
                ((LinearLayout) this.activity.findViewById(R.id.linearLayoutsc2)).setOrientation(LinearLayout.HORIZONTAL);

                // The LayoutParams objects are changed in place. The new sizes apply on the next
                // layout pass, which the setOrientation calls request.
                ViewGroup.LayoutParams params = ((ImageButton) this.activity.findViewById(R.id.button6)).getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.width = 0;

                params = ((ImageButton) this.activity.findViewById(R.id.scappico_0)).getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.width = 0;
                params = ((ImageButton) this.activity.findViewById(R.id.scappico_1)).getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.width = 0;
                params = ((ImageButton) this.activity.findViewById(R.id.scappico_2)).getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.width = 0;
                params = ((ImageButton) this.activity.findViewById(R.id.scappico_3)).getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.width = 0;
                params = ((ImageButton) this.activity.findViewById(R.id.scappico_4)).getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.width = 0;
                params = ((ImageButton) this.activity.findViewById(R.id.scappico_5)).getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.width = 0;
                params = ((ImageButton) this.activity.findViewById(R.id.scappico_6)).getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.width = 0;
            }
        }
        else
        {
            alinearlayout.setVisibility(View.GONE);

            // Hidden: the speed area gets weight 5 and the rows go vertical. Each button gets
            // height 0 and full width, so it shares height by weight instead.
            if (hostActivity.layoutMode == 1)
            {
                LinearLayout alinearlayout1 = (LinearLayout) activity.findViewById(R.id.ll_speedinfo);
                LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) alinearlayout1.getLayoutParams();
                linearParams.weight = 5.0f;

                ((LinearLayout) this.activity.findViewById(R.id.linearLayoutsc1)).setOrientation(LinearLayout.VERTICAL);
                ((LinearLayout) this.activity.findViewById(R.id.linearLayoutsc2)).setOrientation(LinearLayout.VERTICAL);

                ViewGroup.LayoutParams params = ((ImageButton) this.activity.findViewById(R.id.button6)).getLayoutParams();
                params.height = 0;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;

                params = ((ImageButton) this.activity.findViewById(R.id.scappico_0)).getLayoutParams();
                params.height = 0;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;

                params = ((ImageButton) this.activity.findViewById(R.id.scappico_1)).getLayoutParams();
                params.height = 0;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;

                params = ((ImageButton) this.activity.findViewById(R.id.scappico_2)).getLayoutParams();
                params.height = 0;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;

                params = ((ImageButton) this.activity.findViewById(R.id.scappico_3)).getLayoutParams();
                params.height = 0;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;

                params = ((ImageButton) this.activity.findViewById(R.id.scappico_4)).getLayoutParams();
                params.height = 0;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;

                params = ((ImageButton) this.activity.findViewById(R.id.scappico_5)).getLayoutParams();
                params.height = 0;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;

                params = ((ImageButton) this.activity.findViewById(R.id.scappico_6)).getLayoutParams();
                params.height = 0;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }
    }

    /**
     * Reads the station name, radio text and frequency from the current back end and shows them.
     * Web-radio mode shows empty names and the default 8800.
     */
    public void updateRadioInfo()
    {
        String name1 = "";
        String name2 = "";
        try
        {
            if (sourceMode == 1)
            {
                // The proxy answers with a JSON object whose result member holds RADIO_NAME and
                // RADIO_TEXT. A missing field throws and the catch below clears only the text.
                JSONObject jsonobject = radioProxy.getInfo();
                jsonobject = jsonobject.getJSONObject("result");
                name1 = jsonobject.getString("RADIO_NAME");
                if (name1 == null) name1 = "";
                name2 = jsonobject.getString("RADIO_TEXT");
                if (name2 == null) name2 = "";
            }
            else if (sourceMode == 2)
            {
                name1 = radioTuner.stationName;
            }
            else if (sourceMode == 3)
            {
                name1 = radioName;
                name2 = radioText;
            }
            else
            {
                name1 = "";
                name2 = "";
            }
        }
        catch (Exception e1)
        {
            e1.toString();
            // name1 keeps whatever was read before the failure, so the station name can still be
            // shown without its text.
            name2 = "";
        }
        try
        {
            if (mediaType == 0) System.exit(0);

            // 8800 applies only in web-radio mode, where no back end supplies a frequency.
            int freq = 8800;
            if (sourceMode == 1)
            {
                freq = radioProxy.getFrequency();
            }
            else if (sourceMode == 2)
            {
                freq = radioTuner.frequency;
            }
            else if (sourceMode == 3)
            {
                freq = currentFreq;
            }

            // AM frequencies are shown as they are, FM ones in MHz
            if (freq <= 8000)
            {
                // Values of 8000 or below are shown as raw numbers. Above that the value is
                // divided by 100.
                freqText.setText("" + freq);
                waveText.setText("");
                radioWaveButton.setText("");
            }
            else
            {
                double fm = freq;
                fm /= 100;
                // The extra zero pads a round value to two decimals. 9010 becomes 90.1 and is
                // shown as 90.10, 8800 becomes 88.0 and is shown as 88.00, and 9015 is shown as
                // 90.15 as it is.
                if (freq % 10 == 0)
                {
                    freqText.setText(fm + "0");
                    waveText.setText("");
                    radioWaveButton.setText("");
                }
                else
                {
                    freqText.setText("" + fm);
                    waveText.setText("");
                    radioWaveButton.setText("");
                }
            }

            this.nameText.setText(name1);
            infoText.setText(name2);
        }
        catch (Exception e1)
        {
            e1.toString();
        }
    }

    /**
     * Writes "name|text" from the proxy or tuner into the status line and drives the blink. Proxy
     * mode blinks while RadioManager is not in mode 0, tuner mode while a search runs. Session and
     * web modes change nothing.
     */
    public void updateStatusText()
    {
        if (this.mediaType == 0)
        {
            // A zero mediaType ends the whole process here before any display work.
            System.exit(0);
        }
        String str1 = "", str2 = "";
        if (this.sourceMode == 1)
        {
            try
            {
                JSONObject jsonobject = radioProxy.getInfo();
                jsonobject = jsonobject.getJSONObject("result");
                // opt returns null for a missing key, so a station without a name still gives an
                // empty field instead of an exception.
                str1 = (String) jsonobject.opt("RADIO_NAME");
                if (str1 == null) str1 = "";
                String text = (String) jsonobject.opt("RADIO_TEXT");
                if (text != null) str2 = text;
            }
            catch (Exception e)
            {
                e.toString();
                radioProxy.getInfo().toString();
            }

            // Each call during a non-zero mode flips the tint, so calling this repeatedly makes
            // the button blink; back in mode 0 the button is left white.
            if (RadioManager.getInstance().getMode() != 0)
            {
                if (!this.blinkOn)
                {
                    this.blinkOn = true;
                    this.playButton.setColorFilter(-16777216);
                }
                else
                {
                    this.blinkOn = false;
                    this.playButton.setColorFilter(-1);
                }
            }
            else if (this.blinkOn)
            {
                this.blinkOn = false;
                this.playButton.setColorFilter(-1);
            }
            // With no text the line still ends with the separator, for example "NAME|".
            str1 += "|" + str2;
            this.statusText.setText(str1);
            return;
        }
        if (this.sourceMode == 2)
        {
            // The tuner supplies only a name, so str2 stays empty and the line always ends in "|".
            str1 = this.radioTuner.stationName;
            if (this.radioTuner.searchState != 0)
            {
                if (!this.blinkOn)
                {
                    this.blinkOn = true;
                    this.playButton.setColorFilter(-16777216);
                }
                else
                {
                    this.blinkOn = false;
                    this.playButton.setColorFilter(-1);
                }
            }
            else if (this.blinkOn)
            {
                this.blinkOn = false;
                this.playButton.setColorFilter(-1);
            }
            str1 += "|" + str2;
            this.statusText.setText(str1);
        }
    }

    /**
     * Asks the session for a downward search from currentFreq. It sends status 130 with the same
     * frequency and band rules as tuneToFreq, and does nothing without a session.
     */
    public void sendRadioSearchLeft()
    {
        try
        {
            if (radioSession != null)
            {
                int freq = currentFreq;
                int whichband = 3;
                // Above 8000 counts as FM: the value is multiplied by 10 and sent with band 0.
                // Lower values go unchanged with band 3. For example, 9850 is sent as 98500 on
                // band 0, and 999 as 999 on band 3.
                if (freq > 8000)
                {
                    freq *= 10;
                    whichband = 0;
                }
                Bundle b = new Bundle();
                b.putInt("freq", freq);
                b.putInt("band", whichband);
                b.putInt("status", 130);
                b.putInt("station", 0);
                radioSession.send(false, 1, b);
            }
        }
        catch (Exception e1)
        {
            e1.toString();
        }
    }

    /**
     * Upward counterpart of sendRadioSearchLeft. The only difference is the status value 2.
     */
    public void sendRadioSearchRight()
    {
        try
        {
            if (radioSession != null)
            {
                int freq = currentFreq;
                int whichband = 3;
                if (freq > 8000)
                {
                    freq *= 10;
                    whichband = 0;
                }
                Bundle b = new Bundle();
                b.putInt("freq", freq);
                b.putInt("band", whichband);
                b.putInt("status", 2);
                b.putInt("station", 0);
                radioSession.send(false, 1, b);
            }
        }
        catch (Exception e1)
        {
            e1.toString();
        }
    }

    /**
     * Replaces the radio session with one in the requested mode. It maps 0 to 1, 11 to 6, 3 to 11
     * and every other value, including 4099, to 24. Nothing happens while radioEnabled is false.
     */
    public void initRadioSession(int mode)
    {
        try
        {
            if (radioEnabled)
            {
                int modet = 24;
                if (mode == 0)
                {
                    modet = 1;
                }
                else if (mode == 11)
                {
                    modet = 6;
                }
                else if (mode == 3)
                {
                    modet = 11;
                }
                try
                {
                    // The old session is closed before the new one is created, so two sessions are
                    // never open together.
                    if (radioSession != null)
                    {
                        radioSession.close();
                        radioSession = null;
                    }

                    // The callback overrides nothing. The session is given it only because the
                    // constructor requires one.
                    RadioCallback callback = new RadioCallback() {};
                    radioSession = new RadioSession(activity, modet, callback, true);
                }
                catch (Exception e1)
                {
                    e1.toString();
                }
                // Recorded even when building the session threw, so lastPowerMode can name a mode
                // without a working session.
                lastPowerMode = mode;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Tunes the session to found using the FM/AM scaling of the search methods with status 0. It
     * does nothing while radioSession is null, so callers build the session first.
     */
    public void tuneToFreq(int found)
    {
        try
        {
            if (radioSession != null)
            {
                int freq = found;
                int whichband = 3;
                if (freq > 8000)
                {
                    freq *= 10;
                    whichband = 0;
                }

                Bundle b = new Bundle();
                b.putInt("freq", freq);
                b.putInt("band", whichband);
                b.putInt("status", 0);
                b.putInt("station", 0);
                radioSession.send(false, 1, b);
            }
        }
        catch (Exception e1)
        {
            e1.toString();
        }
    }

    /**
     * Sends the same bundle as sendRadioSearchLeft, status 130 from currentFreq.
     */
    public void scanRadioStation()
    {
        try
        {
            if (radioSession != null)
            {
                int freq = currentFreq;
                int whichband = 3;
                if (freq > 8000)
                {
                    freq *= 10;
                    whichband = 0;
                }
                Bundle b = new Bundle();
                b.putInt("freq", freq);
                b.putInt("band", whichband);
                b.putInt("status", 130);
                b.putInt("station", 0);
                radioSession.send(false, 1, b);
            }
        }
        catch (Exception e1)
        {
            e1.toString();
        }
    }

    /**
     * Same as tuneToFreq(currentFreq). Switch methods call it in session mode to settle any search
     * on the shown frequency.
     */
    public void tuneCurrentFreq()
    {
        try
        {
            if (radioSession != null)
            {
                int freq = currentFreq;
                int whichband = 3;
                if (freq > 8000)
                {
                    freq *= 10;
                    whichband = 0;
                }
                Bundle b = new Bundle();
                b.putInt("freq", freq);
                b.putInt("band", whichband);
                b.putInt("status", 0);
                b.putInt("station", 0);
                radioSession.send(false, 1, b);
            }
        }
        catch (Exception e1)
        {
            e1.toString();
        }
    }

    /**
     * Uses the application context, so the toast stays valid even if the activity is going away.
     */
    public void showToast(String message)
    {
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(activity.getApplicationContext(), message, duration);
        toast.show();
    }

    /**
     * Video counterpart of browseFolder. Folders and accepted video files become rows, files from
     * direct subfolders go only into fileList, and videoPanel is told the folder. The label and
     * back buttons are left alone.
     */
    public void browseVideoFolder(File folderLocation)
    {
        this.fileCount = 0;
        for (int i = 0; i < 200; i++)
        {
            this.pathList[i] = "";
        }
        File[] fileArray = folderLocation.listFiles();

        if (fileArray != null)
        {
            int i = 0;
            for (int d = 0; d < fileArray.length; d++)
            {
                try
                {
                    if (i == 200) break;
                    if (fileArray[d].isDirectory())
                    {
                        // A folder takes a row before its contents are scanned, so it is listed
                        // even when it holds no video.
                        this.pathList[i] = fileArray[d].getPath();
                        File[] subDirArray = fileArray[d].listFiles();
                        for (int j = 0; j < subDirArray.length; j++)
                        {
                            addVideoFile(subDirArray[j]);
                        }
                    }
                    else if (addVideoFile(fileArray[d]))
                    {
                        this.pathList[i] = fileArray[d].getPath();
                    }
                    else continue;
                    i++;
                }
                catch (Exception e)
                {
                    e.toString();
                }
            }
        }
        else
        {
            // An unreadable folder clears the current video and its position and shows the play
            // icon.
            this.videoPath = "";
            this.statusText.setText("");

            if (videoPanel != null) videoPanel.playButton.setImageResource(android.R.drawable.ic_media_play);
            this.videoPaused = false;
            this.videoPosition = 0;
        }
        if (videoPanel != null) videoPanel.showFolder(folderLocation);
        this.videoDirPath = folderLocation.getPath();
    }

    /**
     * Tunes to the frequency stored in slot i of mediaState and marks the radio as on. A missing
     * key throws before tuning, leaving presetIndex changed but powerOn unchanged.
     */
    public void recallPreset(int i)
    {
        try
        {
            presetIndex = i;
            int found = mediaState.getInt("freq" + presetIndex);
            if (sourceMode == 1)
            {
                // The proxy gets band 3 below 8000 and band 0 otherwise. For example, 9200 is set
                // as (0, 9200) and 999 as (3, 999). Exactly 8000 counts as FM here, while
                // updateRadioInfo shows 8000 as a raw value.
                if (found < 8000)
                    radioProxy.setFrequency(3, found);
                else
                    radioProxy.setFrequency(0, found);
                RadioManager.getInstance().setMode(0);
            }
            else if (sourceMode == 2)
            {
                radioTuner.setFrequency(found);
                radioTuner.setMode(0);
            }
            else if (sourceMode == 3)
            {
                // The session is rebuilt in mode 0 first, since tuneToFreq needs a live session.
                initRadioSession(0);
                tuneToFreq(found);
            }

            powerOn = true;
        }
        catch (Exception e1)
        {
            e1.toString();
        }
    }

    // videoFlag 1 refreshes the timer and progress bar, 2 drives the blinking
    public void updateProgress(int videoFlag)
    {
        try
        {
            // Does nothing without a current track and a player, so the timer stays as it was
            // after a stop.
            if (audioPath != "" && this.audioPlayer != null)
            {
                if (this.audioPlayer.isPlaying())
                {
                    // Saving the position on every call lets restoreAudio seek back to it.
                    this.audioPosition = this.audioPlayer.getCurrentPosition();
                    if (videoFlag == 1)
                    {
                        // Formats the position as HH:MM:SS with zero padding. 3725000 ms gives
                        // 3725 s, which is 1 h, 2 min and 5 s, shown as 01:02:05.
                        int totalSecs = this.audioPlayer.getCurrentPosition() / 1000;
                        int totalHrs = totalSecs / 3600;
                        int mins = totalSecs % 3600 / 60;
                        int secs = totalSecs % 60;
                        String minsString;
                        if (totalHrs < 10)
                        {
                            minsString = "" + "0" + totalHrs + ":";
                        }
                        else
                        {
                            minsString = "" + totalHrs + ":";
                        }
                        if (mins < 10)
                        {
                            minsString = minsString + "0" + mins + ":";
                        }
                        else
                        {
                            minsString = minsString + mins + ":";
                        }
                        if (secs < 10)
                        {
                            minsString = minsString + "0" + secs;
                        }
                        else
                        {
                            minsString = minsString + secs;
                        }
                        this.timerText.setText(minsString);
                        // Integer percent of the duration: at 90000 ms of 180000 ms the bar is set
                        // to 50.
                        this.progressBar.setProgress(this.audioPlayer.getCurrentPosition() * 100 / this.audioPlayer.getDuration());
                    }
                    else if (videoFlag == 2)
                    {
                        if (this.blinkOn)
                        {
                            this.playButton.setColorFilter(-1);
                            this.blinkOn = false;
                        }
                    }
                }
                else if (!this.audioPaused)
                {
                    if (this.progressBar.getProgress() != 0)
                    {
                        this.progressBar.setProgress(0);
                    }
                    if (this.repeatMode == 2)
                    {
                        this.storagePlayButton.setImageResource(android.R.drawable.ic_media_play);
                    }
                    else if (this.repeatMode == 1)
                    {
                        playAudio();
                    }
                    else if (this.repeatMode == 0)
                    {
                        playNextAudio();
                    }
                    else
                    {
                        playRandomAudio();
                    }
                }
                else if ((this.audioPlayer != null) && (videoFlag == 1))
                {
                    int totalSecs = this.audioPlayer.getCurrentPosition() / 1000;
                    int totalHrs = totalSecs / 3600;
                    int mins = totalSecs % 3600 / 60;
                    int secs = totalSecs % 60;
                    String minsString;
                    if (totalHrs < 10)
                    {
                        minsString = "" + "0" + totalHrs + ":";
                    }
                    else
                    {
                        minsString = "" + totalHrs + ":";
                    }
                    if (mins < 10)
                    {
                        minsString = minsString + "0" + mins + ":";
                    }
                    else
                    {
                        minsString = minsString + mins + ":";
                    }
                    if (secs < 10)
                    {
                        minsString = minsString + "0" + secs;
                    }
                    else
                    {
                        minsString = minsString + secs;
                    }
                    this.timerText.setText(minsString);
                    this.progressBar.setProgress(this.audioPlayer.getCurrentPosition() * 100 / this.audioPlayer.getDuration());
                }
                else if ((this.audioPlayer != null) && (videoFlag == 2))
                {
                    if (this.blinkOn)
                    {
                        this.blinkOn = false;
                        this.playButton.setColorFilter(-1);
                    }
                    else
                    {
                        this.blinkOn = true;
                        this.playButton.setColorFilter(-16777216);
                    }
                }
            }
            if (mediaType == 0) System.exit(0);
        }
        catch (Exception localException)
        {
            localException.toString();
        }
    }

    /**
     * Implemented in native code through JNI. setupControls stores its result in mediaType, which
     * gates most of the class.
     */
    public native int initMedia();

    /**
     * Moves to the next file in fileList and plays it, wrapping from the last back to index 0. An
     * index outside 0 to fileCount-1 also restarts at 0. For example, with 5 files, index 4
     * becomes 0.
     */
    public void playNextAudio()
    {
        if (this.fileCount != 0)
        {
            // The old player is released and set to null, so playAudio builds a new MediaPlayer
            // for the new path.
            if (this.audioPlayer != null)
            {
                this.audioPlayer.stop();
                this.audioPlayer.release();
                this.audioPlayer = null;
            }
            this.audioPaused = false;
            if ((this.currentIndex < this.fileCount - 1) && (this.currentIndex >= 0))
            {
                this.currentIndex++;
            }
            else
                this.currentIndex = 0;
            try
            {
                this.audioPath = this.fileList[this.currentIndex].getPath();
                playAudio();
            }
            catch (Exception e)
            {
                String str = this.fileList[this.currentIndex].getName();
                e.toString();
            }
        }
    }

    /**
     * Picks a random index and plays it, retrying once if it matches the current one, so a repeat
     * is still possible. When the current index is the last one or out of range, the pick stays 0.
     * For example, with 5 files and index 4 it always plays index 0.
     */
    public void playRandomAudio()
    {
        if (this.fileCount != 0)
        {
            if (this.audioPlayer != null)
            {
                this.audioPlayer.stop();
                this.audioPlayer.release();
                this.audioPlayer = null;
            }
            int nextIndex = 0;
            this.audioPaused = false;
            if ((this.currentIndex < this.fileCount - 1) && (this.currentIndex >= 0))
            {
                nextIndex = (int) (Math.random() * this.fileCount);
                if (nextIndex == this.currentIndex)
                {
                    nextIndex = (int) (Math.random() * this.fileCount);
                }
            }
            this.currentIndex = nextIndex;
            try
            {
                this.audioPath = this.fileList[this.currentIndex].getPath();
                playAudio();
            }
            catch (Exception e)
            {
                String str = this.fileList[this.currentIndex].getName();
                e.toString();
            }
        }
    }

    /**
     * Moves to the previous file, wrapping from index 0 (or any out-of-range index) to
     * fileCount-1. For example, with 5 files, index 0 becomes 4.
     */
    public void playPreviousAudio()
    {
        if (this.fileCount != 0)
        {
            if (this.audioPlayer != null)
            {
                this.audioPlayer.stop();
                this.audioPlayer.release();
                this.audioPlayer = null;
            }
            this.audioPaused = false;
            if ((this.currentIndex > 0) && (this.currentIndex < this.fileCount))
            {
                this.currentIndex--;
            }
            else
                this.currentIndex = this.fileCount - 1;

            try
            {
                this.audioPath = this.fileList[this.currentIndex].getPath();
                playAudio();
            }
            catch (Exception e)
            {
                String str = this.fileList[this.currentIndex].getName();
                e.toString();
            }
        }
    }

    /**
     * Pauses the current track if one is loaded and not already paused. The play icon is shown in
     * every case.
     */
    public void pauseAudio()
    {
        if ((this.audioPath != "") && (!this.audioPaused))
        {
            try
            {
                this.audioPlayer.pause();
                this.audioPaused = true;
            }
            catch (Exception localException)
            {
                localException.toString();
            }
        }
        storagePlayButton.setImageResource(android.R.drawable.ic_media_play);
    }

    /**
     * Plays audioPath in one of four ways: it resumes a paused player, leaves a playing one alone,
     * restarts an existing player that is past 2000 ms, or else builds a new MediaPlayer and fills
     * the track details from the file's metadata.
     */
    public void playAudio()
    {
        if (this.audioPath != "")
        {
            try
            {
                if ((this.audioPaused) && (this.audioPlayer != null))
                {
                    this.audioPlayer.start();
                    File pathfile = new File(this.audioPath);
                    // The title drops the last four characters, so song.mp3 shows as song.
                    this.statusText.setText(pathfile.getName().substring(0, pathfile.getName().length() - 4));
                    this.storagePlayButton.setImageResource(android.R.drawable.ic_media_pause);
                    this.audioPaused = false;
                }
                else if ((this.audioPlayer != null) && (this.audioPlayer.isPlaying()))
                {
                }
                else if ((this.audioPlayer != null) && (this.audioPlayer.getCurrentPosition() > 2000))
                {
                    this.audioPlayer.start();
                    File pathfile = new File(this.audioPath);
                    this.statusText.setText(pathfile.getName().substring(0, pathfile.getName().length() - 4));
                    this.storagePlayButton.setImageResource(android.R.drawable.ic_media_pause);
                }
                else
                {
                    // Any leftover player is stopped and released before a new one is created, so
                    // only one MediaPlayer holds the file.
                    if (this.audioPlayer != null)
                    {
                        this.audioPlayer.stop();
                        this.audioPlayer.release();
                        this.audioPlayer = null;
                    }
                    this.timerText.setText("");
                    File pathfile = new File(this.audioPath);
                    Uri p = Uri.fromFile(pathfile);
                    statusText.setText(pathfile.getName().substring(0, pathfile.getName().length() - 4));

                    // MediaPlayer.create returns null when the file cannot be opened. start then
                    // throws, and the outer catch skips the metadata and the icon change.
                    audioPlayer = MediaPlayer.create(activity.getApplicationContext(), p);
                    audioPlayer.start();
                    try
                    {
                        // Each metadata line is shown only when the file provides a value and
                        // hidden otherwise, so the card never keeps details from the previous
                        // track.
                        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
                        metadata.setDataSource(audioPath);
                        String stringData = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                        if (stringData != null && stringData != "")
                        {
                            this.artistText.setText(stringData);
                            this.artistText.setVisibility(View.VISIBLE);
                        }
                        else this.artistText.setVisibility(View.GONE);
                        stringData = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        if (stringData != null && stringData != "")
                        {
                            this.trackNameText.setText(stringData);
                            this.trackNameText.setVisibility(View.VISIBLE);
                        }
                        else this.trackNameText.setVisibility(View.GONE);
                        stringData = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                        if (stringData != null && stringData != "")
                        {
                            this.albumText.setText(stringData);
                            this.albumText.setVisibility(View.VISIBLE);
                        }
                        else this.albumText.setVisibility(View.GONE);
                        stringData = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (stringData != null && stringData != "")
                        {
                            // The duration metadata is in milliseconds. It is converted to whole
                            // seconds before CanIds.formatDuration formats it.
                            this.durationText.setText(CanIds.formatDuration(Integer.parseInt(stringData) / 1000));
                            this.durationText.setVisibility(View.VISIBLE);
                        }
                        else this.durationText.setVisibility(View.GONE);
                        stringData = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                        if (stringData != null && stringData != "")
                        {
                            this.yearText.setText(stringData);
                            this.yearText.setVisibility(View.VISIBLE);
                        }
                        else this.yearText.setVisibility(View.GONE);
                        stringData = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
                        if (stringData != null && stringData != "")
                        {
                            this.composerText.setText(stringData);
                            this.composerText.setVisibility(View.VISIBLE);
                        }
                        else this.composerText.setVisibility(View.GONE);
                        this.fileText.setText(pathfile.getName());

                        byte[] data = metadata.getEmbeddedPicture();

                        // Embedded cover art is decoded into a bitmap. Without it the default art
                        // is shown, using the theme-aware getDrawable from Lollipop on.
                        if (data != null)
                        {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                            this.artImage.setImageBitmap(bitmap);
                        }
                        else
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                this.artImage.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.media_default_art, null));
                            else
                                this.artImage.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.media_default_art));
                        }
                    }
                    catch (Exception e)
                    {
                        e.toString();
                    }
                    if (mediaListener != null) mediaListener.refreshSelection();
                    this.storagePlayButton.setImageResource(android.R.drawable.ic_media_pause);
                }
            }
            catch (Exception e)
            {
                e.toString();
            }
        }
    }

    /**
     * Loads audioPath into a new player and fills the track details like playAudio, but does not
     * start playback. An existing player only gets its title updated.
     */
    public void prepareAudio()
    {
        if (this.audioPath != "")
        {
            try
            {
                if (this.audioPlayer != null)
                {
                    File pathfile = new File(this.audioPath);
                    this.statusText.setText(pathfile.getName().substring(0, pathfile.getName().length() - 4));
                }
                else
                {
                    this.timerText.setText("");
                    File pathfile = new File(this.audioPath);
                    Uri p = Uri.fromFile(pathfile);
                    statusText.setText(pathfile.getName().substring(0, pathfile.getName().length() - 4));
                    audioPlayer = MediaPlayer.create(activity.getApplicationContext(), p);
                    try
                    {
                        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
                        metadata.setDataSource(audioPath);
                        String stringData = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                        if (stringData != null && stringData != "")
                        {
                            this.artistText.setText(stringData);
                            this.artistText.setVisibility(View.VISIBLE);
                        }
                        else this.artistText.setVisibility(View.GONE);
                        stringData = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        if (stringData != null && stringData != "")
                        {
                            this.trackNameText.setText(stringData);
                            this.trackNameText.setVisibility(View.VISIBLE);
                        }
                        else this.trackNameText.setVisibility(View.GONE);
                        stringData = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                        if (stringData != null && stringData != "")
                        {
                            this.albumText.setText(stringData);
                            this.albumText.setVisibility(View.VISIBLE);
                        }
                        else this.albumText.setVisibility(View.GONE);
                        stringData = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (stringData != null && stringData != "")
                        {
                            this.durationText.setText(CanIds.formatDuration(Integer.parseInt(stringData) / 1000));
                            this.durationText.setVisibility(View.VISIBLE);
                        }
                        else this.durationText.setVisibility(View.GONE);
                        stringData = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                        if (stringData != null && stringData != "")
                        {
                            this.yearText.setText(stringData);
                            this.yearText.setVisibility(View.VISIBLE);
                        }
                        else this.yearText.setVisibility(View.GONE);
                        stringData = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
                        if (stringData != null && stringData != "")
                        {
                            this.composerText.setText(stringData);
                            this.composerText.setVisibility(View.VISIBLE);
                        }
                        else this.composerText.setVisibility(View.GONE);
                        this.fileText.setText(pathfile.getName());

                        byte[] data = metadata.getEmbeddedPicture();
                        if (data != null)
                        {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                            this.artImage.setImageBitmap(bitmap);
                        }
                        else
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                this.artImage.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.media_default_art, null));
                            else
                                this.artImage.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.media_default_art));
                        }
                    }
                    catch (Exception e)
                    {
                        e.toString();
                    }

                    if (mediaListener != null) mediaListener.refreshSelection();
                }
                // The play icon matches a player that is loaded but not started.
                storagePlayButton.setImageResource(android.R.drawable.ic_media_play);
            }
            catch (Exception e)
            {
                e.toString();
            }
        }
    }

    // lower bits of the screen mode: 3 with sub mode 80 = radio wave screen
    public void updateSignalState()
    {
        // Applies the speed rules to the radio panel. Above 10, once the delay has passed, the
        // speed is shown and the latch set. At 0 or below the latch is cleared and the delay
        // reset. In between, the speed is shown only while latched.
        try
        {
            if (hostActivity.vehicleInfo.speed > 10)
            {
                // With delayed checks on, the first seven calls above 10 only count: sleepCounter
                // goes from 0 up to 7, and the eighth call acts. Starting at 7 makes the first
                // call act.
                if (sleepCounter <= 6 && hostActivity.delayedSpeedCheck)
                {
                    sleepCounter++;
                }
                else
                {
                    if (radioPanel != null)
                        radioPanel.speedText.setText("" + hostActivity.vehicleInfo.speed);
                    if (!wasAboveLimit)
                    {
                        wasAboveLimit = true;
                        // onSpeedLimitChanged fires only on a change of the latch, and only while
                        // the radio panel screen is shown.
                        if (radioPanel != null && (hostActivity.screenMode & 0xF) == 3 && (hostActivity.screenMode & 0xF0) == 80)
                            radioPanel.onSpeedLimitChanged();
                    }
                }
            }
            else if (hostActivity.vehicleInfo.speed <= 0)
            {
                if (wasAboveLimit)
                {
                    wasAboveLimit = false;
                    if (radioPanel != null && (hostActivity.screenMode & 0xF) == 3 && (hostActivity.screenMode & 0xF0) == 80)
                        radioPanel.onSpeedLimitChanged();
                }
                // Reset only at a full stop, so slowing to between 1 and 10 keeps the current
                // count.
                sleepCounter = 0;
            }
            else
            {
                if (wasAboveLimit && radioPanel != null)
                {
                    radioPanel.speedText.setText("" + hostActivity.vehicleInfo.speed);
                }
            }
        }
        catch (Exception e1)
        {
            e1.toString();
        }
    }

    /**
     * Steps the TV channel with key 20 (next) or 19 (previous), wrapping at both ends. Keys 15,
     * 100 and 99 are ignored. For example, with 5 channels, next from index 4 goes to 0 and
     * previous from 0 goes to 4.
     */
    public void changeTvChannel(int mode)
    {
        if (mode == 15 || mode == 100 || mode == 99)
            return;
        try
        {
            if (mode == 20)
            {
                // With no channels the key is ignored, since loadTvChannels may leave the count at
                // 0.
                if (tvChannelCount <= 0) return;
                tvChannelIndex++;
                if (tvChannelIndex == tvChannelCount) tvChannelIndex = 0;
                lastChannel = tvChannelIndex;
                // The next-channel path stops the load in progress and blanks the page before
                // loading the new link. The previous-channel path loads the new link directly.
                this.hostActivity.webView.stopLoading();
                this.hostActivity.webView.loadUrl("");
                this.hostActivity.webView.loadUrl(hostActivity.prefs.getString("tvchlink" + tvChannelIndex, ""));
                this.statusText.setText(hostActivity.prefs.getString("tvchname" + tvChannelIndex, ""));
                if (radioPanel != null) radioPanel.onChannelChanged();
                return;
            }

            if (mode != 19 || tvChannelCount <= 0) return;
            if (tvChannelIndex == 0) tvChannelIndex = tvChannelCount;
            tvChannelIndex--;
            lastChannel = tvChannelIndex;

            this.hostActivity.webView.loadUrl(hostActivity.prefs.getString("tvchlink" + tvChannelIndex, ""));
            this.statusText.setText(hostActivity.prefs.getString("tvchname" + tvChannelIndex, ""));
            if (radioPanel != null) radioPanel.onChannelChanged();
        }
        catch (Exception e)
        {
            e.toString();
        }
    }

    /**
     * True when rootPath is set and its partition's total size (getTotalSpace) is above 50000
     * bytes. A missing path gives 0 and so false.
     */
    public boolean hasEnoughSpace()
    {
        try
        {
            if (rootPath != "")
            {
                if (new File(rootPath).getTotalSpace() > 50000L)
                    return true;
            }
        }
        catch (Exception localException2)
        {
            localException2.toString();
        }
        return false;
    }

    // lower bits of the screen mode: 3 with sub mode 64 = full screen video
    public void updateVideoProgress(int videoFlag)
    {
        // Applies the speed rules to the video panel, pausing video above 10 when
        // pauseVideoWhenMoving is set and resuming it only at a full stop. It then honours the
        // two-call skip and refreshes progress or handles the end of the clip.
        try
        {
            if (hostActivity.vehicleInfo.speed > 10)
            {
                if (sleepCounter <= 6 && hostActivity.delayedSpeedCheck)
                {
                    sleepCounter++;
                }
                else
                {
                    if (videoPanel != null)
                        videoPanel.speedText.setText("" + hostActivity.vehicleInfo.speed);
                    // Only video that was playing gets paused and flagged, so the resume at a stop
                    // does not start a clip the user had paused.
                    if (videoView.isPlaying() && hostActivity.pauseVideoWhenMoving)
                    {
                        videoView.pause();
                        videoWasPlaying = true;
                    }
                    if (!wasAboveLimit)
                    {
                        wasAboveLimit = true;
                        // A latch change starts the two-call skip, so the just-paused or
                        // just-resumed view is not read as a finished clip.
                        skipNextUpdate = true;
                        if (videoPanel != null && (hostActivity.screenMode & 0xF) == 3 && (hostActivity.screenMode & 0xF0) == 64)
                            videoPanel.onSpeedLimitChanged();
                    }
                }
            }
            else if (hostActivity.vehicleInfo.speed <= 0)
            {
                if (wasAboveLimit)
                {
                    wasAboveLimit = false;
                    skipNextUpdate = true;
                    // Resumes only what the speed rule paused, then clears the flag, so the resume
                    // happens once.
                    if (videoWasPlaying)
                    {
                        videoView.start();
                        videoWasPlaying = false;
                    }
                    if (videoPanel != null && (hostActivity.screenMode & 0xF) == 3 && (hostActivity.screenMode & 0xF0) == 64)
                        videoPanel.onSpeedLimitChanged();
                }
                sleepCounter = 0;
            }
            else
            {
                if (wasAboveLimit && videoPanel != null)
                {
                    videoPanel.speedText.setText("" + hostActivity.vehicleInfo.speed);
                }
            }
            // Speed handling above runs on every call. Only the progress part below is skipped for
            // two calls.
            if (skipNextUpdate)
            {
                skipNextUpdate = false;
                justSkipped = true;
                return;
            }

            if (justSkipped)
            {
                justSkipped = false;
                return;
            }

            // Nothing more happens without a current path, so an empty list does not auto-advance.
            if (videoPath != "")
            {
                if (this.videoView.isPlaying())
                {
                    this.videoPosition = this.videoView.getCurrentPosition();
                    if (videoFlag == 1)
                    {
                        // Same HH:MM:SS format and percent as updateProgress, written to the video
                        // panel. The panel's icon is also set to pause on every refresh.
                        int totalSecs = this.videoView.getCurrentPosition() / 1000;
                        int totalHrs = totalSecs / 3600;
                        int mins = totalSecs % 3600 / 60;
                        int secs = totalSecs % 60;
                        String minsString;
                        if (totalHrs < 10)
                        {
                            minsString = "" + "0" + totalHrs + ":";
                        }
                        else
                        {
                            minsString = "" + totalHrs + ":";
                        }
                        if (mins < 10)
                        {
                            minsString = minsString + "0" + mins + ":";
                        }
                        else
                        {
                            minsString = minsString + mins + ":";
                        }
                        if (secs < 10)
                        {
                            minsString = minsString + "0" + secs;
                        }
                        else
                        {
                            minsString = minsString + secs;
                        }
                        if (videoPanel != null)
                        {
                            videoPanel.playButton.setImageResource(android.R.drawable.ic_media_pause);
                            videoPanel.timerText.setText(minsString);
                            videoPanel.progressBar.setProgress(this.videoView.getCurrentPosition() * 100 / this.videoView.getDuration());
                        }
                    }
                    else if (videoFlag == 2)
                    {
                        if (this.blinkOn)
                        {
                            this.playButton.setColorFilter(-1);
                            this.blinkOn = false;
                        }
                    }
                }
                else if (!this.videoPaused && !videoWasPlaying)
                {
                    if (videoPanel != null && videoPanel.progressBar.getProgress() != 0)
                        videoPanel.progressBar.setProgress(0);
                    if (videoRepeatMode == 2)
                    {
                        if (videoPanel != null)
                            videoPanel.playButton.setImageResource(android.R.drawable.ic_media_play);
                    }
                    else if (videoRepeatMode == 1)
                    {
                        playVideo();
                    }
                    else if (videoRepeatMode == 0)
                    {
                        playNextVideo();
                    }
                    else
                        playRandomVideo();
                }
                else if (videoFlag == 2)
                {
                    if (this.blinkOn)
                    {
                        this.blinkOn = false;
                        this.playButton.setColorFilter(-1);
                    }
                    else
                    {
                        this.blinkOn = true;
                        this.playButton.setColorFilter(-16777216);
                    }
                }
            }
        }
        catch (Exception localException)
        {
            localException.toString();
        }
    }

    /**
     * Plays the next video with wrap-around, on the same index rules as playNextAudio. It clears
     * the saved position and the paused flag, so playVideo loads the new path from its start.
     */
    public void playNextVideo()
    {
        if (this.fileCount != 0)
        {
            if (this.videoView.isPlaying())
            {
                this.videoView.stopPlayback();
            }

            this.videoPosition = 0;
            this.videoPaused = false;

            if ((this.currentIndex < this.fileCount - 1) && (this.currentIndex >= 0))
            {
                this.currentIndex++;
            }
            else
                this.currentIndex = 0;
            try
            {
                this.videoPath = this.fileList[this.currentIndex].getPath();
                playVideo();
            }
            catch (Exception e)
            {
                String str = this.fileList[this.currentIndex].getName();
                e.toString();
            }
        }
    }

    /**
     * Random pick as in playRandomAudio: one retry on a repeat, and index 0 when the current index
     * is last or out of range. videoPosition is left unchanged.
     */
    public void playRandomVideo()
    {
        if (this.fileCount != 0)
        {
            if (this.videoView.isPlaying())
            {
                this.videoView.stopPlayback();
            }

            int nextIndex = 0;
            this.videoPaused = false;

            if ((this.currentIndex < this.fileCount - 1) && (this.currentIndex >= 0))
            {
                nextIndex = (int) (Math.random() * this.fileCount);
                if (nextIndex == this.currentIndex)
                {
                    nextIndex = (int) (Math.random() * this.fileCount);
                }
            }
            this.currentIndex = nextIndex;
            try
            {
                this.videoPath = this.fileList[this.currentIndex].getPath();
                playVideo();
            }
            catch (Exception e)
            {
                String str = this.fileList[this.currentIndex].getName();
                e.toString();
            }
        }
    }

    /**
     * Previous video with wrap to the last index. It clears videoPaused but not videoPosition.
     */
    public void playPreviousVideo()
    {
        if (this.fileCount != 0)
        {
            if (this.videoView.isPlaying())
            {
                this.videoView.stopPlayback();
            }

            this.videoPaused = false;

            if ((this.currentIndex > 0) && (this.currentIndex < this.fileCount))
            {
                this.currentIndex--;
            }
            else
                this.currentIndex = this.fileCount - 1;

            try
            {
                this.videoPath = this.fileList[this.currentIndex].getPath();
                playVideo();
            }
            catch (Exception e)
            {
                String str = this.fileList[this.currentIndex].getName();
                e.toString();
            }
        }
    }

    /**
     * Pauses the view and sets skipNextUpdate, so the next two updateVideoProgress calls do not
     * read the paused view.
     */
    public void pauseVideo()
    {
        if (videoPanel != null)
            videoPanel.playButton.setImageResource(android.R.drawable.ic_media_play);

        videoView.pause();
        videoPaused = true;
        skipNextUpdate = true;
    }

    /**
     * Starts or resumes videoPath if the file exists and shows its name without the last four
     * characters. skipNextUpdate is set on every call, even with an empty or missing path.
     */
    public void playVideo()
    {
        if (this.videoPath != "")
        {
            File pathfile = new File(this.videoPath);
            if (pathfile.exists())
            {
                this.statusText.setText(pathfile.getName().substring(0, pathfile.getName().length() - 4));
                if (!this.videoView.isPlaying())
                {
                    // A paused clip keeps its loaded source, so start continues from the paused
                    // spot. Otherwise the path is loaded again and plays from its start.
                    if (!this.videoPaused)
                        this.videoView.setVideoPath(videoPath);
                    this.videoView.start();
                    // The panel updates its controls only while full-screen video is on screen;
                    // elsewhere it is not told about playback.
                    if (videoPanel != null && (hostActivity.screenMode & 0xF) == 3 && (hostActivity.screenMode & 0xF0) == 64)
                    {
                        videoPanel.playButton.setImageResource(android.R.drawable.ic_media_pause);
                        videoPanel.onPlaybackStarted();
                    }
                }
                this.videoPaused = false;
            }
        }

        skipNextUpdate = true;
    }

    /**
     * Adds the file to fileList when there is room (fewer than 300) and its last three characters
     * exactly match an accepted audio extension. The check is case-sensitive and includes ogg and
     * wav in lower and upper case. currentIndex moves to the file if it is the saved audioPath.
     */
    public boolean addAudioFile(File file)
    {
        if (this.fileCount < 300)
        {
            String str1 = file.getName();
            if (str1.length() > 4)
            {
                String str2 = "" + str1.charAt(str1.length() - 3);
                str2 += str1.charAt(str1.length() - 2);
                str2 += str1.charAt(str1.length() - 1);
                if ((str2.equals("")) || (str2.equals("")) || (str2.equals("")) || (str2.equals(""))
                        || (str2.equals("")) || (str2.equals("")) || (str2.equals("")) || (str2.equals(""))
                        || (str2.equals("ogg")) || (str2.equals("OGG"))
                        || (str2.equals("wav")) || (str2.equals("WAV")))
                {
                    this.fileList[this.fileCount] = file;
                    if (this.audioPath.equals(file.getPath()))
                        this.currentIndex = this.fileCount;
                    this.fileCount++;
                    return true;
                }
            }
        }
        return false;
    }
}
