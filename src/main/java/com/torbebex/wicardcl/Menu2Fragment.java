/*
 * Drives a five-tab side menu (alarms, bcm, ecu, services, assistant) that shows one panel at a
 * time. The shared AppState holds the tab choice in two nibbles of mainMode, and its CanbusPanel
 * in dataLogger supplies alarm bits, mode flags and display strings. onViewCreated binds the
 * views, picks drawables by carModel, fills the alarm, tyre and ecu displays when activeMode
 * exceeds 1, and then reopens the tab remembered in mainMode. Each select method hides every panel
 * through resetMenuSelection, highlights its own button, records its tab number and then calls
 * into the CanbusPanel. The services and assistant tabs host child fragments that are created on
 * first selection and torn down by every reset, and long presses on the four tyre texts open
 * dialogs that swap 2-bit sensor slots in tpmsValue.
 */
package com.torbebex.wicardcl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Keeps no tab state of its own apart from the two child fragment references; the selected and
 * remembered tabs live in AppState.mainMode, which is how onViewCreated can reopen the last tab
 * when the view is built again.
 */
public class Menu2Fragment extends Fragment {

    /**
     * Assigned at the start of onViewCreated and used only there as the root for every
     * findViewById lookup.
     */
    View rootView;
    /**
     * Shared state read and written throughout: mainMode for tab selection, dataLogger for alarm
     * bits and modes, tpmsValue for wheel slots, currentDialog for the tyre dialogs, plus
     * carModel, textSize, elmMode and menuOpen.
     */
    AppState mainActivity;
    /**
     * The four tyre texts get long-press swap dialogs and light-red warning colours, ecuText1 to
     * ecuText5 mirror panel strings s1 to s5 with colours c1 to c5, and all nine are resized to
     * textSize + 21 sp in onViewCreated. obdText shows one of three status strings when the panel
     * is in mode 0.
     */
    TextView tpmsFlText, tpmsFrText, tpmsRlText, tpmsRrText, ecuText1, ecuText2, ecuText3, ecuText4, ecuText5, obdText;
    /**
     * All null until onViewCreated assigns them. resetMenuSelection dereferences the panels and
     * buttons directly, so any select call that reaches the reset must come after the view is
     * built.
     */
    public FrameLayout alarmsPanel, bcmPanel, ecuPanel, servicesPanel, assistantPanel, servicesFrame;
    public Button alarmsButton, bcmButton, ecuButton, servicesButton, assistantButton;
    /**
     * Alarm icons 1 to 11 are each lit by one alarm bit; the four lock icons are hidden when
     * activeMode exceeds 1 and otherwise call checkConnection; the light and door icons only
     * receive per-model drawables here.
     */
    public ImageView alarmIcon1, alarmIcon2, alarmIcon3, alarmIcon4, alarmIcon5, alarmIcon6, alarmIcon7, lockAlarmsIcon, lockBcmIcon, lockEcuIcon, lockServicesIcon, bcmFrontFogIcon, bcmFrontLowIcon, bcmFrontHighIcon, bcmFrontDayIcon, bcmFrontIndrIcon, bcmFrontIndlIcon, bcmBackFogIcon, bcmBackBrakeIcon, bcmBackPosIcon, bcmBackIndlIcon, bcmBackIndrIcon, bcmTopDoorFrIcon, bcmTopDoorFlIcon, bcmTopDoorRrIcon, bcmTopDoorRlIcon, bcmTopDoorTrunkIcon, alarmIcon8, alarmIcon9, alarmIcon10, alarmIcon11;
    /**
     * Every method uses this controller and its dataLogger panel without null checks.
     */
    public Menu2Fragment(AppState mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself;
        // all binding waits for onViewCreated, which receives this view.
        return inflater.inflate(R.layout.frag_menu_2, container, false);
    }
    /**
     * Non-null only while the assistant child fragment is added. selectAssistant creates it when
     * null, and resetMenuSelection stops its handler, removes it and clears this reference.
     */
    ScrollingAssistantFragment assistantFragment = null;
    /**
     * Non-null only while the services child fragment is added. selectServices creates it when
     * null and otherwise forwards to showServices, and resetMenuSelection removes it and clears
     * this reference.
     */
    ServicesFragment servicesFragment = null;


    /**
     * Brings the menu to a neutral state before a new tab is shown: every panel hidden, both child
     * fragments removed with their references cleared so the next select builds fresh ones,
     * menuOpen cleared, and each button restored to either the red alarm background or
     * AppState.sideButtonBackground with white text.
     */
    public void resetMenuSelection() {
        alarmsPanel.setVisibility(View.GONE);
        bcmPanel.setVisibility(View.GONE);
        ecuPanel.setVisibility(View.GONE);
        servicesPanel.setVisibility(View.GONE);
        assistantPanel.setVisibility(View.GONE);
        // Removing the fragment and emptying servicesFrame lets selectServices find null on its
        // next call and add a new ServicesFragment into frame_services, which is this same frame.
        if (servicesFragment != null) {
            getChildFragmentManager().beginTransaction().remove(servicesFragment).commit();
            servicesFrame.removeAllViews();
            // The shared manager and transaction fields are cleared as well; each creation path
            // fetches them again, so nothing relies on them between selections.
            fragmentTransaction = null;
            fragmentManager = null;
            servicesFragment = null;
        }
        // Cleared on every reset, whichever panel was open before.
        mainActivity.menuOpen = false;
        if (assistantFragment != null) {
            // Pending callbacks are dropped before removal so no queued step or timer runnable
            // runs for a fragment that is no longer attached. If handler is already null the
            // NullPointerException is swallowed here and the removal below still goes ahead.
            try {
                assistantFragment.handler.removeCallbacksAndMessages(null);
                assistantFragment.stepRunnable = null;
                assistantFragment.timerRunnable = null;
                assistantFragment.handler = null;
            } catch (Exception ignored) {
            }
            getChildFragmentManager().beginTransaction().remove(assistantFragment).commit();
            // The assistant fragment was added straight into con_menu2_assistant, which is
            // assistantPanel itself, so its views are cleared from the panel rather than from a
            // separate frame.
            assistantPanel.removeAllViews();
            fragmentTransaction = null;
            fragmentManager = null;
            assistantFragment = null;
        }
        // Five alarm bits turn the alarms button red: 0x40, 0x100, 0x400, 0x1000 and 0x4000. For
        // example alarmBits 0x44 matches 0x40 here and bit 4 below, so alarms and bcm both turn
        // red while ecu and services keep the normal background.
        if ((mainActivity.dataLogger.alarmBits & 0x400) != 0 || (mainActivity.dataLogger.alarmBits & 0x40) != 0 || (mainActivity.dataLogger.alarmBits & 0x100) != 0 || (mainActivity.dataLogger.alarmBits & 0x1000) != 0 || (mainActivity.dataLogger.alarmBits & 0x4000) != 0)
            alarmsButton.setBackgroundResource(R.drawable.btn_side_red);
        else
            alarmsButton.setBackgroundResource(mainActivity.sideButtonBackground);
        // White text is restored on every button; the select methods then override only the chosen
        // button with red or grey 0xffaaaaaa.
        alarmsButton.setTextColor(Color.WHITE);

        // The bcm button reacts only to bit 4, ecu to bit 1 and services to bit 0x10;
        // onViewCreated uses the same bits to light alarm icons 6, 5 and 1.
        if ((mainActivity.dataLogger.alarmBits & 4) != 0)
            bcmButton.setBackgroundResource(R.drawable.btn_side_red);
        else
            bcmButton.setBackgroundResource(mainActivity.sideButtonBackground);
        bcmButton.setTextColor(Color.WHITE);

        if ((mainActivity.dataLogger.alarmBits & 1) != 0)
            ecuButton.setBackgroundResource(R.drawable.btn_side_red);
        else
            ecuButton.setBackgroundResource(mainActivity.sideButtonBackground);
        ecuButton.setTextColor(Color.WHITE);

        if ((mainActivity.dataLogger.alarmBits & 0x10) != 0)
            servicesButton.setBackgroundResource(R.drawable.btn_side_red);
        else
            servicesButton.setBackgroundResource(mainActivity.sideButtonBackground);
        servicesButton.setTextColor(Color.WHITE);

        // No alarm bit applies to the assistant button, so it is reset to the normal background
        // unconditionally.
        assistantButton.setBackgroundResource(mainActivity.sideButtonBackground);
        assistantButton.setTextColor(Color.WHITE);
    }

