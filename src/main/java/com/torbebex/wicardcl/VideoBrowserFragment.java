/*
 * Shows a scrolling list of video files and folders taken from host.settings.pathList, drives
 * playback through host.settings, and offers share, copy and delete on a long-pressed file.
 * onViewCreated finds every view and wires the option menu, then calls bindControls, which wires
 * the media buttons and fills the list. The list is filled by showDirectory (one folder) or
 * showFlatList (mode 2), and both end with highlightCurrentItem. Long-pressing a file row stores
 * currentFile, deleteCount and parentDir in host.settings. The option menu buttons then act on
 * those stored values and finish by calling updateControlVisibility.
 */
package com.torbebex.wicardcl;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * A fragment whose state lives almost entirely in host.settings, so list contents, the playing
 * path and the selected file outlive any single fill of the rows.
 */
public class VideoBrowserFragment extends Fragment {

    AppState host;
    /**
     * Every method reaches the activity, shared settings, the loading view and the video layout
     * helpers through this AppState, so it must be supplied before the view is created.
     */
    public VideoBrowserFragment(AppState app) {
        host=app;
    }

    View rootView;
    int position=0;

    //UI
    ImageButton prevButton, nextButton, playButton, backButton, directoryButton, homeButton, modeButton;
    /**
     * Parallel row arrays: row i shows pathList[i] as an icon plus a label, and rows are reused,
     * with their listeners replaced, each time the list is filled.
     */
    ImageButton[] iconButtons;
    TextView[] labelViews;
    TextView timerText;
    SeekBar progressBar;
    TextView speedText, kmphText, safetyText, folderLabel;
    ImageView lockView;
    ScrollView listScroll;
    LinearLayout optionMenu;
    Button deleteButton, insertButton,cancelButton, shareButton;
    FrameLayout videoFrame;

