/*
 * Builds and drives a five-tab media screen (radio, aux, local storage, video and TV) as a
 * fragment whose state lives almost entirely in the host AppState object. onViewCreated binds the
 * views, styles the segmented buttons and wires the control listeners, but only when
 * host.settings.sourceMode is above 0. It then sets the storage title and mode icon, and restores
 * or advances the selected tab from host.mainMode. Selecting a tab runs clearTabSelection, which
 * hides every panel and detaches the child lists. It then highlights one tab, records it in
 * mainMode, starts the matching source through host.settings and lazily attaches the track, video
 * or TV list fragment. Nearly every button handler forwards to host.settings, which owns the
 * players, radio backends, paths and source modes.
 */
package com.torbebex.wicardcl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.logic.LogicHelper;

import java.io.File;

/**
 * Everything here reads and writes host, including its mainMode bit field, its settings object and
 * its screenState. The fragment itself keeps only view references and the three child list
 * fragments.
 */
public class Menu3Fragment extends Fragment {

    // Main controller available to all panels on this tab.
    AppState host;

    /**
     * host must be non-null, because clearTabSelection, every select method, onViewCreated and
     * every listener dereference it without checking.
     */
    public Menu3Fragment(AppState mainScreen){
        host = mainScreen;
    }

    // Cached root view for findViewById after fragment creation.
    View rootView;

    // Left-side source tabs: radio, aux, storage, video and TV.
    public Button radioTabButton, auxTabButton, storageTabButton,tvTabButton, videoTabButton;
    // Tab content panels and child list containers.
    public FrameLayout radioPanel, auxPanel, storagePanel, tlistContainer, vlistContainer, tvlistContainer;
    public LinearLayout storageStatusLayout;

    // Radio controls.
    public TextView radioFreqText, radioNameText, radioStringText, radioWaveText;
    /**
     * Bound in onViewCreated and null before it runs. Each of the five presets tunes on a short
     * click and stores the current station on a long click.
     */
    Button radioOffButton, radioWaveButton, radioScanButton, radioPreset1Button, radioPreset2Button, radioPreset3Button, radioPreset4Button, radioPreset5Button;
    /**
     * The fast buttons call radioNext and radioPrevious. The single-step buttons call tuneDown
     * (radioNextButton) and tuneUp (radioPrevButton) in their listeners.
     */
    ImageButton radioNextButton, radioPrevButton, radioFastNextButton, radioFastPrevButton;

    // Aux controls.
    ImageButton auxCableButton, auxOffButton, auxBtButton;
    /**
     * The transport buttons reach host.settings.controller only while btMode is true.
     * auxPlayButton also flips its own play/pause icon on every press.
     */
    ImageButton auxNextButton, auxPrevButton, auxFastNextButton, auxFastPrevButton, auxPlayButton;
    /**
     * auxTitleText is filled from the controller title when the view is built and is cleared by
     * the aux off button.
     */
    public TextView auxTitleText;
    /**
     * The lock icons remain visible only when sourceMode is not above 0, and clicking one asks the
     * host to check the connection. Mode 0 hides the radio and aux icons regardless.
     */
    public ImageView lockRadioIcon,lockStorageIcon,lockAuxIcon;

    // Local media browser and audio player controls.
    ImageButton storageDirButton,storageModeButton;
    /**
     * storagePlayButton's icon is set from audioPlayer.isPlaying() only when the view is built;
     * its click listener does not change the icon.
     */
    ImageButton storagePlayButton,storagePrevButton,storageNextButton;
    ImageButton storageHomeButton,storageBackButton;
    /**
     * artImageView shows embedded album art or the default art, and a click on it switches between
     * the track list and trackInfoLayout.
     */
    ImageView artImageView;

    // Child fragments for the track, video and TV lists.
    TrackListFragment tlistFragment = null;
    /**
     * A null reference means the list is not attached. Each show method sets it when attaching,
     * and clearTabSelection nulls it again after removing the fragment.
     */
    VideoBrowserFragment vlistFragment = null;
    TvFragment tvlistFragment = null;

    // Fragment manager and transaction used to attach the child lists.
    androidx.fragment.app.FragmentManager fragmentManager;
    /**
     * Reassigned by each show method and set to null by clearTabSelection. They serve only the
     * single commit that attaches a list.
     */
    androidx.fragment.app.FragmentTransaction fragmentTransaction;

    /**
     * folderText names the folder being browsed, or a fixed label for the storage root, the
     * external root, the search list or the favorites list.
     */
    public TextView folderText,trackDuration;
    TextView timerText;
    public TextView composerText;

    // Optional track metadata panel for local media.
    LinearLayout trackInfoLayout;
    /**
     * Each metadata text is shown only when its tag has a non-empty value and is hidden otherwise.
     * They are filled when the storage tab is restored in onViewCreated.
     */
    public TextView albumText, nameText, artistText, yearText, fileText;

    // Track option menu: delete, insert, favorite, cancel and share.
    LinearLayout trackOptionMenu;
    /**
     * Every action except the short click on delete hides trackOptionMenu after it runs.
     */
    Button trackDeleteButton,trackInsertButton,trackFavButton,trackCancelButton,trackShareButton;

    /**
     * Seek positions are taken as a percentage: onStopTrackingTouch divides the progress by 100
     * and scales it by the track duration.
     */
    SeekBar progressSeekBar;

    /**
     * Only inflates the layout. attachToRoot is false because the fragment manager adds the
     * returned view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_menu_3, container, false);
    }

    /**
     * Returns the screen to a state with no tab selected. It shrinks the host video view, hides
     * the TV web view and every panel, detaches whichever child list fragments exist, and resets
     * all five tab buttons to the side background with white text. Each removal commits its own
     * transaction and empties the container. Nulling the fragment field is what lets the matching
     * show method create a fresh one later. When no lists are attached, the three removal blocks
     * are skipped.
     */
    public void clearTabSelection(){
        host.shrinkVideoView();
        host.tvWebView.setVisibility(View.GONE);
        radioPanel.setVisibility(View.GONE);
        auxPanel.setVisibility(View.GONE);
        storagePanel.setVisibility(View.GONE);
        vlistContainer.setVisibility(View.GONE);
        tvlistContainer.setVisibility(View.GONE);
        // The fragment reference is the only marker of attachment. If it were left set,
        // showTrackList would skip creation and the emptied container would stay blank.
        if (tlistFragment != null) {
            getChildFragmentManager().beginTransaction().remove(tlistFragment).commit();
            tlistContainer.removeAllViews();
            fragmentTransaction=null;
            fragmentManager=null;
            tlistFragment = null;
        }
        if (vlistFragment != null) {
            getChildFragmentManager().beginTransaction().remove(vlistFragment).commit();
            vlistContainer.removeAllViews();
            fragmentTransaction=null;
            fragmentManager=null;
            vlistFragment = null;
        }
        if (tvlistFragment != null) {
            getChildFragmentManager().beginTransaction().remove(tvlistFragment).commit();
            tvlistContainer.removeAllViews();
            fragmentTransaction=null;
            fragmentManager=null;
            tvlistFragment = null;
        }
        radioTabButton.setBackgroundResource(host.sideButtonBackground);
        radioTabButton.setTextColor(0xffffffff);
        auxTabButton.setBackgroundResource(host.sideButtonBackground);
        auxTabButton.setTextColor(0xffffffff);
        storageTabButton.setBackgroundResource(host.sideButtonBackground);
        storageTabButton.setTextColor(0xffffffff);
        videoTabButton.setBackgroundResource(host.sideButtonBackground);
        videoTabButton.setTextColor(0xffffffff);
        tvTabButton.setBackgroundResource(host.sideButtonBackground);
        tvTabButton.setTextColor(0xffffffff);
    }