    /**
     * Used only by selectServices and selectAssistant to build their add transactions, and nulled
     * on every teardown in resetMenuSelection.
     */
    androidx.fragment.app.FragmentManager fragmentManager;
    androidx.fragment.app.FragmentTransaction fragmentTransaction;

    /**
     * Shows the alarms panel as tab 1. The button text is red when any of the five alarm bits
     * checked in resetMenuSelection is set, grey otherwise, with the selected drawable as
     * background either way.
     */
    public void selectAlarms() {
        // If this tab is already shown, the reset and highlight are skipped. The dataLogger call
        // after the if still runs on every tap.
        if ((mainActivity.mainMode & 0xf0) != 0x10) {
            resetMenuSelection();
            alarmsButton.setBackgroundResource(R.drawable.btn_side_selected);
            if ((mainActivity.dataLogger.alarmBits & 0x400) != 0 || (mainActivity.dataLogger.alarmBits & 0x40) != 0 || (mainActivity.dataLogger.alarmBits & 0x100) != 0 || (mainActivity.dataLogger.alarmBits & 0x1000) != 0 || (mainActivity.dataLogger.alarmBits & 0x4000) != 0)
                alarmsButton.setTextColor(Color.RED);
            else
                alarmsButton.setTextColor(0xffaaaaaa);
            alarmsPanel.setVisibility(View.VISIBLE);
            // Clears bits 4 to 11 and adds 0x110, writing 1 into both the shown and remembered tab
            // nibbles. For mainMode 0x1234 the mask gives 0x1004 and the sum 0x1114; the low
            // nibble and bits from 12 up are kept.
            mainActivity.mainMode = (mainActivity.mainMode & 0xfffff00f) + 0x110;
        }
        mainActivity.dataLogger.onPause();
    }

    /**
     * Shows the bcm panel as tab 2, red text when bit 4 is set. The nibbles become 2: mainMode
     * 0x0015 is masked to 0x0005 and becomes 0x0225.
     */
    public void selectBcm() {
        if ((mainActivity.mainMode & 0xf0) != 0x20) {
            resetMenuSelection();
            bcmButton.setBackgroundResource(R.drawable.btn_side_selected);
            if ((mainActivity.dataLogger.alarmBits & 4) != 0)
                bcmButton.setTextColor(Color.RED);
            else
                bcmButton.setTextColor(0xffaaaaaa);
            bcmPanel.setVisibility(View.VISIBLE);
            mainActivity.mainMode = (mainActivity.mainMode & 0xfffff00f) + 0x220;
        }
        CanbusPanel panel = mainActivity.dataLogger;
        // In mode 0 the bcm tab shows OBD content. Every tap then sets pollCounter to 80 and
        // refreshes the status text, while other modes call onStop instead.
        if (panel.mode == 0) {
            panel.pollCounter = 80;
            // activeMode above 1 with elmMode false shows obdelmoff, above 1 with elmMode true
            // shows obdpending, and 1 or below shows obdnonpro. onViewCreated makes the same
            // choice when the view is first built.
            if (panel.activeMode > 1) {
                if (!mainActivity.elmMode)
                    obdText.setText(getResources().getString(R.string.obdelmoff));
                else
                    obdText.setText(getResources().getString(R.string.obdpending));
            } else
                obdText.setText(getResources().getString(R.string.obdnonpro));
        } else
            panel.onStop();
    }

    /**
     * Shows the ecu panel as tab 3, red text when alarm bit 1 is set, and writes 3 into both tab
     * nibbles.
     */
    public void selectEcu() {
        if ((mainActivity.mainMode & 0xf0) != 0x30) {
            resetMenuSelection();
            ecuButton.setBackgroundResource(R.drawable.btn_side_selected);
            if ((mainActivity.dataLogger.alarmBits & 1) != 0)
                ecuButton.setTextColor(Color.RED);
            else
                ecuButton.setTextColor(0xffaaaaaa);
            ecuPanel.setVisibility(View.VISIBLE);
            mainActivity.mainMode = (mainActivity.mainMode & 0xfffff00f) + 0x330;
        }

        // This is the panel's own onDestroy, not this fragment's lifecycle callback; it runs on
        // every ecu tap, including repeat taps on the open tab.
        mainActivity.dataLogger.onDestroy();
    }

