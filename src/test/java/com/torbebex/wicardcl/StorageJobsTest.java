package com.torbebex.wicardcl;

import static com.torbebex.wicardcl.MediaJobsTest.click;
import static com.torbebex.wicardcl.MediaJobsTest.open;
import static com.torbebex.wicardcl.MediaJobsTest.shown;
import static com.torbebex.wicardcl.Host.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest {
    File sd;

    @Before
    public void storage() {
        sd = Environment.getExternalStorageDirectory();
        // every file plays for 3 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    File file(String path) throws IOException {
        File f = new File(sd, path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[16]);
        }
        return f;
    }

    /** The visible row (t0..t199) of a list showing this name. */
    static TextView row(MainActivity a, String name) {
        if (!row(a, name, false)) {
            throw new AssertionError("no row " + name);
        }
        return found;
    }

    static TextView found;

    static boolean row(MainActivity a, String name, boolean unused) {
        for (int i = 0; i < 200; i++) {
            TextView t = a.findViewById(Host.id("t" + i));
            if (t != null && t.isShown() && t.getText().toString().equals(name)) {
                found = t;
                return true;
            }
        }
        return false;
    }

    static String title(MainActivity a) {
        return text(a, R.id.tv_menu1_mediatext);
    }

    /** Job 11: local audio: search, favourites, qsdmusic folders, transport, seek, options. */
    @Test
    public void storageAudio() throws Exception {
        file("qsdmusic/one.mp3");
        file("qsdmusic/two.mp3");
        file("qsdmusic/Rock/three.mp3");
        MainActivity a = open(Host.NONE);
        click(a, R.id.button3);
        click(a, R.id.btn_menu3_storage);
        // the first list is the MediaStore search: nothing indexed, nothing plays
        assertEquals("Search results", text(a, R.id.tv_folder));
        assertEquals("", title(a));
        click(a, R.id.btn_menu3_storage_dir);
        assertEquals("Favourites", text(a, R.id.tv_folder));
        click(a, R.id.btn_menu3_storage_dir);
        assertEquals("Internal Storage", text(a, R.id.tv_folder));
        String first = title(a);
        assertTrue(a.radio.audioPlayer.isPlaying());
        click(a, R.id.btn_menu3_storage_nxt);
        assertNotEquals(first, title(a));
        click(a, R.id.btn_menu3_storage_pre);
        assertEquals(first, title(a));
        click(a, R.id.btn_menu3_storage_play);
        assertFalse(a.radio.audioPlayer.isPlaying());
        click(a, R.id.btn_menu3_storage_play);
        assertTrue(a.radio.audioPlayer.isPlaying());
        SeekBar seek = a.findViewById(R.id.sb_menu3_storage_progress);
        seek.setProgress(10); // 300 ms of the 3 s track, far from the time played so far
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        Host.run(100); // the seek completes, then it plays on
        assertEquals(400, a.radio.audioPlayer.getCurrentPosition(), 100);
        click(a, R.id.iv_menu3_storage_art);
        assertTrue(shown(a, R.id.menu3_storage_trackinfo));
        assertEquals(first + ".mp3", text(a, R.id.trackinf_file));
        click(a, R.id.iv_menu3_storage_art);
        // a folder opens, a file's menu adds it to the favourites
        row(a, "Rock").performClick();
        Host.run(300);
        assertEquals("Rock", text(a, R.id.tv_folder));
        row(a, "three.mp3").performLongClick();
        assertTrue(shown(a, R.id.track_option_menu));
        click(a, R.id.track_option_menu_fav);
        click(a, R.id.btn_menu3_storage_back);
        assertEquals("Internal Storage", text(a, R.id.tv_folder));
        row(a, "one.mp3").performLongClick();
        click(a, R.id.track_option_menu_share);
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/mpeg3", share.getType());
        // the receiving app opens the file through the stream's content URI
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(new File(sd, "qsdmusic/one.mp3").length(), a.getContentResolver().openInputStream(stream).available());
        // delete asks for a long press; the long press deletes
        row(a, "two.mp3").performLongClick();
        click(a, R.id.track_option_menu_delete);
        assertTrue(new File(sd, "qsdmusic/two.mp3").exists());
        a.findViewById(R.id.track_option_menu_delete).performLongClick();
        Host.run(300);
        assertFalse(new File(sd, "qsdmusic/two.mp3").exists());
        // USB (no stick here), search, then the favourites list holds three.mp3
        for (int i = 0; i < 3; i++) {
            click(a, R.id.btn_menu3_storage_dir);
        }
        assertEquals("Favourites", text(a, R.id.tv_folder));
        assertTrue(row(a, "three.mp3").isShown());
    }

    /** The mode button cycles shuffle, loop, no repeat, random; a track's end follows the mode. */
    @Test
    public void trackEndFollowsRepeatMode() throws Exception {
        file("qsdmusic/one.mp3");
        file("qsdmusic/two.mp3");
        MainActivity a = open(Host.NONE);
        click(a, R.id.button3);
        click(a, R.id.btn_menu3_storage);
        click(a, R.id.btn_menu3_storage_dir);
        click(a, R.id.btn_menu3_storage_dir);
        String first = title(a);
        Host.run(3500); // mode 0: the next track
        String second = title(a);
        assertNotEquals(first, second);
        click(a, R.id.btn_menu3_storage_mode);
        assertEquals(1, a.radio.audioMode);
        Host.run(3500); // mode 1: the same track again
        assertEquals(second, title(a));
        assertTrue(a.radio.audioPlayer.isPlaying());
        click(a, R.id.btn_menu3_storage_mode);
        assertEquals(2, a.radio.audioMode);
        Host.run(3500); // mode 2: stops
        assertEquals(second, title(a));
        assertFalse(a.radio.audioPlayer.isPlaying());
        click(a, R.id.btn_menu3_storage_mode);
        click(a, R.id.btn_menu3_storage_mode);
        assertEquals(0, a.radio.audioMode);
    }

    /** Job 12: videos of qsdvideo: play in the frame, full screen, the speed lock; share, delete. */
    @Test
    public void video() throws Exception {
        file("qsdvideo/trip.mp4");
        file("qsdvideo/park.mp4");
        MainActivity a = open(Host.NONE);
        click(a, R.id.button3);
        click(a, R.id.btn_menu3_video);
        View list = a.findViewById(R.id.frame_vlist);
        assertEquals("Internal Storage", text(list, R.id.tv_folder));
        row(a, "park.mp4").performClick();
        Host.run(600);
        assertEquals("park", title(a));
        assertTrue(a.radio.videoView.isPlaying());
        click(a, R.id.con_menu3_vid_frame_full);
        assertTrue(a.appState.radioVisible); // full screen
        click(a, R.id.con_menu3_vid_frame_full);
        assertFalse(a.appState.radioVisible); // back in the frame
        // above 90 km/h the video is hidden behind the speed and a safety note; at a stop it comes back
        drive(30); // 108 km/h
        assertTrue(shown(a, R.id.tv_video_safety));
        assertEquals("108", text(a, R.id.tv_video_speed));
        assertEquals(0f, a.radio.videoView.getAlpha(), 0);
        drive(0);
        assertFalse(shown(a, R.id.tv_video_safety));
        assertEquals(1f, a.radio.videoView.getAlpha(), 0);
        row(a, "trip.mp4").performLongClick();
        assertTrue(shown(a, R.id.vid_option_menu));
        click(a, R.id.vid_option_menu_share);
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        row(a, "trip.mp4").performLongClick();
        a.findViewById(R.id.vid_option_menu_delete).performLongClick();
        Host.run(300);
        assertFalse(new File(sd, "qsdvideo/trip.mp4").exists());
        assertTrue(row(a, "park.mp4").isShown());
        // no USB stick: an empty list
        click(a, R.id.btn_menu3_vid_dir);
        assertEquals("USB Flash Memory", text(list, R.id.tv_folder));
        assertFalse(row(a, "park.mp4", false));
    }

    /** A GPS fix at this speed in m/s, then three seconds of driving. */
    static void drive(float speed) {
        Host.gps(51.5, speed / 100.0, speed, 5); // somewhere else each time
        Host.run(3000);
    }

    /** Job 13: web TV channels from prefs: play, add, edit, delete, full screen. */
    @Test
    public void webTv() {
        MainActivity a = open(Host.NONE);
        click(a, R.id.button3);
        click(a, R.id.btn_menu3_tv);
        // the English defaults, without the internet radio entry of car links
        assertEquals(5, Host.prefs().getInt("totaltvch", -1));
        assertEquals("TSC", Host.prefs().getString("tvchname0", ""));
        tvRow(a, "TED").performClick();
        Host.run(300);
        assertEquals("http://www.parsatv.com/embed.php?name=TED", shadowOf(a.appState.tvWebView).getLastLoadedUrl());
        assertEquals("TED", title(a));
        click(a, R.id.btn_tv_addch);
        fill("News", "http://127.0.0.1/news", DialogInterface.BUTTON_POSITIVE);
        assertEquals(6, Host.prefs().getInt("totaltvch", -1));
        tvRow(a, "News").performLongClick();
        fill("News 2", "http://127.0.0.1/news2", DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://127.0.0.1/news2", Host.prefs().getString("tvchlink5", ""));
        tvRow(a, "TSC").performLongClick();
        fill(null, null, DialogInterface.BUTTON_NEGATIVE); // delete
        assertEquals(5, Host.prefs().getInt("totaltvch", -1));
        assertEquals("TED", Host.prefs().getString("tvchname0", ""));
        assertEquals("News 2", Host.prefs().getString("tvchname4", ""));
        assertEquals(0xFF9AF4FF, tvRow(a, "TED").getCurrentTextColor()); // the playing channel moved up with its row
        click(a, R.id.btn_tv_full);
        assertTrue(a.appState.tvVisible);
    }

    static TextView tvRow(MainActivity a, String name) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tvlistScrollView)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView t = (TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(1);
            if (t.getText().toString().equals(name)) {
                return t;
            }
        }
        throw new AssertionError("no channel " + name);
    }

    /** Types into the channel dialog and presses one of its buttons. */
    static void fill(String name, String link, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (name != null) {
            ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
            ((EditText) form.getChildAt(0)).setText(name);
            ((EditText) form.getChildAt(2)).setText(link);
        }
        dialog.getButton(button).performClick();
        Host.run(300);
    }
}