    /**
     * Bits 4-7 of mainMode hold the current tab and bits 12-15 a remembered copy, using 1 radio, 2
     * aux, 3 storage, 4 video and 5 TV. When radio is not already current, the layout is rebuilt
     * and both nibbles are set to 1. The radio source is started on every call, even when the tab
     * was already showing.
     */
    public void selectRadioTab(){
        if ((host.mainMode & 0x00f0) != 0x0010) {
            clearTabSelection();
            radioTabButton.setBackgroundResource(R.drawable.btn_side_selected);
            radioTabButton.setTextColor(0xffaaaaaa);
            radioPanel.setVisibility(View.VISIBLE);
            // Both tab nibbles must be cleared before or-ing in the new value. Or-ing alone would
            // merge bits: 0x30 | 0x10 stays 0x30, so storage would remain recorded.
            host.mainMode &= 0xffff0f0f;
            host.mainMode |= 0x00001010;
        }
        host.settings.startRadio();
    }

    /**
     * Same pattern as selectRadioTab with value 2, for example 0x00001010 becoming 0x00002020.
     * Instead of starting a source, it calls stopAllSources on every call.
     */
    public void selectAuxTab(){
        if ((host.mainMode & 0x00f0) != 0x0020) {
            clearTabSelection();
            auxTabButton.setBackgroundResource(R.drawable.btn_side_selected);
            auxTabButton.setTextColor(0xffaaaaaa);
            auxPanel.setVisibility(View.VISIBLE);
            host.mainMode &= 0xffff0f0f;
            host.mainMode |= 0x00002020;
        }
        host.settings.stopAllSources();
    }

    /**
     * Here mainMode is updated before clearTabSelection, unlike radio and aux. startMedia and
     * showTrackList run on every call, but showTrackList attaches a list only when none exists, so
     * repeated clicks do not stack fragments.
     */
    public void selectStorageTab(){
        if ((host.mainMode & 0x00f0) != 0x0030) {
            host.mainMode &= 0xffff0f0f;
            host.mainMode |= 0x00003030;
            clearTabSelection();
            storageTabButton.setBackgroundResource(R.drawable.btn_side_selected);
            storageTabButton.setTextColor(0xffaaaaaa);
            storagePanel.setVisibility(View.VISIBLE);
        }
        host.settings.startMedia();
        showTrackList();
    }

    /**
     * Value 4. The video list container is shown directly, without a panel, and the slideshow
     * source and video list are requested on every call.
     */
    public void selectVideoTab(){
        if ((host.mainMode & 0x00f0) != 0x0040) {
            host.mainMode &= 0xffff0f0f;
            host.mainMode |= 0x00004040;
            clearTabSelection();
            videoTabButton.setBackgroundResource(R.drawable.btn_side_selected);
            videoTabButton.setTextColor(0xffaaaaaa);
            vlistContainer.setVisibility(View.VISIBLE);
        }
        host.settings.startSlideshowSource();
        showVideoList();
    }


    // selectTvTab: switch left-side tab highlight and panel visibility.
    public void selectTvTab(){
        // Value 5. clearTabSelection has hidden host.tvWebView by this point, and startMapSource
        // plus showTvList run on every call, even when TV was already current.
        if ((host.mainMode & 0x00f0) != 0x0050) {
            host.mainMode &= 0xffff0f0f;
            host.mainMode |= 0x00005050;
            clearTabSelection();
            tvTabButton.setBackgroundResource(R.drawable.btn_side_selected);
            tvTabButton.setTextColor(0xffaaaaaa);
            tvlistContainer.setVisibility(View.VISIBLE);
        }
        host.settings.startMapSource();
        showTvList();
    }

    /**
     * Attaches a TrackListFragment to frame_tlist the first time only; later calls do nothing
     * while tlistFragment is non-null. Exceptions from the fragment manager, such as a commit
     * after the state was saved, are logged with the mH prefix instead of being thrown.
     */
    public void showTrackList()
    {
        try {
            if (tlistFragment == null) {
                fragmentManager = getChildFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                tlistFragment=new TrackListFragment(host);
                fragmentTransaction.add(R.id.frame_tlist,tlistFragment);
                fragmentTransaction.commit();
            }
        } catch (Exception err){
            host.logMessage("mH:"+err.toString());
        }
    }

    // showTvList: create the TV list fragment inside @id/frame_tvlist.
    public void showTvList()
    {
        // Same lazy pattern as showTrackList, for the TV list in frame_tvlist. Errors are logged
        // with the itvmH prefix.
        try {
            if (tvlistFragment == null) {
                fragmentManager = getChildFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                tvlistFragment=new TvFragment(host);
                fragmentTransaction.add(R.id.frame_tvlist,tvlistFragment);
                fragmentTransaction.commit();
            }
        } catch (Exception err){
            host.logMessage("itvmH:"+err.toString());
        }
    }

    /**
     * Same lazy pattern, for the video browser in frame_vlist. Errors are logged with the ivmH
     * prefix.
     */
    public void showVideoList()
    {
        try {
            if (vlistFragment == null) {
                fragmentManager = getChildFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                vlistFragment=new VideoBrowserFragment(host);
                fragmentTransaction.add(R.id.frame_vlist,vlistFragment);
                fragmentTransaction.commit();
            }
        } catch (Exception err){
            host.logMessage("ivmH:"+err.toString());
        }
    }