    /**
     * Shows the services panel as tab 4, red text when alarm bit 0x10 is set, and hosts a
     * ServicesFragment inside frame_services.
     */
    public void selectServices() {
        if ((mainActivity.mainMode & 0xf0) != 0x40) {
            resetMenuSelection();
            servicesButton.setBackgroundResource(R.drawable.btn_side_selected);
            if ((mainActivity.dataLogger.alarmBits & 0x10) != 0)
                servicesButton.setTextColor(Color.RED);
            else
                servicesButton.setTextColor(0xffaaaaaa);
            servicesPanel.setVisibility(View.VISIBLE);

            mainActivity.mainMode = (mainActivity.mainMode & 0xfffff00f) + 0x440;
        }
        // checkTimeouts runs on every call, before the child fragment check and whether or not the
        // panel was already open.
        mainActivity.dataLogger.checkTimeouts();
        // The child fragment is built only once. Later taps forward to its own showServices.
        if (servicesFragment == null) {
            // Any exception while building or committing the transaction is logged with the serH
            // prefix. If the constructor succeeded before the failure, servicesFragment stays set
            // and the next tap goes to showServices.
            try {
                fragmentManager = getChildFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                // Unlike the assistant fragment, this one receives the activity, preferences,
                // editor and data panel separately rather than the whole AppState.
                servicesFragment = new ServicesFragment(mainActivity.activity, mainActivity.prefs, mainActivity.prefsEditor, mainActivity.dataLogger);
                fragmentTransaction.add(R.id.frame_services, servicesFragment);
                fragmentTransaction.commit();
            } catch (Exception se) {
                mainActivity.logMessage("serH:" + se.toString());
            }
        } else {
            servicesFragment.showServices();
        }
    }

    /**
     * Shows the assistant panel as tab 5. No alarm bit applies, so the selected text is grey only.
     */
    public void selectAssistant() {
        if ((mainActivity.mainMode & 0xf0) != 0x50) {
            resetMenuSelection();
            assistantButton.setBackgroundResource(R.drawable.btn_side_selected);
            assistantButton.setTextColor(0xffaaaaaa);
            assistantPanel.setVisibility(View.VISIBLE);
            mainActivity.mainMode = (mainActivity.mainMode & 0xfffff00f) + 0x550;
            assistantPanel.setVisibility(View.VISIBLE);
        }
        // The panel's onResume runs on every call, before the child fragment is created.
        mainActivity.dataLogger.onResume();
        // A repeat tap on the open tab skips the reset above, so the fragment is still set and is
        // left running; a new one is built only after a reset has cleared it.
        if (assistantFragment == null) {
            try {
                fragmentManager = getChildFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                assistantFragment = new ScrollingAssistantFragment(mainActivity);
                fragmentTransaction.add(R.id.con_menu2_assistant, assistantFragment);
                fragmentTransaction.commit();
            } catch (Exception as) {
                // Failures are logged with the ias prefix and leave assistantFragment as the
                // constructor left it.
                mainActivity.logMessage("ias:" + as.toString());
            }
        }
    }


