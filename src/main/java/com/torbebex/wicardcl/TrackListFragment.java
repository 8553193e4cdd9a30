/*
 * Shows the audio browser listing held in host.settings.pathList as up to 200 rows, each an icon
 * button plus a name label. Tapping a folder opens its contents, tapping a file plays it, and
 * long-pressing a file opens the track option menu. onViewCreated binds the row views only when
 * settings.sourceMode is nonzero and then calls refreshTracks. refreshTracks fills one row per
 * entry up to the first empty path, hides the rest, and shortly afterwards calls highlightCurrent.
 * highlightCurrent colours and scrolls to the playing file, or else to the folder holding it, and
 * tints the storage back button when neither is listed.
 */
package com.torbebex.wicardcl;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.File;

public class TrackListFragment  extends Fragment {
    View rootView;
    AppState host;
    /**
     * Parallel arrays of 200 row views, where row i shows pathList[i]. They are created in
     * onViewCreated only when sourceMode is nonzero, and refreshTracks and highlightCurrent both
     * need them.
     */
    ImageButton[] playButtons;
    TextView[] nameViews;
    ScrollView scrollView;
    public TrackListFragment(AppState mapHost) {
        host = mapHost;
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_scrolling_tlist, container, false);
    }
    /**
     * Walks pathList from the start until 200 rows or the first empty entry. Each row gets a
     * folder or audio icon and listeners that capture that entry's File.
     */
    public void refreshTracks(){
        int si = 0;
        int audioIndex = 0;
        while(si<200 && host.settings.pathList[si]!=""){
            try {
                File file = new File(host.settings.pathList[si]);
                nameViews[si].setText(file.getName());
                if(file.isDirectory()){
                    //set player icon as folder
                    playButtons[si].setImageResource(android.R.drawable.sym_contact_card);
                    // Clears any long-press listener left from when this row last showed a file,
                    // since rows are reused on every refresh.
                    nameViews[si].setOnLongClickListener(null);
                    nameViews[si].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //browse folder content
                            host.settings.loadAudioList(file);
                        }
                    });
                }else{
                    // Index among audio files only, skipping folders: for entries folder, song,
                    // song, the two songs get 0 and 1. Playback uses it as currentIndex and the
                    // long-press menu as deleteCount.
                    final int playIndex = audioIndex;
                    audioIndex ++;
                    File parent = file.getParentFile();
                    //set player icon as audiofile
                    playButtons[si].setImageResource(android.R.drawable.ic_menu_slideshow);
                    nameViews[si].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //play the file
                            try {
                                // The settings hold a single player, so any existing one is
                                // stopped and released before the new path is played.
                                if (host.settings.audioPlayer != null) {
                                    host.settings.audioPlayer.stop();
                                    host.settings.audioPlayer.release();
                                    host.settings.audioPlayer = null;
                                }
                                host.settings.audioPaused = false;
                                host.settings.currentIndex = playIndex;
                                host.settings.audioPath = file.getPath();
                                host.settings.playAudio();
                                logError("Pl:" + host.settings.audioPath);
                            }catch(Exception cope){
                                logError("Coperr:" +file.getName()+ cope.toString());
                            }
                        }
                    });
                    nameViews[si].setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            //select the file and show its menu
                            host.settings.currentFile = file;
                            host.settings.deleteCount = playIndex;
                            host.settings.parentDir = parent;
                            host.screenState.trackFavButton.setText((host.settings.audioSourceMode==3)?R.string.remfromfav:R.string.addtofav);
                            host.screenState.trackInsertButton.setVisibility((host.settings.audioSourceMode==1)?View.VISIBLE:View.GONE);
                            host.screenState.trackOptionMenu.setVisibility(View.VISIBLE);
                            return true;
                        }
                    });
                }
            }catch(Exception ferr){
                logError("Ferr3:"+ferr.toString());
            }
            // The row is shown even if filling it failed, since the try covers only the row's
            // contents.
            playButtons[si].setVisibility(View.VISIBLE);
            nameViews[si].setVisibility(View.VISIBLE);
            si++;
        }
        // Rows past the list are hidden so stale entries from a longer previous listing disappear.
        while(si<200){
            //hide others
            playButtons[si].setVisibility(View.GONE);
            nameViews[si].setVisibility(View.GONE);
            si++;
        }
        // highlightCurrent scrolls to row positions taken from getTop, which only reflect the
        // newly shown rows after layout. Posting the call 100 ms later on this thread's looper
        // runs it after the current pass.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                highlightCurrent();
            }
        }, 100);
    }
    /**
     * isRoot starts false only while a player exists with a non-empty path, and it becomes true
     * once a row is highlighted. After both searches it is still false only when neither the
     * playing track nor its folder is in this listing.
     */
    public void highlightCurrent(){
        boolean isRoot = true;
        if(host.settings.audioPlayer!=null && host.settings.audioPath!="")
            isRoot = false;
        scrollView.computeScroll();
        for(int i=0;i<200 && host.settings.pathList[i]!="";i++) {
            // At most one row is highlighted, because isRoot turns true on the first match. Every
            // other row is reset to white, which clears earlier highlights.
            if (!isRoot && host.settings.pathList[i].equals(host.settings.audioPath)) {
                nameViews[i].setTextColor(0xff9af4ff);
                LinearLayout curParent = (LinearLayout)nameViews[i].getParent();
                scrollView.smoothScrollTo(0, curParent.getTop());
                isRoot = true;
            } else {
                nameViews[i].setTextColor(0xffffffff);
            }
        }
        if(!isRoot) { //highlight current dir
            // Falls back to the playing file's parent folder, for a listing that shows that folder
            // rather than its tracks.
            String playingDir = (new File(host.settings.audioPath)).getParent();
            for(int i=0;i<200 && host.settings.pathList[i]!="";i++) {
                if (host.settings.pathList[i].equals(playingDir)) {
                    nameViews[i].setTextColor(0xff9af4ff);
                    LinearLayout curParent = (LinearLayout) nameViews[i].getParent();
                    scrollView.smoothScrollTo(0, curParent.getTop());
                    isRoot = true;
                    break;
                }
            }
        }
        if(!isRoot) { //scroll list to initial
            scrollView.scrollTo(0,0);
        }
        //show playing:
        if(!isRoot && host.screenState.storageBackButton.getVisibility() == View.VISIBLE) {
            // The back button turns blue only when the playing track lies outside this listing and
            // the button is shown; otherwise it is reset to white.
            host.screenState.storageBackButton.setColorFilter(0xFF0000FF);
        }else
            host.screenState.storageBackButton.setColorFilter(0xFFFFFFFF);
    }
    public void logError(String errMsg){
        LicenseUtil.logMessage(errMsg);
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
        try {
            scrollView = (ScrollView) view.findViewById(R.id.tracklistScrollView);
            // With sourceMode zero the row arrays stay null and the list is never filled.
            if (host.settings.sourceMode != 0) {
                playButtons = new ImageButton[200];
                nameViews = new TextView[200];
                for (int i = 0; i < 200; i++) {
                    // Row ids are looked up by name: ico<i> for the icon and t<i> for the label.
                    playButtons[i] = rootView.findViewById(rootView.getResources().getIdentifier("ico" + i, "id", host.activity.getPackageName()));
                    nameViews[i] = rootView.findViewById(rootView.getResources().getIdentifier("t" + i, "id", host.activity.getPackageName()));
                }
                refreshTracks();
            }
        } catch (Exception e) {
            logError("err" + e.toString());
        }
    }
}