    /**
     * Runs in a fixed order. It binds every view, applies the mode-0 aux layout and the segmented
     * left, center and right backgrounds, and wires the control listeners only when sourceMode is
     * above 0. It always wires the tab and lock buttons, sets the storage title and mode icon, and
     * finally chooses the tab from mainMode. Everything sits in one try, so a failure in any step
     * is logged with the 2err prefix and skips every later step, including tab restoration.
     */
    @Override
    public void onViewCreated(View ksView, Bundle savedInstanceState) {
        super.onViewCreated(ksView, savedInstanceState);
        // rootView is kept for updateCableIcon, which looks up the cable button after creation.
        rootView=ksView;
        try{
            lockRadioIcon=rootView.findViewById(R.id.lock_radio);
            lockAuxIcon=rootView.findViewById(R.id.lock_aux);
            lockStorageIcon=rootView.findViewById(R.id.lock_storage);
            radioTabButton=rootView.findViewById(R.id.btn_menu3_radio);
            auxTabButton=rootView.findViewById(R.id.btn_menu3_aux);
            storageTabButton=rootView.findViewById(R.id.btn_menu3_storage);
            videoTabButton=rootView.findViewById(R.id.btn_menu3_video);
            tvTabButton=rootView.findViewById(R.id.btn_menu3_tv);
            radioPanel=rootView.findViewById(R.id.con_menu3_radio);
            auxPanel=rootView.findViewById(R.id.con_menu3_aux);
            storagePanel=rootView.findViewById(R.id.con_menu3_storage);
            tlistContainer=rootView.findViewById(R.id.frame_tlist);
            vlistContainer=rootView.findViewById(R.id.frame_vlist);
            tvlistContainer=rootView.findViewById(R.id.frame_tvlist);

            storageStatusLayout=rootView.findViewById(R.id.linearLayout_storage_status);
            // Radio controls
            radioFreqText=rootView.findViewById(R.id.tv_menu3_radio_freq);
            radioNameText=rootView.findViewById(R.id.tv_menu3_radio_name);
            radioStringText=rootView.findViewById(R.id.tv_menu3_radio_string);
            radioWaveText=rootView.findViewById(R.id.tv_menu3_radio_wave);
            radioOffButton=rootView.findViewById(R.id.btn_menu3_radio_off);
            radioWaveButton=rootView.findViewById(R.id.btn_menu3_radio_wave);
            radioScanButton=rootView.findViewById(R.id.btn_menu3_radio_scan);
            radioPreset1Button=rootView.findViewById(R.id.btn_menu3_radio_1);
            radioPreset2Button=rootView.findViewById(R.id.btn_menu3_radio_2);
            radioPreset3Button=rootView.findViewById(R.id.btn_menu3_radio_3);
            radioPreset4Button=rootView.findViewById(R.id.btn_menu3_radio_4);
            radioPreset5Button=rootView.findViewById(R.id.btn_menu3_radio_5);
            radioFastNextButton=rootView.findViewById(R.id.btn_menu3_radio_nn);
            radioFastPrevButton=rootView.findViewById(R.id.btn_menu3_radio_pp);
            radioNextButton=rootView.findViewById(R.id.btn_menu3_radio_n);
            radioPrevButton=rootView.findViewById(R.id.btn_menu3_radio_p);
            // Aux controls
            auxBtButton=rootView.findViewById(R.id.btn_menu3_aux_bt);
            auxOffButton=rootView.findViewById(R.id.btn_menu3_aux_off);
            auxCableButton=rootView.findViewById(R.id.btn_menu3_aux_cable);
            auxNextButton=rootView.findViewById(R.id.btn_menu3_aux_n);
            auxFastNextButton=rootView.findViewById(R.id.btn_menu3_aux_nn);
            auxPrevButton=rootView.findViewById(R.id.btn_menu3_aux_p);
            auxFastPrevButton=rootView.findViewById(R.id.btn_menu3_aux_pp);
            auxPlayButton=rootView.findViewById(R.id.btn_menu3_aux_play);
            auxTitleText=rootView.findViewById(R.id.tv_menu3_aux_title);
            // Local media controls
            storageHomeButton =rootView.findViewById(R.id.btn_menu3_storage_home);
            storageBackButton=rootView.findViewById(R.id.btn_menu3_storage_back);
            folderText=rootView.findViewById(R.id.tv_folder);
            storagePlayButton=rootView.findViewById(R.id.btn_menu3_storage_play);
            storagePrevButton=rootView.findViewById(R.id.btn_menu3_storage_pre);
            storageNextButton=rootView.findViewById(R.id.btn_menu3_storage_nxt);
            storageDirButton=rootView.findViewById(R.id.btn_menu3_storage_dir);
            storageModeButton =rootView.findViewById(R.id.btn_menu3_storage_mode);
            progressSeekBar=rootView.findViewById(R.id.sb_menu3_storage_progress);
            timerText =rootView.findViewById(R.id.tv_menu3_storage_timer);
            artImageView =rootView.findViewById(R.id.iv_menu3_storage_art);
            // The art image toggles between the track list and this metadata panel.
            trackInfoLayout=rootView.findViewById(R.id.menu3_storage_trackinfo);
            albumText=rootView.findViewById(R.id.trackinf_album);
            nameText=rootView.findViewById(R.id.trackinf_name);
            artistText=rootView.findViewById(R.id.trackinf_artist);
            composerText =rootView.findViewById(R.id.trackinf_composser);
            yearText=rootView.findViewById(R.id.trackinf_year);
            fileText=rootView.findViewById(R.id.trackinf_file);
            trackDuration=rootView.findViewById(R.id.trackinf_duration);
            trackOptionMenu=rootView.findViewById(R.id.track_option_menu);
            // Track option overlay — actions available to the selected local-media file.
            trackDeleteButton=rootView.findViewById(R.id.track_option_menu_delete);
            trackInsertButton=rootView.findViewById(R.id.track_option_menu_insert);
            trackFavButton=rootView.findViewById(R.id.track_option_menu_fav);
            trackCancelButton=rootView.findViewById(R.id.track_option_menu_cancel);
            trackShareButton=rootView.findViewById(R.id.track_option_menu_share);
            // Units in mode 0 use the cable-only aux layout.
            if (host.dataLogger.mode == 0){
                ((ImageButton)rootView.findViewById(R.id.ib_menu3_auxcable)).setVisibility(View.VISIBLE);

                ((LinearLayout)rootView.findViewById(R.id.ll_menu3_aux)).setVisibility(View.GONE);
                // In mode 0 the aux block is replaced by a single cable button, and the radio and
                // aux lock icons are hidden whatever sourceMode is.
                lockAuxIcon.setVisibility(View.GONE);
                lockRadioIcon.setVisibility(View.GONE);
            }
            ((Button)rootView.findViewById(R.id.btn_menu3_radio_wave)).setBackgroundResource(host.leftMediaBackground);
            (rootView.findViewById(R.id.btn_menu3_radio_off)).setBackgroundResource(host.centerMediaBackground);
            (rootView.findViewById(R.id.btn_menu3_radio_scan)).setBackgroundResource(host.rightMediaBackground);
            (rootView.findViewById(R.id.btn_menu3_radio_pp)).setBackgroundResource(host.leftMediaBackground);
            (rootView.findViewById(R.id.btn_menu3_radio_p)).setBackgroundResource(host.centerMediaBackground);
            (rootView.findViewById(R.id.btn_menu3_radio_n)).setBackgroundResource(host.centerMediaBackground);
            (rootView.findViewById(R.id.btn_menu3_radio_nn)).setBackgroundResource(host.rightMediaBackground);
            (rootView.findViewById(R.id.btn_menu3_radio_1)).setBackgroundResource(host.leftMediaBackground);
            (rootView.findViewById(R.id.btn_menu3_radio_2)).setBackgroundResource(host.centerMediaBackground);
            (rootView.findViewById(R.id.btn_menu3_radio_3)).setBackgroundResource(host.centerMediaBackground);
            (rootView.findViewById(R.id.btn_menu3_radio_4)).setBackgroundResource(host.centerMediaBackground);
            (rootView.findViewById(R.id.btn_menu3_radio_5)).setBackgroundResource(host.rightMediaBackground);
            (rootView.findViewById(R.id.btn_menu3_aux_bt)).setBackgroundResource(host.leftMediaBackground);
            (rootView.findViewById(R.id.btn_menu3_aux_off)).setBackgroundResource(host.centerMediaBackground);
            (rootView.findViewById(R.id.btn_menu3_aux_cable)).setBackgroundResource(host.rightMediaBackground);
            (rootView.findViewById(R.id.btn_menu3_aux_p)).setBackgroundResource(host.leftMediaBackground);
            (rootView.findViewById(R.id.btn_menu3_aux_pp)).setBackgroundResource(host.centerMediaBackground);
            (rootView.findViewById(R.id.btn_menu3_aux_play)).setBackgroundResource(host.centerMediaBackground);
            (rootView.findViewById(R.id.btn_menu3_aux_nn)).setBackgroundResource(host.centerMediaBackground);
            (rootView.findViewById(R.id.btn_menu3_aux_n)).setBackgroundResource(host.rightMediaBackground);
            (rootView.findViewById(R.id.btn_menu3_storage_dir)).setBackgroundResource(host.leftMediaBackground);
            (rootView.findViewById(R.id.btn_menu3_storage_mode)).setBackgroundResource(host.rightMediaBackground);
            (rootView.findViewById(R.id.btn_menu3_storage_pre)).setBackgroundResource(host.leftMediaBackground);
            (rootView.findViewById(R.id.btn_menu3_storage_nxt)).setBackgroundResource(host.rightMediaBackground);
            (rootView.findViewById(R.id.btn_menu3_aux)).setBackgroundResource(host.sideButtonBackground);
            (rootView.findViewById(R.id.btn_menu3_storage)).setBackgroundResource(host.sideButtonBackground);
            (rootView.findViewById(R.id.btn_menu3_video)).setBackgroundResource(host.sideButtonBackground);
            (rootView.findViewById(R.id.btn_menu3_tv)).setBackgroundResource(host.sideButtonBackground);
            // Local media operation listeners.
            if(host.settings.sourceMode > 0) {
                // Every listener in this block exists only when sourceMode is above 0; otherwise
                // the controls have no handlers and the lock icons stay visible. Home rebuilds the
                // list from a root chosen by audioSourceMode: 1 uses storageRoot, and other
                // browsing modes use legacyRoot plus qsdmusic, or the qsdmusic folder under
                // sdRoot. Search (2) and favorites (3) have no folder root, so only the highlight
                // is refreshed.
                storageHomeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Return to the appropriate root: USB/SD media root for USB sources,
                        // otherwise the built-in music directory.
                        if(host.settings.audioSourceMode != 3 && host.settings.audioSourceMode != 2){
                            File initialDir;
                            if(host.settings.audioSourceMode == 1) initialDir = new File(host.settings.storageRoot);
                            else if(host.settings.legacyRoot != "")
                            {
                                initialDir = new File(host.settings.legacyRoot + "qsdmusic");
                            }
                            else initialDir = new File(MediaPlaybackController.sdRoot() + "qsdmusic/");

                            // loadAudioList replaces the list contents, which is why the playing
                            // row is highlighted again right afterwards.
                            host.settings.loadAudioList(initialDir);
                        }
                        // Re-highlight the playing row after rebuilding the adapter.
                        if(tlistFragment != null) tlistFragment.highlightCurrent();
                    }
                });
                // Share, insert and favorite act on the file host.settings has selected. Hiding
                // the menu after each action brings back the underlying list.
                trackShareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        host.settings.shareFile();
                        trackOptionMenu.setVisibility(View.GONE);
                    }
                });
                trackCancelButton.setOnClickListener(new View.OnClickListener()  {
                    @Override
                    public void onClick(View v) {
                        trackOptionMenu.setVisibility(View.GONE);
                    }
                });
                // Deleting needs a long press; the short click only shows the holdconfirm string
                // as a toast.
                trackDeleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A normal click only asks the user to hold the button to delete.
                        host.showToast(host.activity.getResources().getString(R.string.holdconfirm));
                    }
                });
                // Returning true consumes the long press, so the short-click toast does not follow
                // the deletion.
                trackDeleteButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        host.settings.deleteCurrentFile();
                        trackOptionMenu.setVisibility(View.GONE);
                        return true;
                    }
                });
                trackInsertButton.setOnClickListener(new View.OnClickListener()  {
                    @Override
                    public void onClick(View v) {
                        host.settings.copyToQsdMusic();
                        trackOptionMenu.setVisibility(View.GONE);
                    }
                });
                // The same button removes or adds depending on the list shown. In favorites mode
                // (audioSourceMode 3) the path is removed and the list refreshed so the entry
                // disappears; in any other mode the path is added. currentFile must be non-null
                // when the menu is used.
                trackFavButton.setOnClickListener(new View.OnClickListener()  {
                    @Override
                    public void onClick(View v) {
                        if(host.settings.audioSourceMode == 3) {
                            host.settings.removeFavorite(host.settings.currentFile.getPath());
                            // Refresh the favorites list after removing the selected item.
                            if (tlistFragment != null) tlistFragment.refreshTracks();
                        }
                        else host.settings.addFavorite(host.settings.currentFile.getPath());
                        trackOptionMenu.setVisibility(View.GONE);
                    }
                });
                // Radio controls.
                radioOffButton.setOnClickListener(new View.OnClickListener()  {
                    // Only stops the radio; the tab, its highlight and radioActive are left as
                    // they are.
                    @Override
                    public void onClick(View v) {
                        host.settings.stopRadio();
                    }
                });
                // One handler serves three radio backends chosen by sourceType. Type 1 drives
                // host.settings.radio and then sets the LogicHelper source id to 0, type 2 resets
                // radioTuner and selects a channel, and type 3 switches the source to 0 and sends
                // a frequency. A current value of 10170 is above 8000, so 530 is chosen; 530 is
                // not, so the next press picks 8800. radioActive is set after whichever path ran,
                // unless an exception intervenes, which is logged with the Band prefix.
                radioWaveButton.setOnClickListener(new View.OnClickListener()  {
                    @Override
                    public void onClick(View v) {
                        try{
                            // Toggle between the AM and FM bands.
                            if(host.settings.sourceType == 1) {
                                // A running scan is only stopped by this press; the band changes
                                // on the next press.
                                if(host.settings.radio.getScanState() != 0) host.settings.radio.setStopScan();
                                else if(host.settings.radio.getRadioInfo().getCurrentFreq() > 8000) host.settings.radio.setFreq(3,530);//AM band
                                else host.settings.radio.setFreq(0,8800);//FM 88.0 band
                                // Runs after either the band change or the scan stop, on every
                                // sourceType 1 press.
                                LogicHelper.getInstance().setSourceId(0);
                            }
                            else if(host.settings.sourceType == 2){
                                host.settings.radioTuner.reset();
                                if(host.settings.radioTuner.channel > 8000) host.settings.radioTuner.selectChannel(530);//AM band
                                else host.settings.radioTuner.selectChannel(8800);//FM 88.0 band
                                host.settings.radioTuner.setTimeout(0);
                            }
                            else if(host.settings.sourceType == 3){
                                // voiceEnabled is set before switchSource(0), so the other radio
                                // buttons see the source as already switched and skip their own
                                // switch.
                                host.settings.voiceEnabled = true;
                                host.settings.switchSource(0);
                                // As on the other paths, an FM frequency (above 8000) switches to
                                // AM 530, and an AM one to FM 8800.
                                if(host.settings.frequency > 8000)
                                    host.settings.sendFrequency(530);//AM band
                                else host.settings.sendFrequency(8800);
                            }
                            host.settings.radioActive = true;
                        } catch (Exception err){
                            host.logMessage("Band:"+err.toString());
                        }

                    }
                });
                // The buttons from here through the presets share a guard. For sourceType 3, the
                // source is switched to 0 once while voiceEnabled is still false, and voiceEnabled
                // then stays true, so later presses go straight to the radio command. Other source
                // types skip the guard entirely.
                radioScanButton.setOnClickListener(new View.OnClickListener()  {
                    @Override
                    public void onClick(View v) {
                        // For source type 3, switch the source to the radio first.
                        if(host.settings.sourceType == 3 && host.settings.voiceEnabled != true) {
                            host.settings.voiceEnabled = true;
                            host.settings.switchSource(0);
                        }
                        host.settings.radioScan();
                    }
                });
                // Fast steps call radioNext and radioPrevious, as opposed to the single-step
                // tuneDown and tuneUp on the two buttons after these.
                radioFastNextButton.setOnClickListener(new View.OnClickListener()  {
                    @Override
                    public void onClick(View v) {
                        if(host.settings.sourceType == 3 && host.settings.voiceEnabled != true) {
                            host.settings.voiceEnabled = true;
                            host.settings.switchSource(0);
                        }
                        host.settings.radioNext();
                    }
                });
                radioFastPrevButton.setOnClickListener(new View.OnClickListener()  {
                    @Override
                    public void onClick(View v) {
                        if(host.settings.sourceType == 3 && host.settings.voiceEnabled != true) {
                            host.settings.voiceEnabled = true;
                            host.settings.switchSource(0);
                        }
                        host.settings.radioPrevious();
                    }
                });
                // Runs tuneDown after the sourceType 3 guard; radioPrevButton below runs tuneUp.
                radioNextButton.setOnClickListener(new View.OnClickListener()  {
                    @Override
                    public void onClick(View v) {
                        if(host.settings.sourceType == 3 && host.settings.voiceEnabled != true) {
                            host.settings.voiceEnabled = true;
                            host.settings.switchSource(0);
                        }
                        host.settings.tuneDown();
                    }
                });
                radioPrevButton.setOnClickListener(new View.OnClickListener()  {
                    @Override
                    public void onClick(View v) {
                        if(host.settings.sourceType == 3 && host.settings.voiceEnabled != true) {
                            host.settings.voiceEnabled = true;
                            host.settings.switchSource(0);
                        }
                        host.settings.tuneUp();
                    }
                });
                // Presets are numbered 1 to 5. The same number goes to tuneToChannel on a click
                // and to saveRadioPreset on a long click, and the long click skips the
                // source-switch guard.
                radioPreset1Button.setOnClickListener(new View.OnClickListener()  {
                    @Override
                    public void onClick(View v) {
                        // Presets: click tunes, long click stores.
                        if(host.settings.sourceType == 3 && host.settings.voiceEnabled != true) {
                            host.settings.voiceEnabled = true;
                            host.settings.switchSource(0);
                        }
                        host.settings.tuneToChannel(1);
                    }
                });
                // Returning true consumes the gesture, so a long press stores the preset without
                // also tuning to the stored station.
                radioPreset1Button.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        host.settings.saveRadioPreset(1);
                        return true;
                    }
                });
                radioPreset2Button.setOnClickListener(new View.OnClickListener()  {
                    @Override
                    public void onClick(View v) {
                        if(host.settings.sourceType == 3 && host.settings.voiceEnabled != true) {
                            host.settings.voiceEnabled = true;
                            host.settings.switchSource(0);
                        }
                        host.settings.tuneToChannel(2);
                    }
                });
                radioPreset2Button.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        host.settings.saveRadioPreset(2);
                        return true;
                    }
                });
                radioPreset3Button.setOnClickListener(new View.OnClickListener()  {
                    @Override
                    public void onClick(View v) {
                        if(host.settings.sourceType == 3 && host.settings.voiceEnabled != true) {
                            host.settings.voiceEnabled = true;
                            host.settings.switchSource(0);
                        }
                        host.settings.tuneToChannel(3);
                    }
                });
                radioPreset3Button.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        host.settings.saveRadioPreset(3);
                        return true;
                    }
                });
                radioPreset4Button.setOnClickListener(new View.OnClickListener()  {
                    @Override
                    public void onClick(View v) {
                        if(host.settings.sourceType == 3 && host.settings.voiceEnabled != true) {
                            host.settings.voiceEnabled = true;
                            host.settings.switchSource(0);
                        }
                        host.settings.tuneToChannel(4);
                    }
                });
                radioPreset4Button.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        host.settings.saveRadioPreset(4);
                        return true;
                    }
                });
                radioPreset5Button.setOnClickListener(new View.OnClickListener()  {
                    @Override
                    public void onClick(View v) {
                        if(host.settings.sourceType == 3 && host.settings.voiceEnabled != true) {
                            host.settings.voiceEnabled = true;
                            host.settings.switchSource(0);
                        }
                        host.settings.tuneToChannel(5);
                    }
                });
                radioPreset5Button.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        host.settings.saveRadioPreset(5);
                        return true;
                    }
                });
                // Aux controls.
                auxBtButton.setOnClickListener(new View.OnClickListener()  {
                    // Switches aux to Bluetooth. The transport buttons below do nothing until
                    // btMode is true.
                    @Override
                    public void onClick(View v) {
                        host.settings.switchToBluetooth();
                    }
                });
                // Transport commands are forwarded to the controller while in BT mode.
                auxNextButton.setOnClickListener(new View.OnClickListener()  {
                    @Override
                    public void onClick(View v) {
                        if(host.settings.btMode == true) host.settings.controller.next();
                    }
                });
                auxPrevButton.setOnClickListener(new View.OnClickListener()  {
                    @Override
                    public void onClick(View v) {
                        if(host.settings.btMode == true) host.settings.controller.previous();
                    }
                });
                auxFastNextButton.setOnClickListener(new View.OnClickListener()  {
                    @Override
                    public void onClick(View v) {
                        if(host.settings.btMode == true) host.settings.controller.fastNext();
                    }
                });
                auxFastPrevButton.setOnClickListener(new View.OnClickListener()  {
                    @Override
                    public void onClick(View v) {
                        if(host.settings.btMode == true) host.settings.controller.fastPrevious();
                    }
                });
                // play() is forwarded only in BT mode, but the toggle that follows runs on every
                // press. btConnecting and controller.playing are flipped together, and the icon
                // shows pause while they are true. For example, with btConnecting false a press
                // sets both to true and shows pause; the next press restores the play icon.
                // btState is set to 3 on every press.
                auxPlayButton.setOnClickListener(new View.OnClickListener()  {
                    @Override
                    public void onClick(View v) {
                        if(host.settings.btMode == true) host.settings.controller.play();
                        if(host.settings.btConnecting)
                        {
                            host.settings.btConnecting = false;
                            host.settings.controller.playing = false;
                            auxPlayButton.setImageResource(android.R.drawable.ic_media_play);
                        }
                        else
                        {
                            host.settings.btConnecting = true;
                            host.settings.controller.playing = true;
                            auxPlayButton.setImageResource(android.R.drawable.ic_media_pause);
                        }

                        host.settings.btState = 3;

                    }
                });
                // Releases the current source and leaves BT mode. It sends source id 4099 through
                // whichever backend sourceType selects: LogicHelper for 1, radioTuner.setTimeout
                // for 2, switchSource for 3. It then resets the shared play button to the standby
                // image with a white filter, clears both titles, shows the play icon and marks
                // Bluetooth as disconnected.
                auxOffButton.setOnClickListener(new View.OnClickListener()  {
                    @Override
                    public void onClick(View v) {
                        host.settings.releaseSource();
                        host.settings.btMode = false;
                        if(host.settings.sourceType == 1) LogicHelper.getInstance().setSourceId(4099);
                        else if(host.settings.sourceType == 2) host.settings.radioTuner.setTimeout(4099);
                        else if(host.settings.sourceType == 3) host.settings.switchSource(4099);
                        host.settings.playButton.setImageResource(R.drawable.standby);
                        host.settings.playButton.setColorFilter(0xffffffff);
                        host.settings.tintOn = false;
                        host.settings.titleView.setText("");
                        auxTitleText.setText("");
                        auxPlayButton.setImageResource(android.R.drawable.ic_media_play);
                        host.settings.btConnected = false;

                    }
                });
                // Switch to the aux cable input.
                auxCableButton.setOnClickListener(new View.OnClickListener()  {
                    // Counterpart of the off handler with source id 11. It uses the same
                    // sourceType dispatch, turns BT mode off and shows the cable image on the
                    // shared play button. btConnected is set to true before releaseSource runs.
                    @Override
                    public void onClick(View v) {
                        host.settings.btConnected = true;
                        host.settings.releaseSource();
                        if(host.settings.sourceType == 1) LogicHelper.getInstance().setSourceId(11);
                        else if(host.settings.sourceType == 2) host.settings.radioTuner.setTimeout(11);
                        else if(host.settings.sourceType == 3) host.settings.switchSource(11);
                        host.settings.btMode = false;
                        host.settings.playButton.setImageResource(R.drawable.cable);
                        host.settings.playButton.setColorFilter(0xffffffff);
                        host.settings.tintOn = false;
                        host.settings.titleView.setText("");

                    }
                });
                // Start and stop direct playback of the selected local audio file.
                storagePlayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pauses only when a player exists and is playing. In every other case,
                        // including no player at all, playAudio is called, so the first press
                        // starts playback.
                        if(host.settings.audioPlayer != null && host.settings.audioPlayer.isPlaying()) host.settings.pauseAudio();
                        else host.settings.playAudio();
                    }
                });

                // Toggle between the track list and the track info panel.
                artImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The visibility of trackInfoLayout decides the direction. The list
                        // container and the status row are always hidden or shown together,
                        // opposite to it.
                        if(trackInfoLayout.getVisibility() == View.GONE){
                            tlistContainer.setVisibility(View.GONE);
                            storageStatusLayout.setVisibility(View.GONE);
                            trackInfoLayout.setVisibility(View.VISIBLE);
                        }
                        else{
                            trackInfoLayout.setVisibility(View.GONE);
                            tlistContainer.setVisibility(View.VISIBLE);
                            storageStatusLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
                // With controls active the lock icons are hidden. Their checkConnection listeners,
                // set below, can therefore only be clicked when sourceMode is not above 0.
                lockAuxIcon.setVisibility(View.GONE);
                lockRadioIcon.setVisibility(View.GONE);
                lockStorageIcon.setVisibility(View.GONE);
                // Previous and next track.
                storagePrevButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        host.settings.playPreviousAudio();
                    }
                });
                storageNextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        host.settings.playNextAudio();
                    }
                });
                // Cycles audioSourceMode 0 → 1 → 2 → 3 → 0, and any value other than 1, 2 or 3
                // goes to 1. Each branch first stops and releases the current player and clears
                // audioPath, so nothing keeps playing from the old list. It then sets the icon for
                // the mode being entered: usbflash for 1, search for 2, star for 3, harddisk for
                // 0. For example, from mode 1 the player is released, the search icon appears, 2
                // is stored and startMedia runs with it.
                storageDirButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cycle the source: storage -> USB -> search results -> favorites -> storage.
                        int nextMode;
                        if(host.settings.audioSourceMode == 3) {
                            if(host.settings.audioPlayer != null){
                                host.settings.audioPlayer.stop();
                                host.settings.audioPlayer.release();
                                host.settings.audioPlayer = null;
                            }
                            host.settings.audioPath = "";
                            storageDirButton.setImageResource(R.drawable.harddisk);
                            nextMode = 0;
                        }
                        else if(host.settings.audioSourceMode == 2) {
                            if(host.settings.audioPlayer != null){
                                host.settings.audioPlayer.stop();
                                host.settings.audioPlayer.release();
                                host.settings.audioPlayer = null;
                            }
                            host.settings.audioPath = "";
                            storageDirButton.setImageResource(android.R.drawable.btn_star);
                            nextMode = 3;
                        }
                        else if(host.settings.audioSourceMode == 1) {
                            if(host.settings.audioPlayer != null){
                                host.settings.audioPlayer.stop();
                                host.settings.audioPlayer.release();
                                host.settings.audioPlayer = null;
                            }
                            host.settings.audioPath = "";
                            storageDirButton.setImageResource(android.R.drawable.ic_menu_search);
                            nextMode = 2;
                        }
                        else {
                            if(host.settings.audioPlayer != null){
                                host.settings.audioPlayer.stop();
                                host.settings.audioPlayer.release();
                                host.settings.audioPlayer = null;
                            }
                            host.settings.audioPath = "";
                            storageDirButton.setImageResource(R.drawable.usbflash);
                            nextMode = 1;
                        }
                        host.settings.audioSourceMode = nextMode;
                        host.settings.startMedia();
                    }
                });
                // Cycles audioMode 0 → 1 → 2 → 3 → 0, showing media_loop for 1, media_no_repeat
                // for 2, media_rnd for 3 and media_shuffle for 0. Any value outside 0 to 2 goes to
                // 0. The same mapping sets the initial icon further down.
                storageModeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cycle repeat/shuffle modes.
                        if(host.settings.audioMode == 0) {
                            host.settings.audioMode = 1;
                            storageModeButton.setImageResource(R.drawable.media_loop);
                        }
                        else if(host.settings.audioMode == 1) {
                            host.settings.audioMode = 2;
                            storageModeButton.setImageResource(R.drawable.media_no_repeat);
                        }
                        else if(host.settings.audioMode == 2) {
                            host.settings.audioMode = 3;
                            storageModeButton.setImageResource(R.drawable.media_rnd);
                        }
                        else {
                            host.settings.audioMode = 0;
                            storageModeButton.setImageResource(R.drawable.media_shuffle);
                        }
                    }
                });
                // Map the scrubber percentage to the current MediaPlayer duration.
                progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only the release of the thumb is handled, so the player seeks once per drag
                    // rather than on every intermediate progress value.
                    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

                    // Progress is taken as a percentage of the duration in milliseconds: with
                    // progress 25 and a 200000 ms track, seekTo receives 0.25 × 200000 = 50000.
                    // While playing, the player just seeks; when audioPaused is true it seeks and
                    // playAudio resumes. When the player is neither playing nor paused, nothing
                    // happens. The method returns early when audioPath is "" or the player is
                    // null, and any exception is logged with the seekerr prefix.
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        try {
                            host.logMessage(""+seekBar.getProgress());
                            if(host.settings.audioPath == "" || host.settings.audioPlayer == null) return;
                            else if(host.settings.audioPlayer.isPlaying()){
                                host.settings.audioPlayer.seekTo((int)(((double)seekBar.getProgress()/100.0)*host.settings.audioPlayer.getDuration()));
                            }
                            else if(host.settings.audioPaused == false){
                            }else {
                                host.settings.audioPlayer.seekTo((int)(((double)seekBar.getProgress()/100.0)*host.settings.audioPlayer.getDuration()));
                                host.settings.playAudio();
                            }
                        }
                        catch (Exception err) {host.logMessage("seekerr:"+err.toString());}
                    }
                });
                // Syncs the widgets with state that may already exist when the view is rebuilt:
                // the controller title, the BT play/pause icon from btConnecting, the radio info,
                // and the storage play icon from audioPlayer.isPlaying().
                String btTitle = "";
                btTitle=host.settings.controller.getTitle();
                if(host.settings.btConnecting) auxPlayButton.setImageResource(android.R.drawable.ic_media_pause);
                else auxPlayButton.setImageResource(android.R.drawable.ic_media_play);
                auxTitleText.setText(btTitle);
                host.settings.updateRadioInfo();
                if(host.settings.audioPlayer != null && host.settings.audioPlayer.isPlaying()) storagePlayButton.setImageResource(android.R.drawable.ic_media_pause);
                else storagePlayButton.setImageResource(android.R.drawable.ic_media_play);
            }
            // The tab and lock listeners are wired regardless of sourceMode, so tabs can always be
            // switched.
            radioTabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { selectRadioTab(); }
            });
            auxTabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { selectAuxTab(); }
            });
            storageTabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { selectStorageTab(); }
            });
            videoTabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { selectVideoTab(); }
            });
            tvTabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { selectTvTab(); }
            });
            // All three lock icons share one action, host.checkConnection().
            lockRadioIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { host.checkConnection(); }
            });
            lockAuxIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { host.checkConnection(); }
            });
            lockStorageIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { host.checkConnection(); }
            });
            // Populate the storage title based on the root currently being browsed.
            if(host.settings.audioSourceMode == 3){
                // The title and the back and home buttons are written through host.screenState.
                // Favorites (3) and search (2) are flat lists, so back and home are hidden for
                // them.
                storageDirButton.setImageResource(android.R.drawable.btn_star);
                host.screenState.folderText.setText(R.string.favlst);
                host.screenState.storageBackButton.setVisibility(View.GONE);
                host.screenState.storageHomeButton.setVisibility(View.GONE);
            }
            else if(host.settings.audioSourceMode == 2){
                storageDirButton.setImageResource(android.R.drawable.ic_menu_search);
                host.screenState.folderText.setText(R.string.searchlst);
                host.screenState.storageBackButton.setVisibility(View.GONE);
                host.screenState.storageHomeButton.setVisibility(View.GONE);
            }
            else if(host.settings.audioSourceMode == 1){
                storageDirButton.setImageResource(R.drawable.usbflash);
                // For external storage the title depends on the folder holding the current
                // audioPath, and only the final names are compared. For audioPath
                // /m/usb/Album/a.mp3 with storageRoot /m/usb, dir is Album, which differs from
                // usb: the title becomes Album, back and home show, and back loads /m/usb. If the
                // parent is the root, the extmem label is shown with no navigation. A path with no
                // parent, such as an empty audioPath, makes new File(null) throw, and the catch
                // falls back to the extmem label.
                try {
                    File file0 = new File(host.settings.storageRoot);
                    File file1=new File(host.settings.audioPath);
                    File dir=new File(file1.getParent());
                    if(dir.getName().equals(file0.getName())) {
                        host.screenState.folderText.setText(R.string.extmem);
                        host.screenState.storageBackButton.setVisibility(View.GONE);
                        host.screenState.storageHomeButton.setVisibility(View.GONE);
                    }else{
                        host.screenState.folderText.setText(dir.getName());
                        host.screenState.storageBackButton.setVisibility(View.VISIBLE);
                        host.screenState.storageHomeButton.setVisibility(View.VISIBLE);
                        // parentdir is captured as final for the listener. The back button's
                        // listener is replaced each time the view is built, so it targets the
                        // parent of the folder current at build time.
                        final File parentdir=new File(dir.getParent());
                        host.screenState.storageBackButton.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view) {
                                host.settings.loadAudioList(parentdir);
                                // The list is highlighted again only when screenState and its list
                                // fragment both exist, since either may be null when back is
                                // pressed.
                                if(host.screenState!=null){
                                    if(host.screenState.tlistFragment!=null) host.screenState.tlistFragment.highlightCurrent();
                                }
                            }
                        });
                    }
                } catch (Exception err){
                    host.screenState.folderText.setText(R.string.extmem);
                    host.screenState.storageBackButton.setVisibility(View.GONE);
                    host.screenState.storageHomeButton.setVisibility(View.GONE);
                }
            }
            else{
                storageDirButton.setImageResource(R.drawable.harddisk);

                // Same logic for internal storage, except the root is recognised by the folder
                // name qsdmusic rather than by storageRoot. For /s/qsdmusic/x.mp3 the stg label is
                // shown with no navigation; a parentless path falls to the catch and shows stg as
                // well.
                try {
                    File file1=new File(host.settings.audioPath);
                    File dir=new File(file1.getParent());
                    if(dir.getName().equals("qsdmusic")) {
                        host.screenState.folderText.setText(R.string.stg);
                        host.screenState.storageBackButton.setVisibility(View.GONE);
                        host.screenState.storageHomeButton.setVisibility(View.GONE);
                    }else{
                        host.screenState.folderText.setText(dir.getName());
                        host.screenState.storageBackButton.setVisibility(View.VISIBLE);
                        host.screenState.storageHomeButton.setVisibility(View.VISIBLE);
                        final File parentdir=new File(dir.getParent());
                        host.screenState.storageBackButton.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view) {
                                host.settings.loadAudioList(parentdir);
                                if(host.screenState!=null){
                                    if(host.screenState.tlistFragment!=null) host.screenState.tlistFragment.highlightCurrent();
                                }
                            }
                        });
                    }
                } catch (Exception err){
                    host.screenState.folderText.setText(R.string.stg);
                    host.screenState.storageBackButton.setVisibility(View.GONE);
                    host.screenState.storageHomeButton.setVisibility(View.GONE);
                }
            }
            // Restores the mode icon with the same value-to-image mapping as the mode button;
            // values other than 1, 2 or 3 show media_shuffle.
            if(host.settings.audioMode == 1) storageModeButton.setImageResource(R.drawable.media_loop);
            else if(host.settings.audioMode == 2) storageModeButton.setImageResource(R.drawable.media_no_repeat);
            else if(host.settings.audioMode == 3) storageModeButton.setImageResource(R.drawable.media_rnd);
            else storageModeButton.setImageResource(R.drawable.media_shuffle);
            // When suspended, the tab after the remembered one (bits 12-15 of mainMode) is opened
            // through the full select method, which also starts its source. The order is radio,
            // aux, storage, video, TV and back to radio, and a remembered 0 or 1 lands on aux. For
            // example, mainMode 0x00003030 (storage) opens video and becomes 0x00004040.
            if(host.settings.suspended){
                // Clearing the flag first means a later rebuild of the view takes the restore path
                // below instead of advancing again.
                host.settings.suspended = false;
                // Open the tab that follows the last one: radio, aux, storage, video, TV, radio.
                if((host.mainMode & 0x0000f000) == 0x00002000){
                    selectStorageTab();
                }
                else if((host.mainMode & 0x0000f000) == 0x00003000){
                    selectVideoTab();
                }
                else if((host.mainMode & 0x0000f000) == 0x00004000){
                    selectTvTab();
                }
                else if((host.mainMode & 0x0000f000) == 0x00005000){
                    selectRadioTab();
                }
                else{
                    selectAuxTab();
                }
            }
            else{
                // Restore the selected tab after a fragment rebuild.
                if((host.mainMode & 0x0000f000) == 0x00002000){
                    // Without suspension, the remembered tab is shown again without calling a
                    // select method, so no source is started or stopped. Only the current-tab
                    // nibble is rewritten; the 0xffffff0f mask keeps bits 12-15 intact. The radio
                    // tab button is un-highlighted explicitly because, unlike the other four tabs,
                    // it received no sideButtonBackground above. For aux, the cable icon tint is
                    // refreshed from host.auxPlugged.
                    radioTabButton.setBackgroundResource(host.sideButtonBackground);
                    radioTabButton.setTextColor(0xffffffff);
                    radioPanel.setVisibility(View.GONE);
                    auxTabButton.setBackgroundResource(R.drawable.btn_side_selected);
                    auxTabButton.setTextColor(0xffaaaaaa);
                    auxPanel.setVisibility(View.VISIBLE);
                    host.mainMode &= 0xffffff0f;
                    host.mainMode |= 0x00000020;
                    updateCableIcon();
                }
                else if((host.mainMode & 0x0000f000) == 0x00003000){
                    // Storage is restored with its panel, the track list and a metadata panel read
                    // from the current file.
                    radioTabButton.setBackgroundResource(host.sideButtonBackground);
                    radioTabButton.setTextColor(0xffffffff);
                    radioPanel.setVisibility(View.GONE);
                    storageTabButton.setBackgroundResource(R.drawable.btn_side_selected);
                    storageTabButton.setTextColor(0xffaaaaaa);
                    storagePanel.setVisibility(View.VISIBLE);
                    host.mainMode &= 0xffffff0f;
                    host.mainMode |= 0x00000030;
                    showTrackList();
                    MediaMetadataRetriever metaRetriver = null;
                    try {
                        // When audioPath is "" this returns from onViewCreated; nothing follows
                        // the tab restoration, and the finally block still runs with a null
                        // retriever.
                        if(host.settings.audioPath == "") return;
                        metaRetriver = new MediaMetadataRetriever();
                        metaRetriver.setDataSource(host.settings.audioPath);
                        String msg = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                        if (msg != null && !msg.isEmpty()) {
                            artistText.setText(msg);
                            artistText.setVisibility(View.VISIBLE);
                        } else artistText.setVisibility(View.GONE);
                        msg = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        if (msg != null && !msg.isEmpty()) {
                            nameText.setText(msg);
                            nameText.setVisibility(View.VISIBLE);
                        } else nameText.setVisibility(View.GONE);
                        msg = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                        if (msg != null && !msg.isEmpty()) {
                            albumText.setText(msg);
                            albumText.setVisibility(View.VISIBLE);
                        } else albumText.setVisibility(View.GONE);
                        // The duration tag is in milliseconds and is divided by 1000 before
                        // formatting, so 215000 becomes 215 seconds. A non-numeric value throws
                        // NumberFormatException, which the catch logs, leaving the later fields
                        // and the art unchanged.
                        msg = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (msg != null && !msg.isEmpty()) {
                            trackDuration.setText(LicenseUtil.formatTime(Integer.parseInt(msg) / 1000));
                            trackDuration.setVisibility(View.VISIBLE);
                        } else trackDuration.setVisibility(View.GONE);
                        msg = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                        if (msg != null && !msg.isEmpty()) {
                            yearText.setText(msg);
                            yearText.setVisibility(View.VISIBLE);
                        } else yearText.setVisibility(View.GONE);
                        msg = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
                        if (msg != null && !msg.isEmpty()) {
                            composerText.setText(msg);
                            composerText.setVisibility(View.VISIBLE);
                        } else composerText.setVisibility(View.GONE);
                        // The file name is always shown, taken from audioPath rather than from the
                        // metadata.
                        File file1=new File(host.settings.audioPath);
                        fileText.setText(file1.getName());
                        byte[] data = metaRetriver.getEmbeddedPicture();//将字节数组转换为Bitmap 并显示在ImageView中
                        // Embedded art is decoded into a bitmap. Without it the default art is
                        // set, using the theme-taking getDrawable overload on API 21 and above.
                        if(data != null) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                            artImageView.setImageBitmap(bitmap);
                        }
                        else {
                            if (android.os.Build.VERSION.SDK_INT >= 21) artImageView.setImageDrawable(host.activity.getResources().getDrawable(R.drawable.media_default_art,null));
                            else artImageView.setImageDrawable(host.activity.getResources().getDrawable(R.drawable.media_default_art));
                        }
                    } catch (Exception err) {
                        host.logMessage("e:"+err.toString());
                    } finally {
                        // release runs whether extraction succeeded, failed or returned early, and
                        // errors from release itself are ignored.
                        if (metaRetriver != null) {
                            try { metaRetriver.release(); } catch (Exception ignored) {}
                        }
                    }
                }
                else if((host.mainMode & 0x0000f000) == 0x00004000){
                    // Video and TV are restored the same way: the tab is highlighted, its
                    // container shown and its list attached lazily, with the current nibble set to
                    // 4 or 5.
                    radioTabButton.setBackgroundResource(host.sideButtonBackground);
                    radioTabButton.setTextColor(0xffffffff);
                    radioPanel.setVisibility(View.GONE);
                    videoTabButton.setBackgroundResource(R.drawable.btn_side_selected);
                    videoTabButton.setTextColor(0xffaaaaaa);
                    vlistContainer.setVisibility(View.VISIBLE);
                    host.mainMode &= 0xffffff0f;
                    host.mainMode |= 0x00000040;
                    showVideoList();
                }
                else if((host.mainMode & 0x0000f000) == 0x00005000){
                    radioTabButton.setBackgroundResource(host.sideButtonBackground);
                    radioTabButton.setTextColor(0xffffffff);
                    radioPanel.setVisibility(View.GONE);
                    tvTabButton.setBackgroundResource(R.drawable.btn_side_selected);
                    tvTabButton.setTextColor(0xffaaaaaa);
                    tvlistContainer.setVisibility(View.VISIBLE);
                    host.mainMode &= 0xffffff0f;
                    host.mainMode |= 0x00000050;
                    showTvList();
                }
                else{
                    // Any other remembered value, including 0, records radio as current; the radio
                    // panel and tab keep the visibility and style they already have. In mode 0 the
                    // host web view is shown and host.layoutRadio arranges the screen.
                    host.mainMode &= 0xffffff0f;
                    host.mainMode |= 0x00000010;
                    if (host.dataLogger.mode == 0){
                        host.tvWebView.setVisibility(View.VISIBLE);
                        host.layoutRadio();
                    }
                }
            }
        }catch (Exception err){
            // A failure anywhere above, such as a cast on a looked-up view, ends here. The
            // fragment then stays created but only partly wired.
            host.logMessage("2err:"+err.toString());
        }

    }
    // updateCableIcon: tint the aux cable icon green while a cable is plugged in, black otherwise.
    public void updateCableIcon(){
        // Looks up the cable button through rootView on each call, so it must only run after
        // onViewCreated has stored rootView.
        if(host.auxPlugged) ((ImageButton)rootView.findViewById(R.id.ib_menu3_auxcable)).setColorFilter(0xff00ff00);
        else ((ImageButton)rootView.findViewById(R.id.ib_menu3_auxcable)).setColorFilter(0xff000000);
    }
}