    /**
     * Binds every view, wires the tab buttons, fills the alarm, tyre and ecu displays from the
     * panel and reopens the remembered tab in two passes. The whole body sits in one try, so an
     * exception at any step is logged with the 2err prefix and every later step is skipped,
     * leaving later fields unassigned.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        try {
            lockAlarmsIcon = rootView.findViewById(R.id.lock_alarms);
            lockBcmIcon = rootView.findViewById(R.id.lock_bcm);
            lockEcuIcon = rootView.findViewById(R.id.lock_ecu);
            lockServicesIcon = rootView.findViewById(R.id.lock_services);
            alarmsButton = rootView.findViewById(R.id.btn_menu2_alarms);
            bcmButton = rootView.findViewById(R.id.btn_menu2_bcm);
            ecuButton = rootView.findViewById(R.id.btn_menu2_ecu);
            servicesButton = rootView.findViewById(R.id.btn_menu2_services);
            assistantButton = rootView.findViewById(R.id.btn_menu2_assistant);
            alarmsPanel = rootView.findViewById(R.id.con_menu2_alarms);
            bcmPanel = rootView.findViewById(R.id.con_menu2_bcm);
            ecuPanel = rootView.findViewById(R.id.con_menu2_ecu);
            servicesPanel = rootView.findViewById(R.id.con_menu2_services);
            assistantPanel = rootView.findViewById(R.id.con_menu2_assistant);
            servicesFrame = rootView.findViewById(R.id.frame_services);
            obdText = rootView.findViewById(R.id.tv_obd);
            alarmIcon1 = rootView.findViewById(R.id.img_menu2_alarms_1);
            alarmIcon2 = rootView.findViewById(R.id.img_menu2_alarms_2);
            alarmIcon3 = rootView.findViewById(R.id.img_menu2_alarms_3);
            alarmIcon4 = rootView.findViewById(R.id.img_menu2_alarms_4);
            alarmIcon5 = rootView.findViewById(R.id.img_menu2_alarms_5);
            alarmIcon6 = rootView.findViewById(R.id.img_menu2_alarms_6);
            alarmIcon7 = rootView.findViewById(R.id.img_menu2_alarms_7);
            alarmIcon8 = rootView.findViewById(R.id.img_menu2_alarms_8);
            alarmIcon9 = rootView.findViewById(R.id.img_menu2_alarms_9);
            alarmIcon10 = rootView.findViewById(R.id.img_menu2_alarms_10);
            alarmIcon11 = rootView.findViewById(R.id.img_menu2_alarms_11);
            CanbusPanel panel = mainActivity.dataLogger;
            // In mode 0 the bcm button is relabelled OBD and the bcm LinearLayout is swapped for
            // the OBD one, so the same button and panel carry the OBD status text and clear
            // button.
            if (panel.mode == 0) {
                bcmButton.setText("OBD");
                ((LinearLayout) rootView.findViewById(R.id.ll_menu2_bcm)).setVisibility(View.GONE);
                ((LinearLayout) rootView.findViewById(R.id.ll_menu2_obd)).setVisibility(View.VISIBLE);
            }
            // Each side button calls its select method. A tap on the tab already shown passes the
            // guard's check as equal, so only the trailing panel call and child fragment handling
            // run.
            alarmsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectAlarms();
                }
            });
            bcmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectBcm();
                }
            });
            ecuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectEcu();
                }
            });
            servicesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectServices();
                }
            });
            assistantButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectAssistant();

                }
            });


            // bits 8-11 of mainMode hold the remembered tab, bits 4-7 the currently shown one
            if ((mainActivity.mainMode & 0xF00) == 0x100) {
                // First pass: the remembered nibble is copied into the shown nibble without
                // redrawing, e.g. mainMode 0x0305 becomes 0x0335. Only services and assistant are
                // selected here; because their shown nibble already matches, those calls skip the
                // reset and run just the panel call and child fragment creation.
                mainActivity.mainMode = (mainActivity.mainMode & 0xFFFFFF0F) + 0x10;
            } else if ((mainActivity.mainMode & 0xf00) == 0x200) {
                mainActivity.mainMode = (mainActivity.mainMode & 0xFFFFFF0F) + 0x20;
            } else if ((mainActivity.mainMode & 0xf00) == 0x300) {
                mainActivity.mainMode = (mainActivity.mainMode & 0xFFFFFF0F) + 0x30;
            } else if ((mainActivity.mainMode & 0xf00) == 0x400) {
                mainActivity.mainMode = (mainActivity.mainMode & 0xFFFFFF0F) + 0x40;
                selectServices();
            } else if ((mainActivity.mainMode & 0xf00) == 0x500) {
                mainActivity.mainMode = (mainActivity.mainMode & 0xFFFFFF0F) + 0x50;
                selectAssistant();
            }

            else {
            // With no remembered tab from 1 to 5, both nibbles are set to alarms and the panel's
            // onPause runs; mainMode 0x0005 becomes 0x0115.
            mainActivity.mainMode = (mainActivity.mainMode & 0xfffff00f) + 0x110;
            mainActivity.dataLogger.onPause();
        }

            // One builder serves all eleven alarm icons: each tap overwrites its title and message
            // and show creates a fresh dialog. Its single button, labelled with the cancel string,
            // has an empty listener because an AlertDialog button dismisses its dialog on its own.
            final AlertDialog.Builder alarmBuilder = new AlertDialog.Builder(mainActivity.activity);
            alarmBuilder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            // Icon n opens the strings alarmtn and alarmmn. The listeners are attached whether or
            // not the icon's alarm bit is set, so a dimmed icon still explains its alarm.
            alarmIcon1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alarmBuilder.setTitle(R.string.alarmt1);
                    alarmBuilder.setMessage(R.string.alarmm1);
                    alarmBuilder.show();
                }
            });
            alarmIcon2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alarmBuilder.setTitle(R.string.alarmt2);
                    alarmBuilder.setMessage(R.string.alarmm2);
                    alarmBuilder.show();
                }
            });
            alarmIcon3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alarmBuilder.setTitle(R.string.alarmt3);
                    alarmBuilder.setMessage(R.string.alarmm3);
                    alarmBuilder.show();
                }
            });
            alarmIcon4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alarmBuilder.setTitle(R.string.alarmt4);
                    alarmBuilder.setMessage(R.string.alarmm4);
                    alarmBuilder.show();
                }
            });
            alarmIcon5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alarmBuilder.setTitle(R.string.alarmt5);
                    alarmBuilder.setMessage(R.string.alarmm5);
                    alarmBuilder.show();
                }
            });
            alarmIcon6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alarmBuilder.setTitle(R.string.alarmt6);
                    alarmBuilder.setMessage(R.string.alarmm6);
                    alarmBuilder.show();
                }
            });
            alarmIcon7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alarmBuilder.setTitle(R.string.alarmt7);
                    alarmBuilder.setMessage(R.string.alarmm7);
                    alarmBuilder.show();
                }
            });
            alarmIcon8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alarmBuilder.setTitle(R.string.alarmt8);
                    alarmBuilder.setMessage(R.string.alarmm8);
                    alarmBuilder.show();
                }
            });
            alarmIcon9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alarmBuilder.setTitle(R.string.alarmt9);
                    alarmBuilder.setMessage(R.string.alarmm9);
                    alarmBuilder.show();
                }
            });
            alarmIcon10.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alarmBuilder.setTitle(R.string.alarmt10);
                    alarmBuilder.setMessage(R.string.alarmm10);
                    alarmBuilder.show();
                }
            });
            alarmIcon11.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alarmBuilder.setTitle(R.string.alarmt11);
                    alarmBuilder.setMessage(R.string.alarmm11);
                    alarmBuilder.show();
                }
            });

            // The light and door icons are bound here only so the carModel block below can give
            // them model-specific drawables; no visibility or alpha is set on them in this
            // fragment.
            bcmFrontDayIcon = rootView.findViewById(R.id.iv_menu2_bcm_front_day);
            bcmFrontFogIcon = rootView.findViewById(R.id.iv_menu2_bcm_front_fog);
            bcmFrontLowIcon = rootView.findViewById(R.id.iv_menu2_bcm_front_low);
            bcmFrontHighIcon = rootView.findViewById(R.id.iv_menu2_bcm_front_high);
            bcmFrontIndrIcon = rootView.findViewById(R.id.iv_menu2_bcm_front_indr);
            bcmFrontIndlIcon = rootView.findViewById(R.id.iv_menu2_bcm_front_indl);
            bcmBackFogIcon = rootView.findViewById(R.id.iv_menu2_bcm_back_fog);
            bcmBackBrakeIcon = rootView.findViewById(R.id.iv_menu2_bcm_back_brake);
            bcmBackPosIcon = rootView.findViewById(R.id.iv_menu2_bcm_back_pos);
            bcmBackIndrIcon = rootView.findViewById(R.id.iv_menu2_bcm_back_indr);
            bcmBackIndlIcon = rootView.findViewById(R.id.iv_menu2_bcm_back_indl);
            bcmTopDoorFrIcon = rootView.findViewById(R.id.iv_menu2_bcm_top_door_fr);
            bcmTopDoorFlIcon = rootView.findViewById(R.id.iv_menu2_bcm_top_door_fl);
            bcmTopDoorRrIcon = rootView.findViewById(R.id.iv_menu2_bcm_top_door_rr);
            bcmTopDoorRlIcon = rootView.findViewById(R.id.iv_menu2_bcm_top_door_rl);
            bcmTopDoorTrunkIcon = rootView.findViewById(R.id.iv_menu2_bcm_top_door_trunk);
            tpmsFrText = rootView.findViewById(R.id.tv_menu2_bcm_tpmsfr);
            tpmsFlText = rootView.findViewById(R.id.tv_menu2_bcm_tpmsfl);
            tpmsRrText = rootView.findViewById(R.id.tv_menu2_bcm_tpmsrr);
            tpmsRlText = rootView.findViewById(R.id.tv_menu2_bcm_tpmsrl);
            ecuText1 = rootView.findViewById(R.id.tv_menu2_ecu_1);
            ecuText2 = rootView.findViewById(R.id.tv_menu2_ecu_2);
            ecuText3 = rootView.findViewById(R.id.tv_menu2_ecu_3);
            ecuText4 = rootView.findViewById(R.id.tv_menu2_ecu_4);
            ecuText5 = rootView.findViewById(R.id.tv_menu2_ecu_5);

            // Same three-way status choice as selectBcm, applied once here so the OBD text is
            // filled before any tap.
            if (panel.mode == 0) {
                if (panel.activeMode > 1) {
                    if (!mainActivity.elmMode)
                        obdText.setText(getResources().getString(R.string.obdelmoff));
                    else
                        obdText.setText(getResources().getString(R.string.obdpending));
                } else
                    obdText.setText(getResources().getString(R.string.obdnonpro));
            }

            // With activeMode above 1 the wheel long presses, warning colours, alarm icons and ecu
            // texts are set up and the lock icons hidden. Otherwise each lock icon calls
            // checkConnection.
            if (panel.activeMode > 1) {
                // each wheel owns a 2-bit sensor slot in tpmsValue; the buttons swap two wheels' slots
                tpmsFlText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        try {
                            // The dialog content is a vertical LinearLayout of three buttons
                            // inside a ScrollView, under the tpmst title and tpmsd message.
                            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(mainActivity.activity);
                            ScrollView scrollView = new ScrollView(mainActivity.activity);
                            LinearLayout linearLayout = new LinearLayout(mainActivity.activity);
                            linearLayout.setOrientation(LinearLayout.VERTICAL);
                            Button wheelFL = new Button(mainActivity.activity);
                            wheelFL.setText(R.string.fr);
                            wheelFL.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int value = mainActivity.tpmsValue;
                                    // With tpmsValue 0x3210: 0x3210 & 0x3300 = 0x3200, bits 0 to 1
                                    // (0) move up to bits 4 to 5 and bits 4 to 5 (1) move down,
                                    // giving 0x3201. Bits outside the four 2-bit slots are
                                    // dropped, since the kept mask and both moved fields cover
                                    // slot bits only.
                                    mainActivity.tpmsValue = (value & 0x3300) | (value & 3) << 4 | (value & 0x30) >> 4;
                                    mainActivity.showToast(mainActivity.activity.getResources().getString(R.string.done));
                                    // These are plain Buttons in the custom view, not dialog
                                    // buttons, so the dialog does not close itself; it is
                                    // dismissed through currentDialog, which this listener set
                                    // when it created the dialog below.
                                    mainActivity.currentDialog.dismiss();
                                    mainActivity.currentDialog = null;
                                }
                            });
                            linearLayout.addView(wheelFL);
                            Button wheelFR = new Button(mainActivity.activity);
                            wheelFR.setText(R.string.rl);
                            wheelFR.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int value = mainActivity.tpmsValue;
                                    // Exchanges bits 0 to 1 with bits 8 to 9, keeping the
                                    // front-right and rear-right slots: 0x3210 & 0x3030 = 0x3010,
                                    // plus 2 moved down, gives 0x3012.
                                    mainActivity.tpmsValue = (value & 0x3030) | (value & 3) << 8 | (value & 0x300) >> 8;
                                    mainActivity.showToast(mainActivity.activity.getResources().getString(R.string.done));
                                    mainActivity.currentDialog.dismiss();
                                    mainActivity.currentDialog = null;
                                }
                            });
                            linearLayout.addView(wheelFR);
                            Button wheelRL = new Button(mainActivity.activity);
                            wheelRL.setText(R.string.rr);
                            wheelRL.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int value = mainActivity.tpmsValue;
                                    // Exchanges bits 0 to 1 with bits 12 to 13: 0x3210 & 0x330 =
                                    // 0x210, plus 3 moved down from bits 12 to 13, gives 0x0213.
                                    mainActivity.tpmsValue = (value & 0x330) | (value & 3) << 12 | (value & 0x3000) >> 12;
                                    mainActivity.showToast(mainActivity.activity.getResources().getString(R.string.done));
                                    mainActivity.currentDialog.dismiss();
                                    mainActivity.currentDialog = null;
                                }
                            });
                            linearLayout.addView(wheelRL);
                            dialog.setTitle(R.string.tpmst);
                            dialog.setMessage(R.string.tpmsd);
                            scrollView.addView(linearLayout);
                            dialog.setView(scrollView);
                            dialog.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reset writes slot values 0, 1, 2 and 3 back into bits 0 to
                                    // 1, 4 to 5, 8 to 9 and 12 to 13. Being a dialog button, it
                                    // closes the dialog without an explicit dismiss.
                                    mainActivity.tpmsValue = 0x3210;
                                    mainActivity.showToast(mainActivity.activity.getResources().getString(R.string.done));
                                }
                            });
                            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            // The dialog is kept in AppState.currentDialog so the swap listeners
                            // above, which run later, can reach and dismiss it;
                            // setCancelable(true) also lets back or an outside touch close it.
                            mainActivity.currentDialog = dialog.create();
                            mainActivity.currentDialog.setCancelable(true);
                            mainActivity.currentDialog.show();
                        } catch (Exception e) {
                            mainActivity.logMessage("wh:" + e.toString());
                        }
                        // Returning true consumes the long press, so no ordinary click is
                        // delivered for it.
                        return true;
                    }
                });
                // The front-right text owns bits 4 to 5; its buttons exchange that slot with fl
                // (bits 0 to 1), rl (bits 8 to 9) or rr (bits 12 to 13), again by label rather
                // than variable name.
                tpmsFrText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        try {
                            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(mainActivity.activity);
                            ScrollView scrollView = new ScrollView(mainActivity.activity);
                            LinearLayout linearLayout = new LinearLayout(mainActivity.activity);
                            linearLayout.setOrientation(LinearLayout.VERTICAL);
                            Button wheelFL = new Button(mainActivity.activity);
                            wheelFL.setText(R.string.fl);
                            wheelFL.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int value = mainActivity.tpmsValue;
                                    // Same exchange as the front-left dialog's fr button with the
                                    // terms reversed, so 0x3210 becomes 0x3201 from either side.
                                    mainActivity.tpmsValue = (value & 0x3300) | (value & 0x30) >> 4 | (value & 3) << 4;
                                    mainActivity.showToast(mainActivity.activity.getResources().getString(R.string.done));
                                    mainActivity.currentDialog.dismiss();
                                    mainActivity.currentDialog = null;
                                }
                            });
                            linearLayout.addView(wheelFL);
                            Button wheelFR = new Button(mainActivity.activity);
                            wheelFR.setText(R.string.rl);
                            wheelFR.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int value = mainActivity.tpmsValue;
                                    // 0x3210 & 0x3003 = 0x3000; bits 4 to 5 (1) move up to bits 8
                                    // to 9 and bits 8 to 9 (2) move down, giving 0x3120.
                                    mainActivity.tpmsValue = (value & 0x3003) | (value & 0x30) << 4 | (value & 0x300) >> 4;
                                    mainActivity.showToast(mainActivity.activity.getResources().getString(R.string.done));
                                    mainActivity.currentDialog.dismiss();
                                    mainActivity.currentDialog = null;
                                }
                            });
                            linearLayout.addView(wheelFR);
                            Button wheelRL = new Button(mainActivity.activity);
                            wheelRL.setText(R.string.rr);
                            wheelRL.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int value = mainActivity.tpmsValue;
                                    // 0x3210 & 0x303 = 0x200; bits 4 to 5 (1) move up to bits 12
                                    // to 13 and 3 moves down into bits 4 to 5, giving 0x1230.
                                    mainActivity.tpmsValue = (value & 0x303) | (value & 0x30) << 8 | (value & 0x3000) >> 8;
                                    mainActivity.showToast(mainActivity.activity.getResources().getString(R.string.done));
                                    mainActivity.currentDialog.dismiss();
                                    mainActivity.currentDialog = null;
                                }
                            });
                            linearLayout.addView(wheelRL);
                            dialog.setTitle(R.string.tpmst);
                            dialog.setMessage(R.string.tpmsd);
                            scrollView.addView(linearLayout);
                            dialog.setView(scrollView);
                            dialog.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mainActivity.tpmsValue = 0x3210;
                                    mainActivity.showToast(mainActivity.activity.getResources().getString(R.string.done));
                                }
                            });
                            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            mainActivity.currentDialog = dialog.create();
                            mainActivity.currentDialog.setCancelable(true);
                            mainActivity.currentDialog.show();
                        } catch (Exception e) {
                            mainActivity.logMessage("wh:" + e.toString());
                        }
                        return true;
                    }
                });
                // The rear-left text owns bits 8 to 9; its buttons exchange that slot with fl
                // (bits 0 to 1), fr (bits 4 to 5) or rr (bits 12 to 13).
                tpmsRlText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        try {
                            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(mainActivity.activity);
                            ScrollView scrollView = new ScrollView(mainActivity.activity);
                            LinearLayout linearLayout = new LinearLayout(mainActivity.activity);
                            linearLayout.setOrientation(LinearLayout.VERTICAL);
                            Button wheelFL = new Button(mainActivity.activity);
                            wheelFL.setText(R.string.fl);
                            wheelFL.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int value = mainActivity.tpmsValue;
                                    mainActivity.tpmsValue = (value & 0x3030) | (value & 0x300) >> 8 | (value & 3) << 8;
                                    mainActivity.showToast(mainActivity.activity.getResources().getString(R.string.done));
                                    mainActivity.currentDialog.dismiss();
                                    mainActivity.currentDialog = null;
                                }
                            });
                            linearLayout.addView(wheelFL);
                            Button wheelFR = new Button(mainActivity.activity);
                            wheelFR.setText(R.string.fr);
                            wheelFR.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int value = mainActivity.tpmsValue;
                                    // Same exchange as the front-right dialog's rl button written
                                    // in the other order, so 0x3210 again becomes 0x3120.
                                    mainActivity.tpmsValue = (value & 0x3003) | (value & 0x300) >> 4 | (value & 0x30) << 4;
                                    mainActivity.showToast(mainActivity.activity.getResources().getString(R.string.done));
                                    mainActivity.currentDialog.dismiss();
                                    mainActivity.currentDialog = null;
                                }
                            });
                            linearLayout.addView(wheelFR);
                            Button wheelRL = new Button(mainActivity.activity);
                            wheelRL.setText(R.string.rr);
                            wheelRL.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int value = mainActivity.tpmsValue;
                                    // 0x3210 & 0x33 = 0x10; bits 8 to 9 (2) move up to bits 12 to
                                    // 13 and 3 moves down into bits 8 to 9, giving 0x2310.
                                    mainActivity.tpmsValue = (value & 0x33) | (value & 0x300) << 4 | (value & 0x3000) >> 4;
                                    mainActivity.showToast(mainActivity.activity.getResources().getString(R.string.done));
                                    mainActivity.currentDialog.dismiss();
                                    mainActivity.currentDialog = null;
                                }
                            });
                            linearLayout.addView(wheelRL);
                            dialog.setTitle(R.string.tpmst);
                            dialog.setMessage(R.string.tpmsd);
                            scrollView.addView(linearLayout);
                            dialog.setView(scrollView);
                            dialog.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mainActivity.tpmsValue = 0x3210;
                                    mainActivity.showToast(mainActivity.activity.getResources().getString(R.string.done));
                                }
                            });
                            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            mainActivity.currentDialog = dialog.create();
                            mainActivity.currentDialog.setCancelable(true);
                            mainActivity.currentDialog.show();
                        } catch (Exception e) {
                            mainActivity.logMessage("wh:" + e.toString());
                        }
                        return true;
                    }
                });
                // The rear-right text owns bits 12 to 13; its buttons exchange that slot with fl
                // (bits 0 to 1), fr (bits 4 to 5) or rl (bits 8 to 9).
                tpmsRrText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        try {
                            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(mainActivity.activity);
                            ScrollView scrollView = new ScrollView(mainActivity.activity);
                            LinearLayout linearLayout = new LinearLayout(mainActivity.activity);
                            linearLayout.setOrientation(LinearLayout.VERTICAL);
                            Button wheelFL = new Button(mainActivity.activity);
                            wheelFL.setText(R.string.fl);
                            wheelFL.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int value = mainActivity.tpmsValue;
                                    // 0x3210 & 0x330 = 0x210; 3 moves down into bits 0 to 1 and 0
                                    // moves up into bits 12 to 13, giving 0x0213, the same result
                                    // as the front-left dialog's rr button.
                                    mainActivity.tpmsValue = (value & 0x330) | (value & 0x3000) >> 12 | (value & 3) << 12;
                                    mainActivity.showToast(mainActivity.activity.getResources().getString(R.string.done));
                                    mainActivity.currentDialog.dismiss();
                                    mainActivity.currentDialog = null;
                                }
                            });
                            linearLayout.addView(wheelFL);
                            Button wheelFR = new Button(mainActivity.activity);
                            wheelFR.setText(R.string.fr);
                            wheelFR.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int value = mainActivity.tpmsValue;
                                    mainActivity.tpmsValue = (value & 0x303) | (value & 0x3000) >> 8 | (value & 0x30) << 8;
                                    mainActivity.showToast(mainActivity.activity.getResources().getString(R.string.done));
                                    mainActivity.currentDialog.dismiss();
                                    mainActivity.currentDialog = null;
                                }
                            });
                            linearLayout.addView(wheelFR);
                            Button wheelRL = new Button(mainActivity.activity);
                            wheelRL.setText(R.string.rl);
                            wheelRL.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int value = mainActivity.tpmsValue;
                                    // 0x3210 & 0x33 = 0x10; 3 moves down into bits 8 to 9 and 2
                                    // moves up into bits 12 to 13, giving 0x2310, matching the
                                    // rear-left dialog's rr button.
                                    mainActivity.tpmsValue = (value & 0x33) | (value & 0x3000) >> 4 | (value & 0x300) << 4;
                                    mainActivity.showToast(mainActivity.activity.getResources().getString(R.string.done));
                                    mainActivity.currentDialog.dismiss();
                                    mainActivity.currentDialog = null;
                                }
                            });
                            linearLayout.addView(wheelRL);
                            dialog.setTitle(R.string.tpmst);
                            dialog.setMessage(R.string.tpmsd);
                            scrollView.addView(linearLayout);
                            dialog.setView(scrollView);
                            dialog.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mainActivity.tpmsValue = 0x3210;
                                    mainActivity.showToast(mainActivity.activity.getResources().getString(R.string.done));
                                }
                            });
                            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            mainActivity.currentDialog = dialog.create();
                            mainActivity.currentDialog.setCancelable(true);
                            mainActivity.currentDialog.show();
                        } catch (Exception e) {
                            mainActivity.logMessage("wh:" + e.toString());
                        }
                        return true;
                    }

                });

                // Outside mode 0 a wheel text turns light red 0xffff8888 when its byte of
                // frameData[36] is nonzero (1 front-left, 2 front-right, 3 rear-left, 4
                // rear-right) or its bit in byte 6 is set (4, 8, 0x10, 0x20). Byte 6 of 0x0C
                // colours both front texts. Nothing here restores the layout colour.
                if (mainActivity.dataLogger.mode != 0) {
                    if (mainActivity.dataLogger.frameData[36][1] != 0 || (mainActivity.dataLogger.frameData[36][6] & 4) != 0)
                        tpmsFlText.setTextColor(0xffff8888);
                    if (mainActivity.dataLogger.frameData[36][2] != 0 || (mainActivity.dataLogger.frameData[36][6] & 8) != 0)
                        tpmsFrText.setTextColor(0xffff8888);
                    if (mainActivity.dataLogger.frameData[36][3] != 0 || (mainActivity.dataLogger.frameData[36][6] & 0x10) != 0)
                        tpmsRlText.setTextColor(0xffff8888);
                    if (mainActivity.dataLogger.frameData[36][4] != 0 || (mainActivity.dataLogger.frameData[36][6] & 0x20) != 0)
                        tpmsRrText.setTextColor(0xffff8888);
                }

                // Each latched bit lights its own icon independently. Note that 0x400 maps to
                // icon 3 and 0x100 to icon 4. Every other icon keeps its layout alpha.
                if ((mainActivity.dataLogger.alarmBits & 0x10) != 0)
                    alarmIcon1.setAlpha(1.0f);
                if ((mainActivity.dataLogger.alarmBits & 0x40) != 0)
                    alarmIcon2.setAlpha(1.0f);
                if ((mainActivity.dataLogger.alarmBits & 0x400) != 0)
                    alarmIcon3.setAlpha(1.0f);
                if ((mainActivity.dataLogger.alarmBits & 0x100) != 0)
                    alarmIcon4.setAlpha(1.0f);
                if ((mainActivity.dataLogger.alarmBits & 1) != 0)
                    alarmIcon5.setAlpha(1.0f);
                if ((mainActivity.dataLogger.alarmBits & 4) != 0)
                    alarmIcon6.setAlpha(1.0f);
                if ((mainActivity.dataLogger.alarmBits & 0x1000) != 0)
                    alarmIcon7.setAlpha(1.0f);
                if ((mainActivity.dataLogger.alarmBits & 0x4000) != 0)
                    alarmIcon8.setAlpha(1.0f);
                // Bits 0x10000, 0x40000 and 0x100000 light icons 9 to 11 but colour no side
                // button, unlike the bits behind icons 1 to 8.
                if ((mainActivity.dataLogger.alarmBits & 0x10000) != 0)
                    alarmIcon9.setAlpha(1.0f);
                if ((mainActivity.dataLogger.alarmBits & 0x40000) != 0)
                    alarmIcon10.setAlpha(1.0f);
                if ((mainActivity.dataLogger.alarmBits & 0x100000) != 0)
                    alarmIcon11.setAlpha(1.0f);
                // The ecu strings and colours are copied from the panel once, when the view is
                // built; the colours go straight to setTextColor, so they are ARGB ints.
                ecuText1.setText(panel.s1);
                ecuText1.setTextColor(panel.c1);
                ecuText2.setText(panel.s2);
                ecuText2.setTextColor(panel.c2);
                ecuText3.setText(panel.s3);
                ecuText3.setTextColor(panel.c3);
                ecuText4.setText(panel.s4);
                ecuText4.setTextColor(panel.c4);
                ecuText5.setText(panel.s5);
                ecuText5.setTextColor(panel.c5);

                lockAlarmsIcon.setVisibility(View.GONE);
                lockBcmIcon.setVisibility(View.GONE);
                lockEcuIcon.setVisibility(View.GONE);
                lockServicesIcon.setVisibility(View.GONE);
            } else {
                lockAlarmsIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mainActivity.checkConnection();
                    }
                });
                lockBcmIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mainActivity.checkConnection();
                    }
                });
                lockEcuIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mainActivity.checkConnection();
                    }
                });
                lockServicesIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mainActivity.checkConnection();
                    }
                });

            }
            // carModel picks one of three drawable sets: below 2 (negative values included) the
            // plain names, 2 or 3 the atlas set, 4 and above the shahin set, which also takes
            // doors_top_trunk2 as the trunk image.
            if (mainActivity.carModel < 2) {
                bcmBackIndlIcon.setImageResource(R.drawable.lights_back_indl);
                bcmBackIndrIcon.setImageResource(R.drawable.lights_back_indr);
                bcmBackBrakeIcon.setImageResource(R.drawable.lights_back_brake);
                bcmBackPosIcon.setImageResource(R.drawable.lights_back_pos);
                bcmBackFogIcon.setImageResource(R.drawable.lights_back_fog);
                bcmFrontIndlIcon.setImageResource(R.drawable.lights_front_indl);
                bcmFrontIndrIcon.setImageResource(R.drawable.lights_front_indr);
                bcmFrontLowIcon.setImageResource(R.drawable.lights_front_low);
                bcmFrontHighIcon.setImageResource(R.drawable.lights_front_high);
                bcmFrontDayIcon.setImageResource(R.drawable.lights_front_day);
                bcmFrontFogIcon.setImageResource(R.drawable.lights_front_fog);
                ((ImageView) rootView.findViewById(R.id.imageView_back)).setImageResource(R.drawable.back);
                ((ImageView) rootView.findViewById(R.id.imageView_front)).setImageResource(R.drawable.front);
                ((ImageView) rootView.findViewById(R.id.imageView_top)).setImageResource(R.drawable.top);
                ((ImageView) rootView.findViewById(R.id.iv_menu2_bcm_top_door_trunk)).setImageResource(R.drawable.doors_top_trunk);
            } else if (mainActivity.carModel < 4) {
                bcmBackIndlIcon.setImageResource(R.drawable.atlas_lights_back_indl);
                bcmBackIndrIcon.setImageResource(R.drawable.atlas_lights_back_indr);
                bcmBackBrakeIcon.setImageResource(R.drawable.atlas_lights_back_brake);
                bcmBackPosIcon.setImageResource(R.drawable.atlas_lights_back_pos);
                bcmBackFogIcon.setImageResource(R.drawable.atlas_lights_back_fog);
                bcmFrontIndlIcon.setImageResource(R.drawable.atlas_lights_front_indl);
                bcmFrontIndrIcon.setImageResource(R.drawable.atlas_lights_front_indr);
                bcmFrontLowIcon.setImageResource(R.drawable.atlas_lights_front_low);
                bcmFrontHighIcon.setImageResource(R.drawable.atlas_lights_front_high);
                bcmFrontDayIcon.setImageResource(R.drawable.atlas_lights_front_day);
                bcmFrontFogIcon.setImageResource(R.drawable.atlas_lights_front_fog);
                ((ImageView) rootView.findViewById(R.id.imageView_back)).setImageResource(R.drawable.atlas_back);
                ((ImageView) rootView.findViewById(R.id.imageView_front)).setImageResource(R.drawable.atlas_front);
                ((ImageView) rootView.findViewById(R.id.imageView_top)).setImageResource(R.drawable.atlas_top);
                ((ImageView) rootView.findViewById(R.id.iv_menu2_bcm_top_door_trunk)).setImageResource(R.drawable.doors_top_trunk);
                // Only this carModel range binds btn_obd_clear, and only in mode 0; the other two
                // branches attach no listener to it.
                if (mainActivity.dataLogger.mode == 0)
                    ((Button) rootView.findViewById(R.id.btn_obd_clear)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This only raises clearCodesRequested, and the panel acts on it.
                            mainActivity.dataLogger.clearCodesRequested = true;
                        }
                    });
            } else {
                bcmBackIndlIcon.setImageResource(R.drawable.shahin_lights_back_indl);
                bcmBackIndrIcon.setImageResource(R.drawable.shahin_lights_back_indr);
                bcmBackBrakeIcon.setImageResource(R.drawable.shahin_lights_back_brake);
                bcmBackPosIcon.setImageResource(R.drawable.shahin_lights_back_pos);
                bcmBackFogIcon.setImageResource(R.drawable.shahin_lights_back_fog);
                bcmFrontIndlIcon.setImageResource(R.drawable.shahin_lights_front_indl);
                bcmFrontIndrIcon.setImageResource(R.drawable.shahin_lights_front_indr);
                bcmFrontLowIcon.setImageResource(R.drawable.shahin_lights_front_low);
                bcmFrontHighIcon.setImageResource(R.drawable.shahin_lights_front_high);
                bcmFrontDayIcon.setImageResource(R.drawable.shahin_lights_front_day);
                bcmFrontFogIcon.setImageResource(R.drawable.shahin_lights_front_fog);
                ((ImageView) rootView.findViewById(R.id.imageView_back)).setImageResource(R.drawable.shahin_back);
                ((ImageView) rootView.findViewById(R.id.imageView_front)).setImageResource(R.drawable.shahin_front);
                ((ImageView) rootView.findViewById(R.id.imageView_top)).setImageResource(R.drawable.shahin_top);
                ((ImageView) rootView.findViewById(R.id.iv_menu2_bcm_top_door_trunk)).setImageResource(R.drawable.doors_top_trunk2);
            }

            ((TextView) rootView.findViewById(R.id.tv_menu2_bcm_tpmsfr)).setTextSize((mainActivity.textSize + 21));
            ((TextView) rootView.findViewById(R.id.tv_menu2_bcm_tpmsfl)).setTextSize((mainActivity.textSize + 21));
            ((TextView) rootView.findViewById(R.id.tv_menu2_bcm_tpmsrr)).setTextSize((mainActivity.textSize + 21));
            ((TextView) rootView.findViewById(R.id.tv_menu2_bcm_tpmsrl)).setTextSize((mainActivity.textSize + 21));
            ((TextView) rootView.findViewById(R.id.tv_menu2_ecu_1)).setTextSize((mainActivity.textSize + 21));
            ((TextView) rootView.findViewById(R.id.tv_menu2_ecu_2)).setTextSize((mainActivity.textSize + 21));
            ((TextView) rootView.findViewById(R.id.tv_menu2_ecu_3)).setTextSize((mainActivity.textSize + 21));
            ((TextView) rootView.findViewById(R.id.tv_menu2_ecu_4)).setTextSize((mainActivity.textSize + 21));
            ((TextView) rootView.findViewById(R.id.tv_menu2_ecu_5)).setTextSize((mainActivity.textSize + 21));

            // Second pass: the shown nibble is cleared so the guard fails and the select method
            // runs a full reset and selection for the remembered tab, defaulting to alarms.
            // mainMode 0x0335 is cut to 0x0305 and selectEcu writes 0x0335 back. For services and
            // assistant the reset removes the child fragment the first pass added and the select
            // adds a new one.
            if ((mainActivity.mainMode & 0xF00) == 0x200) {
                mainActivity.mainMode = (mainActivity.mainMode & 0xFFFFFF0F);
                selectBcm();
            } else if ((mainActivity.mainMode & 0xf00) == 0x300) {
                mainActivity.mainMode = (mainActivity.mainMode & 0xFFFFFF0F);
                selectEcu();
            } else if ((mainActivity.mainMode & 0xf00) == 0x400) {
                mainActivity.mainMode = (mainActivity.mainMode & 0xFFFFFF0F);
                selectServices();
            } else if ((mainActivity.mainMode & 0xf00) == 0x500) {
                mainActivity.mainMode = (mainActivity.mainMode & 0xFFFFFF0F);
                selectAssistant();
            } else {
                // Every remembered value other than 2 to 5 ends here; after the first pass, a
                // value outside 1 to 5 has already become 1, so alarms is selected fully.
                mainActivity.mainMode = (mainActivity.mainMode & 0xFFFFFF0F);
                selectAlarms();
            }
        } catch (Exception e) {
            // Logged with the 2err prefix; whatever setup ran before the exception stays in place.
            mainActivity.logMessage("2err:" + e.toString());
        }
    }
}