    /**
     * Only inflates the layout; all view lookup and wiring happens later in onViewCreated.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_scrolling_vlist, container, false);
    }

    /**
     * Copies the long-pressed file into a qsdvideo folder under legacyRoot or sdRoot, keeping its
     * subfolder path relative to storageRoot.
     */
    public void copyCurrentFile()
    {
        host.loadingView.setVisibility(View.VISIBLE);
        // The copy is posted 200 ms later on this thread's Handler so the loading view set visible
        // above can be drawn before the copy blocks the thread.
        Handler x = new Handler();

        x.postDelayed(new Runnable() {

            @Override

            public void run() {
                try {

                    String newDest="";
                    // Strips storageRoot from the parent path to get the relative subfolder. For
                    // example, with storageRoot "/mnt/usb" and file "/mnt/usb/trip/a.mp4", path is
                    // "/trip" and the target becomes legacyRoot + "qsdvideo/trip/a.mp4" (or the
                    // sdRoot form).
                    String path=host.settings.currentFile.getParent().replace(host.settings.storageRoot, "");

                    if (path != "") {
                        if (host.settings.legacyStorage)
                            newDest = host.settings.legacyRoot + "qsdvideo" + path;
                        else
                            newDest = MediaPlaybackController.sdRoot() + "qsdvideo" + path;
                        File newDir = new File(newDest);
                        // mkdirs also creates any missing intermediate folders, and its boolean
                        // result is not checked here.
                        if (!newDir.exists()) newDir.mkdirs();
                        File destFile = new File(newDest + "/" + host.settings.currentFile.getName());
                        LicenseUtil.copyFile(host.settings.currentFile, destFile);

                    } else {
                        // This branch handles a file that sits directly in storageRoot, so it goes
                        // straight into the top of qsdvideo.
                        File destFile;
                        if (host.settings.legacyStorage)
                            destFile = new File(host.settings.legacyRoot + "qsdvideo/" + host.settings.currentFile.getName());
                        else
                            destFile = new File(MediaPlaybackController.sdRoot() + "qsdvideo/" + host.settings.currentFile.getName());
                        LicenseUtil.copyFile(host.settings.currentFile, destFile);
                    }
                    logMessage("Cop:" + host.settings.currentFile.getName());
                    showToast(host.activity.getResources().getString(R.string.done));
                } catch (Exception err) {
                    logMessage("Coperr:" + host.settings.currentFile.getName()+err.toString());
                }
                // Sits outside the try, so the loading view is hidden whether or not the copy
                // succeeded.
                host.loadingView.setVisibility(View.GONE);
            }
        }, 200);
    }
    /**
     * Deletes host.settings.currentFile, stops playback if it is affected, and reloads the list so
     * the rows no longer show the removed entry.
     */
    public void deleteCurrentFile()
    {
        try {
            logMessage("Del1:"+host.settings.currentFile.getPath());
            File ff=new File(host.settings.storageRoot);

            // Only paths containing the storage root's folder name or "/qsdvideo" are deleted. Any
            // other path does nothing and shows no toast.
            if (host.settings.currentFile.getPath().contains("/" + ff.getName()) || host.settings.currentFile.getPath().contains("/qsdvideo"))
            {

                boolean deleted;
                // When deleteCount equals 10000, currentFile is handled as a possible folder.
                // Playback is cleared if videoPath lies under currentFile's path plus "/", and the
                // list reloads from currentFile's own parent. Otherwise only an exact path match
                // clears playback, and the stored parentDir is reloaded.
                if (host.settings.deleteCount == 10000)
                {
                    // The parent is read before deleting because currentFile is still needed to
                    // locate it.
                    File parentDir = host.settings.currentFile.getParentFile();
                    if (host.settings.videoPath.contains(host.settings.currentFile.getPath() + "/"))
                    {
                        if (host.settings.videoView.isPlaying())
                            host.settings.videoView.stopPlayback();
                        host.settings.videoPath = "";
                        host.settings.videoPaused = false;
                    }
                    logMessage("Del1:"+host.settings.currentFile.getName());
                    // File.delete reports failure by returning false rather than throwing, and it
                    // also returns false for a non-empty directory.
                    deleted = host.settings.currentFile.delete();
                    host.settings.loadVideoList(parentDir);

                }
                else {
                    // Playback is stopped and videoPath cleared before the delete, so the player
                    // is not left pointing at a removed file.
                    if (host.settings.videoPath.equals(host.settings.currentFile.getPath())) {
                        if (host.settings.videoView.isPlaying())
                            host.settings.videoView.stopPlayback();
                        host.settings.videoPath = "";
                        host.settings.videoPaused = false;
                    }
                    logMessage("Del2:"+host.settings.currentFile.getName());
                    deleted = host.settings.currentFile.delete();
                    host.settings.loadVideoList(host.settings.parentDir);
                }
                // The done toast depends only on delete's result; a false result is logged
                // instead.
                if (deleted)
                    showToast(host.activity.getResources().getString(R.string.done));
                else
                    logMessage("Delerr:" + host.settings.currentFile.getName());
            }

        }
        catch (Exception err)
        {
            logMessage("Delerr:" + host.settings.currentFile.getName()+err.toString());

        }
    }
    /**
     * Fills the reusable rows from pathList for one folder and rebinds their listeners. The list
     * ends at the first empty entry or at the end of pathList.
     */
    public void showDirectory(File dir)
    {
        // Mode 1 labels its root folder "USB Flash Memory". Other modes label a folder named
        // "qsdvideo" as "Internal Storage". Any other folder shows its own name.
        if (host.settings.videoSourceMode == 1)
        {
        File ff = new File(host.settings.storageRoot);
        if (dir.getName().equals(ff.getName())) folderLabel.setText("USB Flash Memory");
        else folderLabel.setText(dir.getName());
        }
    else {
        if (dir.getName().equals("qsdvideo"))
            folderLabel.setText("Internal Storage");
        else folderLabel.setText(dir.getName());
    }
        // Each source root is matched with and without a trailing slash. At a root there is no
        // parent to go up to within the source, so back and home are hidden.
        if (dir.getPath().equals(host.settings.storageRoot+"/") || dir.getPath().equals(host.settings.storageRoot) || dir.getPath().equals(MediaPlaybackController.sdRoot() + "qsdvideo/") || dir.getPath().equals(MediaPlaybackController.sdRoot() + "qsdvideo") || dir.getPath().equals(host.settings.legacyRoot+"qsdvideo/") || dir.getPath().equals(host.settings.legacyRoot+"qsdvideo"))
        {
            backButton.setVisibility(View.GONE);
            homeButton.setVisibility(View.GONE); }
        else {
            // The back listener is rebound on every call, so it always points at the parent of the
            // folder currently shown.
            final File parentDir = new File(dir.getParent());

            backButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    host.settings.loadVideoList(parentDir);
                }
            });

            backButton.setVisibility(View.VISIBLE);
            homeButton.setVisibility(View.VISIBLE);
        }
        // cntr counts only file rows, which makes cntr1 a file's rank among files with folders
        // skipped. For entries [clips/, a.mp4, b.mp4], a gets 0 and b gets 1.
        int cntr=0;
        int i = 0;
        for (; i < host.settings.pathList.length; i++)
        {
            if (host.settings.pathList[i]=="") {break;}
            try {
                final File mFile = new File(host.settings.pathList[i]);

                labelViews[i].setText(mFile.getName());

                // Folder rows get a click that opens the folder through loadVideoList, which in
                // turn refills the rows.
                if (mFile.isDirectory()) {
                    iconButtons[i].setImageResource(android.R.drawable.sym_contact_card);
                    labelViews[i].setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            host.settings.loadVideoList(mFile);
                        }
                    });
                }

                else{
                    // The counter is copied into a final local because the anonymous listeners can
                    // only capture effectively final values.
                    final int cntr1=cntr;
                    cntr=cntr+1;

                    final File parentDir=mFile.getParentFile();
                    iconButtons[i].setImageResource(android.R.drawable.ic_menu_slideshow);
                    labelViews[i].setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            // Stops the current video, resets the pause flag and position to start
                            // fresh, and plays the tapped path. currentIndex is set 1-based, so
                            // b.mp4 in the example above gets 2.
                            try {
                                if (host.settings.videoView.isPlaying())
                                    host.settings.videoView.stopPlayback();
                                host.settings.videoPath = mFile.getPath();
                                host.settings.videoPaused = false;
                                host.settings.videoPosition = 0;
                                host.settings.playVideo();
                                host.settings.currentIndex = cntr1+1;
                            }
                            catch (Exception err)
                            {
                                logMessage("verr:" + mFile.getName()+err.toString());
                            }
                        }
                    });
                    labelViews[i].setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View v) {

                            // Long press records the selection in shared settings for the option
                            // menu buttons. Insert (copy) is only offered in mode 1, because it
                            // copies into the qsdvideo folders.
                            host.shrinkVideoView();
                            host.settings.currentFile=mFile;
                            // deleteCount takes the file's 0-based rank among the listed files.
                            host.settings.deleteCount=cntr1;
                            host.settings.parentDir=parentDir;
                            if (host.settings.videoSourceMode==1 )
                                insertButton.setVisibility(View.VISIBLE);
                            else  insertButton.setVisibility(View.GONE);
                            optionMenu.setVisibility(View.VISIBLE);
                            return true;
                        }
                    });
                }

            } catch (Exception e) {
                // A row whose setup throws is logged but is still made visible at the lines below.
                logMessage("Ferr3:" + e.toString());
            }
            iconButtons[i].setVisibility(View.VISIBLE);
            labelViews[i].setVisibility(View.VISIBLE);
        }
        // hide the rows after the last listed entry
        for (; i < host.settings.pathList.length; i++)
        {
            iconButtons[i].setVisibility(View.GONE);
            labelViews[i].setVisibility(View.GONE);
        }
        highlightCurrentItem();
    }
    /**
     * Like showDirectory, but every entry is treated as a file. The folder label becomes "List",
     * there is no folder navigation, and insert is always hidden.
     */
    public void showFlatList()
    {
        folderLabel.setText("List");
        backButton.setVisibility(View.GONE);
        homeButton.setVisibility(View.GONE);
        int cntr=0;
        int i = 0;
        for (; i < host.settings.pathList.length; i++)
        {

            if (host.settings.pathList[i]=="") {break;}
            try {
                final File mFile = new File(host.settings.pathList[i]);

                labelViews[i].setText(mFile.getName());
                final File parentDir=mFile.getParentFile();
                // As in showDirectory, each row captures its own rank; here folders are never
                // skipped, so cntr1 equals the row index i.
                final int cntr1=cntr;
                cntr=cntr+1;
                iconButtons[i].setImageResource(android.R.drawable.ic_menu_slideshow);
                labelViews[i].setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        try {
                            if (host.settings.videoView.isPlaying())
                                host.settings.videoView.stopPlayback();
                            host.settings.videoPath = mFile.getPath();
                            host.settings.videoPaused = false;
                            host.settings.videoPosition = 0;
                            host.settings.playVideo();
                            host.settings.currentIndex = cntr1+1;
                        }
                        catch (Exception err)
                        {
                            logMessage("verr:" + mFile.getName()+err.toString());
                        }
                    }
                });

                labelViews[i].setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {

                        host.shrinkVideoView();
                        host.settings.currentFile=mFile;
                        host.settings.deleteCount=cntr1;
                        host.settings.parentDir=parentDir;
                        insertButton.setVisibility(View.GONE);
                        optionMenu.setVisibility(View.VISIBLE);
                        return true;
                    }
                });
            } catch (Exception e) {
                logMessage("Ferr3:" + e.toString());
            }
            iconButtons[i].setVisibility(View.VISIBLE);
            labelViews[i].setVisibility(View.VISIBLE);
        }
        // hide the rows after the last listed entry
        for (; i < host.settings.pathList.length; i++)
        {
            iconButtons[i].setVisibility(View.GONE);
            labelViews[i].setVisibility(View.GONE);
        }
        highlightCurrentItem();
    }
    /**
     * Restores the player layout after the option menu closes or the list is rebuilt, and clears
     * videoCollapsed.
     */
    public void updateControlVisibility()

    {
        host.videoCollapsed=false;

        // While tvPaused is set, the video is kept laid out but made fully transparent, and the
        // speed and safety texts are shown in its place.
        if (host.settings.tvPaused) {
            if (host.radioVisible)
                host.layoutVideo(videoFrame);
            host.settings.videoView.setAlpha(0);

            speedText.setVisibility(View.VISIBLE);
            kmphText.setVisibility(View.VISIBLE);
            safetyText.setVisibility(View.VISIBLE);
        }
        else{safetyText.setVisibility(View.GONE);
            kmphText.setVisibility(View.GONE);
            speedText.setVisibility(View.GONE);
            // When the radio view is visible, the video is expanded rather than laid out into
            // videoFrame.
            if (host.radioVisible)
                host.expandVideoView();
            else host.layoutVideo(videoFrame);
            host.settings.videoView.setAlpha(1);
        }

    }
    // Highlights the playing file, or else the folder that contains it
    public void highlightCurrentItem()
    {int found=0;
        // With no video path set, found starts at 1, which skips both searches and leaves the
        // scroll position alone.
        if (host.settings.videoPath == "") found=1;

        listScroll.computeScroll();

        for (int i=0;i<host.settings.pathList.length;i++)
        {
            if (host.settings.pathList[i]=="") break;
            // The first exact match is tinted 0xFF9AF4FF and scrolled to the top of its row. Every
            // other row, including later ones once found is 1, is reset to white, which clears the
            // tint left over from an earlier fill.
            if (found==0 && host.settings.pathList[i].equals(host.settings.videoPath))
            {
                labelViews[i].setTextColor(0xFF9AF4FF);
                LinearLayout vwParentRow = (LinearLayout) labelViews[i].getParent();
                listScroll.smoothScrollTo(0, vwParentRow.getTop());

                found=1;
            }
            else labelViews[i].setTextColor(Color.WHITE);
        }
        // If the playing file isn't listed, the folder that holds it is highlighted instead. For
        // example, playing "/mnt/usb/trip/a.mp4" while the root is listed highlights the
        // "/mnt/usb/trip" row.
        if (found==0)
        {
            File f = new File(host.settings.videoPath);
            String parent=f.getParent();
            for (int i=0;i<host.settings.pathList.length;i++)
            {
                if (host.settings.pathList[i]=="") break;
                if (host.settings.pathList[i].equals(parent))
                {
                    labelViews[i].setTextColor(0xFF9AF4FF);
                    LinearLayout vwParentRow = (LinearLayout) labelViews[i].getParent();
                    listScroll.smoothScrollTo(0, vwParentRow.getTop());
                    found=1;
                    break;
                }

            }
        }
        // With no match at all, the list returns to the top.
        if (found==0) listScroll.scrollTo(0, 0);

        // When nothing matched and back is shown, the back button is tinted blue; otherwise its
        // tint is reset to white.
        if (found==0 && backButton.getVisibility()==View.VISIBLE) backButton.setColorFilter(0xFF0000FF);
        else backButton.setColorFilter(Color.WHITE);
    }
    public void logMessage(String msg)
    {
        LicenseUtil.logMessage(msg);
    }
    /**
     * Sends the selected file through a chooser, using a content URI from the FileProvider
     * authority declared for this app rather than a raw file path.
     */
    public void shareCurrentFile()
    {
        try {
            logMessage("sh:"+host.settings.currentFile.getPath());
            Intent share = new Intent("android.intent.action.SEND");
            Uri uri = FileProvider.getUriForFile(host.activity, "com.torbebex.wicardcl.files", host.settings.currentFile);
            String mime="*/*";
            if (host.settings.currentFile.getPath().substring(host.settings.currentFile.getPath().length()-3).toLowerCase().equals("mp4"))
                mime="video/mpeg";
            share.setType(mime);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant lets the receiving app open the content URI it is handed.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            host.activity.startActivity(Intent.createChooser(share, "Share file using"));
        } catch (Exception err) {
            logMessage("Delerr:" + host.settings.currentFile.getName()+err.toString());

        }
    }
    public void showToast(String message)
    {
        Toast.makeText(host.activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
    /**
     * Finds all views, wires the option menu and the lock view, then calls bindControls last,
     * because bindControls uses every view found here.
     */
    @Override
    public void onViewCreated(
            @NonNull View view,
            @Nullable Bundle savedInstanceState
    ) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        try {

            listScroll = (ScrollView) view.findViewById(R.id.vlistScrollView);

            progressBar = (SeekBar) rootView.findViewById(R.id.sb_menu3_vid_progress);
            timerText = (TextView) rootView.findViewById(R.id.tv_menu3_vid_timer);
            speedText = (TextView) rootView.findViewById(R.id.tv_video_speed);
            kmphText = (TextView) rootView.findViewById(R.id.tv_video_kmph);
            safetyText = (TextView) rootView.findViewById(R.id.tv_video_safety);
            videoFrame = (FrameLayout) rootView.findViewById(R.id.fl_vid_frame);



            prevButton = (ImageButton) rootView.findViewById(R.id.btn_menu3_vid_pre);
            // The media button backgrounds come from host, so all fragments can share the same
            // left, center and right styling.
            prevButton.setBackgroundResource(host.leftMediaBackground);
            playButton = (ImageButton) rootView.findViewById(R.id.btn_menu3_vid_play);
            playButton.setBackgroundResource(host.centerMediaBackground);
            nextButton = (ImageButton) rootView.findViewById(R.id.btn_menu3_vid_nxt);
            nextButton.setBackgroundResource(host.rightMediaBackground);
            directoryButton = (ImageButton) rootView.findViewById(R.id.btn_menu3_vid_dir);
            directoryButton.setBackgroundResource(host.leftMediaBackground);
            modeButton = (ImageButton) rootView.findViewById(R.id.btn_menu3_vid_mode);
            modeButton.setBackgroundResource(host.rightMediaBackground);
            // Row views are found by the names "ico<n>" and "t<n>". The layout must define them
            // for every n below pathList.length (200).
            iconButtons = new ImageButton[host.settings.pathList.length];
            labelViews = new TextView[host.settings.pathList.length];
            for (int b=0;b<host.settings.pathList.length;b++)

            {
                // getIdentifier resolves the row ids by name at run time, so the arrays line up
                // index for index with pathList.
                int id = rootView.getResources().getIdentifier("ico" + b, "id", host.activity.getPackageName());
                iconButtons[b] = rootView.findViewById(id);
                id = rootView.getResources().getIdentifier("t" + b, "id", host.activity.getPackageName());
                labelViews[b] = rootView.findViewById(id);
            }

            folderLabel=(TextView) rootView.findViewById(R.id.tv_folder);
            backButton=(ImageButton) rootView.findViewById(R.id.btn_menu3_vid_back);
            homeButton=(ImageButton) rootView.findViewById(R.id.btn_menu3_vid_home);

            lockView = (ImageView) rootView.findViewById(R.id.lock_video);
            // Tapping the lock view asks host to check the connection.
            lockView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    host.checkConnection();
                }
            });
            optionMenu= (LinearLayout) rootView.findViewById(R.id.vid_option_menu);
            deleteButton=(Button) rootView.findViewById(R.id.vid_option_menu_delete);
            insertButton=(Button) rootView.findViewById(R.id.vid_option_menu_insert);
            cancelButton=(Button) rootView.findViewById(R.id.vid_option_menu_cancel);
            shareButton=(Button) rootView.findViewById(R.id.vid_option_menu_share);
            // Mode 1 returns to storageRoot. Other modes return to the qsdvideo folder under
            // legacyRoot when that string is set, or under sdRoot otherwise.
            homeButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    File ff;
                    if (host.settings.videoSourceMode==1) ff=new File(host.settings.storageRoot);
                    else
                    {
                        if (host.settings.legacyRoot !="")
                            ff=new File(host.settings.legacyRoot+"qsdvideo");
                        else ff=new File(MediaPlaybackController.sdRoot() + "qsdvideo/");
                    }
                    host.settings.loadVideoList(ff);
                }
            });
            // Each option button closes the menu and restores the video layout that the long press
            // shrank.
            shareButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    shareCurrentFile();
                    optionMenu.setVisibility(View.GONE);
                    updateControlVisibility();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    optionMenu.setVisibility(View.GONE);
                    updateControlVisibility();
                }
            });
            // A short tap only shows the hold-to-confirm toast. Deleting needs the long press
            // below.
            deleteButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    showToast(host.activity.getResources().getString(R.string.holdconfirm));

                }
            });
            deleteButton.setOnLongClickListener(new View.OnLongClickListener() {

                public boolean onLongClick(View v) {
                    deleteCurrentFile();

                    optionMenu.setVisibility(View.GONE);
                    updateControlVisibility();
                    return true;
                }
            });
            // Insert copies the selected file. The copy itself runs later, from the Handler in
            // copyCurrentFile.
            insertButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    copyCurrentFile();
                    optionMenu.setVisibility(View.GONE);
                    updateControlVisibility();
                }
            });
            bindControls();
        }
        catch (Exception err) { logMessage("err"+err.toString()); }
    }

    /**
     * Wires the media buttons and fills the list, but only when sourceMode is greater than 1;
     * otherwise the buttons keep no listeners and the rows stay unfilled.
     */
    public void bindControls() {
        if (host.settings.sourceMode > 1) {
            try

            {


                // The icon mirrors videoMode, and any value other than 1, 2 or 3 shows the shuffle
                // icon used for 0.
                if (host.settings.videoMode == 1) {
                    modeButton.setImageResource(R.drawable.media_loop);

                } else if (host.settings.videoMode == 2) {
                    modeButton.setImageResource(R.drawable.media_no_repeat);

                } else if (host.settings.videoMode == 3) {
                    modeButton.setImageResource(R.drawable.media_rnd);

                } else {
                    modeButton.setImageResource(R.drawable.media_shuffle);

                }
                modeButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        // Each tap advances the mode 0 → 1 → 2 → 3 → 0, and any unexpected value
                        // falls back to 0.
                        if (host.settings.videoMode==0) {host.settings.videoMode=1;modeButton.setImageResource(R.drawable.media_loop);}
                        else if (host.settings.videoMode==1){host.settings.videoMode=2;modeButton.setImageResource(R.drawable.media_no_repeat);}
                        else if (host.settings.videoMode==2){host.settings.videoMode=3;modeButton.setImageResource(R.drawable.media_rnd);}
                        else {host.settings.videoMode=0;modeButton.setImageResource(R.drawable.media_shuffle);}


                    }
                });

                prevButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        host.settings.playPreviousVideo();
                    }
                });
                nextButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        host.settings.playNextVideo();
                    }
                });
                // Cycles the source 0 → 1 → 2 → 0 (any other value goes to 1). It stops playback
                // and clears videoPath first, so nothing from the old source keeps playing.
                directoryButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        if (host.settings.videoView.isPlaying())
                            host.settings.videoView.stopPlayback();

                        host.settings.videoPath = "";
                        if (host.settings.videoSourceMode==2)
                        {
                            directoryButton.setImageResource(R.drawable.harddisk);
                            host.settings.videoSourceMode=0;
                            File ff;

                            if (host.settings.legacyStorage)
                                ff=new File(host.settings.legacyRoot+"qsdvideo/");
                            else ff=new File(MediaPlaybackController.sdRoot() + "qsdvideo/");
                            host.settings.loadVideoList(ff);
                        }
                        else if (host.settings.videoSourceMode==1) {
                            directoryButton.setImageResource(android.R.drawable.ic_menu_search);
                            host.settings.videoSourceMode=2;
                            // Mode 2 does not load a folder here; startSlideshowSource is left to
                            // provide the flat list.
                            host.settings.startSlideshowSource();

                        }
                        else {
                            directoryButton.setImageResource(R.drawable.usbflash);
                            host.settings.videoSourceMode=1;
                            File ff = new File(host.settings.storageRoot);
                            host.settings.loadVideoList(ff);
                        }


                    }
                });
                // The first fill shows the flat list in mode 2. Otherwise it shows the playing
                // file's folder, or the source root when no video path is set.
                File vpath;
                if (host.settings.videoSourceMode==2) showFlatList();
                else {
                    if (host.settings.videoPath != "")
                        vpath = new File(host.settings.videoPath).getParentFile();
                    else {
                        if (host.settings.videoSourceMode == 1)
                            vpath = new File(host.settings.storageRoot);
                        else {
                            if (host.settings.legacyStorage)
                                vpath = new File(host.settings.legacyRoot + "qsdvideo/");
                            else vpath = new File(MediaPlaybackController.sdRoot() + "qsdvideo/");
                        }
                    }
                    showDirectory(vpath);
                }

                updateControlVisibility();

                // The source icon is set again after the fill so it matches the mode even when no
                // button was pressed.
                if (host.settings.videoSourceMode==0) directoryButton.setImageResource(R.drawable.harddisk);
                else if (host.settings.videoSourceMode==1) directoryButton.setImageResource(R.drawable.usbflash);
                else directoryButton.setImageResource(android.R.drawable.ic_menu_search);
                lockView.setVisibility(View.GONE);
                // Play toggles state. A paused video resumes, and a video that is playing and not
                // paused is paused. A null videoView, an empty path, or a stopped video that is
                // not paused does nothing.
                playButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        try {

                            if (host.settings.videoView == null) {

                            } else {
                                if (host.settings.videoPath != "") {

                                    if (host.settings.videoPaused) {

                                        host.settings.playVideo();
                                    } else if (!host.settings.videoPaused && host.settings.videoView.isPlaying())

                                        host.settings.pauseVideo();
                                }
                            }
                        } catch (Exception err) {

                            logMessage("er:" + err.toString());
                        }

                    }

                });

                // Only releasing the thumb seeks; dragging does nothing until then.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                    }

                    @Override

                    public void onStartTrackingTouch(SeekBar seekBar) {


                    }

                    @Override

                    public void onStopTrackingTouch(SeekBar seekBar) {

                        try {

                            logMessage("" + seekBar.getProgress());

                            if (host.settings.videoPath == "") {


                            } else {

                                // The progress value is treated as a percentage of the duration,
                                // so the bar's maximum must be 100. For example, progress 25 with
                                // a 200000 ms duration seeks to 50000 ms.
                                if (host.settings.videoView.isPlaying()) {
                                    double r = (double) seekBar.getProgress() / 100.0;
                                    int d = host.settings.videoView.getDuration();
                                    r = d * r;
                                    host.settings.videoView.seekTo((int) r);

                                } else if (host.settings.videoPaused) {
                                    double r = (double) seekBar.getProgress() / 100.0;
                                    int d = host.settings.videoView.getDuration();
                                    r = d * r;
                                    host.settings.videoView.seekTo((int) r);
                                    host.settings.playVideo();
                                }
                            }
                        } catch (Exception err) {

                            logMessage("seekerr:" + err.toString());
                        }
                    }

                });

            } catch (Exception err) {
                logMessage("Serr:" + err.toString());
            }
        }
    }
}
