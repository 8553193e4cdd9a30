/*
 * Builds a settings screen that copies values from a shared AppState object into radio groups,
 * switches, buttons and a seek bar, then writes the user's changes straight back into that object.
 * All wiring happens in onViewCreated, which sets each control from the current state first and
 * attaches its listener only afterwards, so restoring a value never triggers a write-back. Many
 * listeners do more than store a flag: they apply a theme, change layout weights on the activity's
 * views, toggle the keep-screen-on window flag, send ELM327 protocol commands, save odometer
 * preferences, or open system and browser screens. Which controls are shown and which can be
 * changed depends on dataLogger.mode, dataLogger.activeMode and settings.sourceMode.
 */
package com.torbebex.wicardcl;

import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * Keeps no settings of its own. Every control reads from and writes to the AppState passed to the
 * constructor. Views that belong to the hosting activity are reached through main.activity, not
 * through this fragment's view.
 */
public class SettingsFragment extends Fragment {
    /**
     * Shared state that every handler below reads and writes. Setup uses its activity, dataLogger,
     * settings and prefsEditor directly, so a null among them sends the whole setup into the catch
     * block at the end of onViewCreated.
     */
    AppState main;
    /**
     * Set in onViewCreated and kept because the map listener looks up the map link button through
     * it long after setup has returned.
     */
    View rootView;
    /**
     * Each group is restored from an integer index in main. A stored value outside the known range
     * falls through to the last option of its group.
     */
    RadioGroup carModelGroup, mapGroup, alsGroup, themeGroup, horizontalGroup;
    /**
     * Each switch gets its checked state from main before any listener is attached. Most use click
     * listeners, so the setChecked calls made from dialogs below do not run their handlers again.
     */
    public Switch clucalaSwitch, canSwitch, wdataSwitch, mediaSwitch, hour24Switch, saveHistorySwitch, accChangeSwitch, travelIdSwitch, standardIdSwitch, dynamicColumnSwitch, defaultAppSwitch, elmSwitch;
    public SeekBar sizeSeekBar;
    public TextView clucalmButton, clucalText, buyButton, supportButton, wallpapersButton, wallpaperChangeButton, manualButton, updateButton, mapLinkButton, obdProtocolButton;
    public Switch hijriSwitch;
    /**
     * Shown while settings.sourceMode is 0, when a tap runs the connection check; hidden once
     * sourceMode is positive.
     */
    ImageView lockImage;

    /**
     * The AppState is supplied only here and is never fetched again, so every instance must be
     * created through this constructor.
     */
    public SettingsFragment(AppState act) {
        super();
        this.main = act;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself; passing true would try to add it twice.
        return inflater.inflate(R.layout.fragment_scrolling_settings, container, false);
    }
    /**
     * Reports whether this app is the current home (launcher) app. On API 29 and newer it asks
     * RoleManager, and it returns false when that service is missing or the home role is
     * unavailable. On older versions it resolves a HOME intent and compares the package of the
     * chosen activity with this app's package. Its only caller here sets the default-app switch
     * when the view is built.
     */
    public boolean isDefaultHome() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            RoleManager roleManager = (RoleManager) main.activity.getSystemService(Context.ROLE_SERVICE);
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
                return roleManager.isRoleHeld(RoleManager.ROLE_HOME);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // MATCH_DEFAULT_ONLY limits resolution to activities that accept the DEFAULT category,
            // which is how the system launches home. The null checks make a missing result count
            // as "not default".
            ResolveInfo res = main.activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return (res != null && res.activityInfo != null && main.activity.getPackageName().equals(res.activityInfo.packageName));
        }
        // Reached only on API 29 and newer, when the role cannot be checked at all.
        return false;
    }
    /**
     * Thin wrapper, so handlers and inner classes can log through LicenseUtil with one short call.
     */
    public void logMessage(String message) {
        LicenseUtil.logMessage(message);
    }
    /**
     * Acts on the switch's new state. Turning it on requests the home role on API 29 and newer,
     * but only when the role is available and not already held; otherwise nothing happens. Older
     * versions open the home settings screen instead. Turning it off always opens the home
     * settings screen, where the user picks another launcher. A failure to start that screen is
     * only logged.
     */
    public void setDefaultHome(boolean enabledDefaultHome) {
        if (enabledDefaultHome) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager roleManager = (RoleManager) main.activity.getSystemService(Context.ROLE_SERVICE);
                if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
                    if (!roleManager.isRoleHeld(RoleManager.ROLE_HOME)) {
                        Intent roleRequestIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME);
                        // Started from the fragment, so the result for request code 1001 comes
                        // back to this fragment's onActivityResult, not the activity's.
                        startActivityForResult(roleRequestIntent, 1001);
                    }
                }
            } else {
                Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
                try {
                    // Starting an activity throws when no app handles the intent; the exception is
                    // caught and logged so the click does not crash the screen.
                    startActivity(intent);
                } catch (Exception e) {
                    logMessage(e.toString());
                }
            }
        } else {
            try {
                Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
                startActivity(intent);
            } catch (Exception e) {
                logMessage(e.toString());
            }
        }
    }

    /**
     * Uses the application context, so showing the toast does not depend on this fragment still
     * being attached.
     */
    public void showToast(String str) {
        Toast.makeText(main.activity.getApplicationContext(), str, Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        try {
            clucalaSwitch = (Switch) view.findViewById(R.id.sw_menu2_settings_clucala);
            clucalmButton = (TextView) rootView.findViewById(R.id.btn_menu2_settings_clucalm);
            clucalText = (TextView) rootView.findViewById(R.id.sw_menu2_settings_clucal);
            lockImage = (ImageView) rootView.findViewById(R.id.lock_settings);
            mapGroup = (RadioGroup) rootView.findViewById(R.id.rg_defmap);
            // defaultMap 0 and 1 select their own buttons. Any other value, for example 2 or 7,
            // selects the third option and also shows the map link button, matching what the
            // listener does for that option.
            if (main.defaultMap == 0) {
                mapGroup.check(R.id.rg_defmap_0);
            }
            else if (main.defaultMap == 1) {
                mapGroup.check(R.id.rg_defmap_1);
            }
            else {
                mapGroup.check(R.id.rg_defmap_2);
                ((TextView) rootView.findViewById(R.id.btn_menu2_settings_maplink)).setVisibility(View.VISIBLE);
            }
            // Attached after the initial check, so restoring defaultMap does not write it back.
            // Choosing option 2 shows the link button and returns early. The other two options
            // fall through to the line that hides it.
            mapGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.rg_defmap_0) {
                        main.defaultMap = 0;
                    }
                    else if (checkedId == R.id.rg_defmap_1) {
                        main.defaultMap = 1;
                    }
                    else {
                        main.defaultMap = 2;
                        ((TextView) rootView.findViewById(R.id.btn_menu2_settings_maplink)).setVisibility(View.VISIBLE);
                        return;
                    }
                    ((TextView) rootView.findViewById(R.id.btn_menu2_settings_maplink)).setVisibility(View.GONE);
                }
            });

            // The car model choice is offered only when dataLogger.mode is nonzero. The group and
            // its title are made visible here; in mode 0 they stay as the layout declares them.
            if (main.dataLogger.mode != 0) {

                carModelGroup = (RadioGroup) rootView.findViewById(R.id.rg_carmodel);
                carModelGroup.setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.rg_carmodeltitle)).setVisibility(View.VISIBLE);
                // carModel 0 to 5 select the matching buttons. Any other value, negative or above
                // 5, selects option 6.
                if (main.carModel == 0) {
                    carModelGroup.check(R.id.rg_carmodel_0);
                }
                else if (main.carModel == 1) {
                    carModelGroup.check(R.id.rg_carmodel_1);
                }
                else if (main.carModel == 2) {
                    carModelGroup.check(R.id.rg_carmodel_2);
                }
                else if (main.carModel == 3) {
                    carModelGroup.check(R.id.rg_carmodel_3);
                }
                else if (main.carModel == 4) {
                    carModelGroup.check(R.id.rg_carmodel_4);
                }
                else if (main.carModel == 5) {
                    carModelGroup.check(R.id.rg_carmodel_5);
                }
                else {
                    carModelGroup.check(R.id.rg_carmodel_6);
                }
                // An unrecognised id is stored as 6, the same fallback the restore uses.
                // updateCarImages runs after every change so the pictures follow the new model.
                carModelGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (checkedId == R.id.rg_carmodel_0) {
                            main.carModel = 0;
                        }
                        else if (checkedId == R.id.rg_carmodel_1) {
                            main.carModel = 1;
                        }
                        else if (checkedId == R.id.rg_carmodel_2) {
                            main.carModel = 2;
                        }
                        else if (checkedId == R.id.rg_carmodel_3) {
                            main.carModel = 3;
                        }
                        else if (checkedId == R.id.rg_carmodel_4) {
                            main.carModel = 4;
                        }
                        else if (checkedId == R.id.rg_carmodel_5) {
                            main.carModel = 5;
                        }
                        else {
                            main.carModel = 6;
                        }
                        main.updateCarImages();
                    }
                });
            }

            // Two booleans map onto three buttons. alsEnabled false selects off whatever
            // speechEnabled holds. Enabled with speech off selects beep, and both on select
            // speech.
            alsGroup = (RadioGroup) rootView.findViewById(R.id.rg_als);
            if (!main.alsEnabled) {
                alsGroup.check(R.id.rg_als_off);
            }
            else if (!main.speechEnabled) {
                alsGroup.check(R.id.rg_als_beep);
            }
            else {
                alsGroup.check(R.id.rg_als_sp);
            }


            // themeIndex 0 to 5 select their own buttons, and every other value selects theme 6.
            themeGroup = (RadioGroup) rootView.findViewById(R.id.rg_theme);
            if (main.themeIndex == 0) {
                themeGroup.check(R.id.rg_theme0);
            }
            else if (main.themeIndex == 1) {
                themeGroup.check(R.id.rg_theme1);
            }
            else if (main.themeIndex == 2) {
                themeGroup.check(R.id.rg_theme2);
            }
            else if (main.themeIndex == 3) {
                themeGroup.check(R.id.rg_theme3);
            }
            else if (main.themeIndex == 4) {
                themeGroup.check(R.id.rg_theme4);
            }
            else if (main.themeIndex == 5) {
                themeGroup.check(R.id.rg_theme5);
            }
            else {
                themeGroup.check(R.id.rg_theme6);
            }

            // mainType and analogClock pick the button together. Types 1 and 3 each have an analog
            // variant (the g ids), chosen when analogClock is true. Types 0, 2, 4 and 5, and any
            // other value, ignore analogClock. For example, mainType 3 with analogClock true
            // checks rg_hor3g, and mainType 9 checks rg_hor6.
            horizontalGroup = (RadioGroup) rootView.findViewById(R.id.rg_hor);
            if (main.mainType == 0) {
                horizontalGroup.check(R.id.rg_hor0);
            }
            else if (main.mainType == 1) {
                if (main.analogClock) {
                    horizontalGroup.check(R.id.rg_hor1g);
                }
                else
                    horizontalGroup.check(R.id.rg_hor1);
            }
            else if (main.mainType == 2) {
                horizontalGroup.check(R.id.rg_hor2);
            }
            else if (main.mainType == 3) {
                if (main.analogClock) {
                    horizontalGroup.check(R.id.rg_hor3g);
                }
                else
                    horizontalGroup.check(R.id.rg_hor3);
            }
            else if (main.mainType == 4) {
                horizontalGroup.check(R.id.rg_hor4);
            }
            else if (main.mainType == 5) {
                horizontalGroup.check(R.id.rg_hor5);
            }
            else {
                horizontalGroup.check(R.id.rg_hor6);
            }

            // The clucal controls belong to dataLogger.mode 1 only. In every other mode all three
            // are hidden, and their listeners below are attached only in that mode as well.
            if (main.dataLogger.mode != 1) {
                clucalaSwitch.setVisibility(View.GONE);
                clucalmButton.setVisibility(View.GONE);
                clucalText.setVisibility(View.GONE);
            }
            // The alert, theme, layout and clucal listeners are attached only when sourceMode is
            // positive. With sourceMode 0 these groups still show the stored values, but changing
            // them writes nothing back; the lock image is wired to the connection check instead.
            if (main.settings.sourceMode > 0) {
                // Choosing off clears only alsEnabled. speechEnabled keeps its last value, which
                // the restore logic above ignores while alsEnabled is false.
                alsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (checkedId == R.id.rg_als_off) {
                            main.alsEnabled = false;
                        } else if (checkedId == R.id.rg_als_beep) {
                            main.alsEnabled = true;
                            main.speechEnabled = false;
                        } else {
                            main.alsEnabled = true;
                            main.speechEnabled = true;
                        }
                    }
                });

                // Every change calls applyTheme at once, including the fallback to theme 6 for an
                // unknown id, so the theme is applied without leaving this screen.
                themeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (checkedId == R.id.rg_theme0) {
                            main.themeIndex = 0;
                        } else if (checkedId == R.id.rg_theme1) {
                            main.themeIndex = 1;
                        } else if (checkedId == R.id.rg_theme2) {
                            main.themeIndex = 2;
                        } else if (checkedId == R.id.rg_theme3) {
                            main.themeIndex = 3;
                        } else if (checkedId == R.id.rg_theme4) {
                            main.themeIndex = 4;
                        } else if (checkedId == R.id.rg_theme5) {
                            main.themeIndex = 5;
                        }
                        else {
                            main.themeIndex = 6;
                        }
                        main.applyTheme();

                    }
                });
                // mainType and analogClock change in memory right away, and options without an
                // analog variant leave analogClock untouched. A dialog then asks whether to save.
                // Confirming calls saveSettings(true) and ends the process 1000 ms later.
                // Cancelling keeps the in-memory change without saving it here.
                horizontalGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (checkedId == R.id.rg_hor0) {
                            main.mainType = 0;
                        } else if (checkedId == R.id.rg_hor1) {
                            main.mainType = 1;
                            main.analogClock = false;
                        } else if (checkedId == R.id.rg_hor1g) {
                            main.mainType = 1;
                            main.analogClock = true;
                        } else if (checkedId == R.id.rg_hor2) {
                            main.mainType = 2;
                        } else if (checkedId == R.id.rg_hor3) {
                            main.mainType = 3;
                            main.analogClock = false;
                        } else if (checkedId == R.id.rg_hor3g) {
                            main.mainType = 3;
                            main.analogClock = true;
                        } else if (checkedId == R.id.rg_hor4) {
                            main.mainType = 4;
                        } else if (checkedId == R.id.rg_hor5) {
                            main.mainType = 5;
                        }
                        else {
                            main.mainType = 6;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(main.activity);
                        builder.setTitle(R.string.hort);
                        builder.setMessage(R.string.horm);
                        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                main.saveSettings(true);
                                // Save, then exit the app after a short delay
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // System.exit ends the whole process, not just the
                                        // activity, so only what saveSettings wrote survives.
                                        System.exit(0);
                                    }
                                }, 1000);
                            }
                        });
                        // The empty handler relies on AlertDialog closing itself after any of its
                        // buttons is pressed.
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                            }
                        });
                        builder.show();
                    }
                });

                // Only mode 1 wires the clucal switch and button; the switch starts at
                // main.autoSync.
                if (main.dataLogger.mode == 1) {
                    clucalaSwitch.setChecked(main.autoSync);
                    // A click listener is used because the dialog callbacks below call setChecked,
                    // which would fire a checked-change listener but does not fire this one. While
                    // autoSync is off, a click only opens a consent dialog. Agreeing sets
                    // autoSync, runs syncTimeIfNeeded and checks the switch. Cancel or back resets
                    // the switch to autoSync, which is still false. While autoSync is on, a click
                    // turns it off and calls sendSyncTimeOffset without asking.
                    clucalaSwitch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!main.autoSync) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(main.activity);
                                builder.setTitle(R.string.autosyncht);
                                builder.setMessage(R.string.autosynchm);
                                builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int id) {
                                        main.autoSync = true;
                                        main.syncTimeIfNeeded();
                                        clucalaSwitch.setChecked(true);
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int id) {
                                        clucalaSwitch.setChecked(main.autoSync);
                                    }
                                });
                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(final DialogInterface dialog) {
                                        clucalaSwitch.setChecked(main.autoSync);
                                    }
                                });
                                builder.show();

                            } else {
                                main.autoSync = false;
                                main.sendSyncTimeOffset();
                            }
                        }
                    });
                    // Sends the time once, on demand, whatever the autoSync setting is.
                    clucalmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            main.sendSyncTime();
                        }
                    });
                }
                lockImage.setVisibility(View.GONE);
            }
            else {
                // With sourceMode 0 the lock image calls the same checkConnection as the buy
                // button below.
                lockImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        main.checkConnection();
                    }
                });
            }
            // These lookups run in every mode. Each switch is given its stored value before its
            // listener is attached, so the checked-change listeners on the hijri, CAN and weather
            // switches do not fire during setup.
            buyButton = (TextView) rootView.findViewById(R.id.btn_menu2_settings_buy);
            supportButton = (TextView) rootView.findViewById(R.id.btn_menu2_settings_sup);
            wallpapersButton = rootView.findViewById(R.id.btn_menu2_settings_wallpapers);
            wallpaperChangeButton = (TextView) rootView.findViewById(R.id.btn_menu2_settings_wallpchange);
            manualButton = (TextView) rootView.findViewById(R.id.btn_menu2_settings_manual);
            updateButton = (TextView) rootView.findViewById(R.id.btn_menu2_settings_update);
            mapLinkButton = (TextView) rootView.findViewById(R.id.btn_menu2_settings_maplink);
            hijriSwitch = (Switch) rootView.findViewById(R.id.sw_menu2_settings_hijiri);
            hijriSwitch.setChecked(main.hijriCalendar);
            canSwitch = (Switch) rootView.findViewById(R.id.sw_menu2_settings_can);
            canSwitch.setChecked(main.canEnabled);
            wdataSwitch = (Switch) rootView.findViewById(R.id.sw_menu2_settings_wdata);
            wdataSwitch.setChecked(main.weatherData);
            mediaSwitch = (Switch) rootView.findViewById(R.id.sw_menu2_settings_mediat);
            mediaSwitch.setChecked(main.showMediaTitle);
            hour24Switch = (Switch) rootView.findViewById(R.id.sw_menu2_settings_24h);
            hour24Switch.setChecked(main.use24h);
            saveHistorySwitch = (Switch) rootView.findViewById(R.id.sw_menu2_settings_savehis);
            saveHistorySwitch.setChecked(main.saveHistory);
            accChangeSwitch = (Switch) rootView.findViewById(R.id.sw_menu2_settings_accchg);
            accChangeSwitch.setChecked(main.accChange);
            travelIdSwitch = (Switch) rootView.findViewById(R.id.sw_menu2_settings_trvid);
            travelIdSwitch.setChecked(main.travelVideo);
            standardIdSwitch = (Switch) rootView.findViewById(R.id.sw_menu2_settings_stvid);
            standardIdSwitch.setChecked(main.stationVideo);
            dynamicColumnSwitch = (Switch) rootView.findViewById(R.id.sw_menu2_settings_dyncol);
            dynamicColumnSwitch.setChecked(main.dynamicColumns);
            defaultAppSwitch = (Switch) rootView.findViewById(R.id.sw_menu2_settings_defapp);
            // Reflects the live system state from isDefaultHome, not a saved flag.
            defaultAppSwitch.setChecked(isDefaultHome());
            elmSwitch = (Switch) rootView.findViewById(R.id.sw_menu2_settings_elm);
            elmSwitch.setChecked(main.elmMode);
            obdProtocolButton = (TextView) rootView.findViewById(R.id.btn_menu2_settings_obdprot);
            // The protocol button is visible only while elmMode is on; the ELM switch handler
            // shows and hides it later.
            if (main.elmMode) {
                obdProtocolButton.setVisibility(View.VISIBLE);
            }
            sizeSeekBar = (SeekBar)rootView.findViewById(R.id.seekBarSize);
            // The ELM switch is offered only in dataLogger.mode 0.
            if (main.dataLogger.mode != 0) {
                elmSwitch.setVisibility(View.GONE);
            }
            // Hidden once activeMode is above 1, for example at 2.
            if (main.dataLogger.activeMode > 1) {
                buyButton.setVisibility(View.GONE);
            }
            // Builds the protocol dialog on each click: a scrolling vertical list of 13 buttons,
            // AUTO followed by protocols 1 to 9 and A to C. Each button sends the ELM327 command
            // ATSP with its protocol code. The dialog is stored in main.currentDialog before it is
            // shown. Every button dismisses it through that field and clears the field before
            // sending its command.
            obdProtocolButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(main.activity);
                    ScrollView scrollMain = new ScrollView(main.activity);
                    LinearLayout devLayout = new LinearLayout(main.activity);
                    devLayout.setOrientation(LinearLayout.VERTICAL);
                    {
                        // AUTO sends ATSP 0, the code the other buttons' numbering starts from.
                        Button iAuto = new Button(main.activity);
                        iAuto.setText("AUTO");
                        iAuto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Depends on main.currentDialog, which is assigned just before
                                // show below and so is set by the time any button can be tapped.
                                main.currentDialog.dismiss();
                                main.currentDialog = null;
                                main.sendCommand("ATSP 0");
                            }
                        });
                        devLayout.addView(iAuto);
                    }
                    {
                        Button i1j1850pwm = new Button(main.activity);
                        i1j1850pwm.setText("SAE J1850 PWM (41.6 kbaud)");
                        i1j1850pwm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                main.currentDialog.dismiss();
                                main.currentDialog = null;
                                main.sendCommand("ATSP 1");
                            }
                        });
                        devLayout.addView(i1j1850pwm);
                    }
                    {
                        Button i1j1850vpw = new Button(main.activity);
                        i1j1850vpw.setText("SAE J1850 VPW (10.4 kbaud)");
                        i1j1850vpw.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                main.currentDialog.dismiss();
                                main.currentDialog = null;
                                main.sendCommand("ATSP 2");
                            }
                        });
                        devLayout.addView(i1j1850vpw);
                    }
                    {
                        Button i1iso91412 = new Button(main.activity);
                        i1iso91412.setText("ISO 9141-2 (5 baud init, 10.4 kbaud)");
                        i1iso91412.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                main.currentDialog.dismiss();
                                main.currentDialog = null;
                                main.sendCommand("ATSP 3");
                            }
                        });
                        devLayout.addView(i1iso91412);
                    }
                    {
                        Button i1iso14230kwp = new Button(main.activity);
                        i1iso14230kwp.setText("ISO 14230-4 KWP (5 baud init, 10.4 kbaud)");
                        i1iso14230kwp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                main.currentDialog.dismiss();
                                main.currentDialog = null;
                                main.sendCommand("ATSP 4");
                            }
                        });
                        devLayout.addView(i1iso14230kwp);
                    }
                    {
                        Button i1iso14230kwp2 = new Button(main.activity);
                        i1iso14230kwp2.setText("ISO 14230-4 KWP (fast init, 10.4 kbaud)");
                        i1iso14230kwp2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                main.currentDialog.dismiss();
                                main.currentDialog = null;
                                main.sendCommand("ATSP 5");
                            }
                        });
                        devLayout.addView(i1iso14230kwp2);
                    }
                    {
                        Button i1iso15765can = new Button(main.activity);
                        i1iso15765can.setText("ISO 15765-4 CAN (11 bit ID, 500 kbaud)");
                        i1iso15765can.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                main.currentDialog.dismiss();
                                main.currentDialog = null;
                                main.sendCommand("ATSP 6");
                            }
                        });
                        devLayout.addView(i1iso15765can);
                    }
                    {
                        Button i1iso15765can2 = new Button(main.activity);
                        i1iso15765can2.setText("ISO 15765-4 CAN (29 bit ID, 500 kbaud)");
                        i1iso15765can2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                main.currentDialog.dismiss();
                                main.currentDialog = null;
                                main.sendCommand("ATSP 7");
                            }
                        });
                        devLayout.addView(i1iso15765can2);
                    }
                    {
                        Button i1iso15765can3 = new Button(main.activity);
                        i1iso15765can3.setText("ISO 15765-4 CAN (11 bit ID, 250 kbaud)");
                        i1iso15765can3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                main.currentDialog.dismiss();
                                main.currentDialog = null;
                                main.sendCommand("ATSP 8");
                            }
                        });
                        devLayout.addView(i1iso15765can3);
                    }
                    {
                        Button i1iso15765can4 = new Button(main.activity);
                        i1iso15765can4.setText("ISO 15765-4 CAN (29 bit ID, 250 kbaud)");
                        i1iso15765can4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                main.currentDialog.dismiss();
                                main.currentDialog = null;
                                main.sendCommand("ATSP 9");
                            }
                        });
                        devLayout.addView(i1iso15765can4);
                    }
                    {
                        Button i1j1939can = new Button(main.activity);
                        i1j1939can.setText("SAE J1939 CAN (29 bit ID, 250* kbaud)");
                        i1j1939can.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                main.currentDialog.dismiss();
                                main.currentDialog = null;
                                main.sendCommand("ATSP A");
                            }
                        });
                        devLayout.addView(i1j1939can);
                    }
                    {
                        Button i11m125 = new Button(main.activity);
                        i11m125.setText("USER1 CAN (11* bit ID, 125* kbaud)");
                        i11m125.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                main.currentDialog.dismiss();
                                main.currentDialog = null;
                                main.sendCommand("ATSP B");
                            }
                        });
                        devLayout.addView(i11m125);
                    }
                    {
                        Button i11m50 = new Button(main.activity);
                        i11m50.setText("USER2 CAN (11* bit ID, 50* kbaud)");
                        i11m50.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                main.currentDialog.dismiss();
                                main.currentDialog = null;
                                main.sendCommand("ATSP C");
                            }
                        });
                        devLayout.addView(i11m50);
                    }
                    // The title and message sit above the scrolling list, which is wrapped in a
                    // ScrollView so all 13 buttons stay reachable on short screens.
                    builder.setTitle(R.string.elm327);
                    builder.setMessage(R.string.obdprot);
                    scrollMain.addView(devLayout);
                    builder.setView(scrollMain);
                    // Labelled cancel, with an empty handler; AlertDialog dismisses itself after
                    // any of its own buttons, so this closes the list without sending a command.
                    builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    main.currentDialog = builder.create();
                    // setCancelable(true) lets back or a tap outside close the list, again without
                    // sending any command.
                    main.currentDialog.setCancelable(true);
                    main.currentDialog.show();
                }
            });
            // Edits the custom map link in a text box filled in with main.mapLink. Cancel leaves
            // every value unchanged.
            mapLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(main.activity);
                    builder.setTitle(R.string.maplinkt);
                    builder.setMessage(R.string.maplinkm);
                    final EditText input = new EditText(main.activity);
                    input.setText(main.mapLink);
                    builder.setView(input);

                    // Saving a link also zeroes main.mapLoadState (so the web map reloads) and stores an empty "defmap"
                    // preference through apply(), which writes in the background.
                    builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            // The text is stored exactly as typed, with no trimming or checking.
                            main.mapLink = input.getText().toString();
                            main.mapLoadState = 0;
                            main.prefsEditor.putString("defmap", "");
                            main.prefsEditor.apply();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                        }
                    });
                    builder.show();
                }
            });
            // Runs the same connection check as the lock image.
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    main.checkConnection();
                }
            });
            // Builds the manual address. The base uses https on API 24 and newer and http below
            // that. Then "fa" adds no language folder, "ru" adds ru/, and every other language
            // adds en/. For example, a build whose lang string is "de" on API 30 opens the https
            // base plus en/uploads/manual.pdf.
            manualButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String M = "http://vendor.example/drive/";
                    if (android.os.Build.VERSION.SDK_INT >= 24) {
                        M = "https://vendor.example/drive/";
                    }
                    if (!getResources().getString(R.string.lang).equals("fa")) {
                        if (getResources().getString(R.string.lang).equals("ru")) {
                            M += "ru/";
                        } else M += "en/";
                    }
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW).setData(Uri.parse(M + "uploads/manual.pdf")));
                }
            });
            // Uses the same base and language rule as the manual, then appends a query with a
            // fixed rev value and t set to dataLogger.mode. There is no path before the query, so
            // in mode 1 on a newer device the address ends in en/?rev=41&t=1.
            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String M = "http://vendor.example/drive/";
                    if (android.os.Build.VERSION.SDK_INT >= 24) {
                        M = "https://vendor.example/drive/";
                    }
                    if (!getResources().getString(R.string.lang).equals("fa")) {
                        if (getResources().getString(R.string.lang).equals("ru")) {
                            M += "ru/";
                        } else M += "en/";
                    }
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW).setData(Uri.parse(M + "?rev=41&t=" + main.dataLogger.mode)));
                }
            });
            // Opens a fixed wallpaper page through ACTION_VIEW, so the system chooses the browser.
            wallpapersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW).setData(Uri.parse("https://psdfa.com/template/wallpaper")));
                }
            });
            // Opens the contact page through ACTION_VIEW.
            supportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW).setData(Uri.parse("https://vendor.example/contact")));
                }
            });

            // Lets the user pick any image through a chooser. The request is started on the
            // activity, not on this fragment, so the result with request code 1020 goes to the
            // activity's onActivityResult.
            wallpaperChangeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    photoPickerIntent.setType("image/*");
                    Intent chooserIntent = Intent.createChooser(photoPickerIntent, "Choose a file");
                    main.activity.startActivityForResult(chooserIntent, 1020);
                }
            });

            // Stores the calendar choice, then zeroes tickCounter, as the 24-hour switch does
            // after changing a clock display setting.
            hijriSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        main.hijriCalendar = true;
                    } else {
                        main.hijriCalendar = false;
                    }
                    main.tickCounter = 0;
                }
            });
            // The CAN switch is hidden in dataLogger.mode 0 and gets a listener only in the other
            // modes.
            if (main.dataLogger.mode == 0) {
                canSwitch.setVisibility(View.GONE);
            }
            else {
                // Turning CAN on only sets canEnabled. Turning it off also sets carOk true and
                // accChange false, and then needs an odometer reading. With no reading (0) it asks
                // the user for one. Otherwise it seeds lastTickTime from the current odometer
                // times 100 and sets lastRefuelMillis to the current time.
                canSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            main.canEnabled = true;
                        }
                        else {
                            main.canEnabled = false;
                            main.carOk = true;
                            main.accChange = false;
                            // The dialog has no cancel button. Closing it leaves odometer at 0 and
                            // nothing saved, so the question comes back the next time CAN is
                            // turned off.
                            if (main.dataLogger.odometer == 0) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(main.activity);
                                builder.setTitle(R.string.odo);
                                builder.setMessage(R.string.odoq);
                                final EditText input = new EditText(main.activity);
                                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                builder.setView(input);

                                builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int id) {
                                        // Entered value is in kilometres
                                        try {
                                            // 12345.6 becomes 12345600. Empty or non-numeric text
                                            // throws NumberFormatException, which is logged and
                                            // ends the handler before any state changes. The cast
                                            // from double to int caps entries above about
                                            // 2,147,483 at Integer.MAX_VALUE.
                                            main.dataLogger.odometer = (int) (Double.parseDouble(input.getText().toString()) * 1000);
                                        } catch (NumberFormatException e) {
                                            logMessage(e.toString());
                                            return;
                                        }
                                        // The odometer is refreshed and the services recalculated
                                        // before anything is saved, so the logged service1 value
                                        // already reflects the new reading.
                                        main.dataLogger.refreshOdometer();
                                        main.dataLogger.recalculateServices();
                                        logMessage("odo:" + main.dataLogger.odometer);
                                        logMessage("service1:" + main.dataLogger.serviceKm[0]);
                                        // Saves the raw odometer, carOk, and lGPSOdo as odometer
                                        // times 100. The 100L keeps that product in long
                                        // arithmetic: an entry of 50000 gives 50,000,000, and
                                        // times 100 that would overflow an int. apply() writes in
                                        // the background.
                                        main.prefsEditor.putInt("bCarOkodo", main.dataLogger.odometer);
                                        main.prefsEditor.putBoolean("bCarOk", main.carOk);
                                        main.prefsEditor.putLong("lGPSOdo", main.dataLogger.odometer * 100L);
                                        main.prefsEditor.apply();
                                        // lastRefuelMillis is set to 0 on this path, while the
                                        // path for an existing reading sets it to the current
                                        // time. refreshMenuVisibility then updates the menus for
                                        // the new reading.
                                        main.dataLogger.lastRefuelMillis = 0;
                                        main.refreshMenuVisibility();
                                    }
                                });
                                builder.show();
                            } else {
                                // Uses the same long times-100 scaling as lGPSOdo above.
                                main.dataLogger.lastTickTime = main.dataLogger.odometer * 100L;
                                main.dataLogger.lastRefuelMillis = System.currentTimeMillis();
                            }
                        }
                    }
                });
            }
            // A checked-change listener; weatherData simply follows the switch.
            wdataSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        main.weatherData = true;
                    } else {
                        main.weatherData = false;
                    }
                }
            });

            // 24-hour mode hides the AM/PM view and gives the temperature view weight 2. 12-hour
            // mode shows AM/PM again and sets the weight back to 1. A width of 0 with a weight
            // makes LinearLayout share the row by weight. Both views belong to the activity, so
            // they are found through main.activity. tickCounter is zeroed afterwards.
            hour24Switch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinearLayout.LayoutParams lp;
                    if (hour24Switch.isChecked()) {
                        main.use24h = true;
                        ((TextView) main.activity.findViewById(R.id.tv_timeam)).setVisibility(View.GONE);
                        lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f);
                    }
                    else {
                        main.use24h = false;
                        ((TextView) main.activity.findViewById(R.id.tv_timeam)).setVisibility(View.VISIBLE);
                        lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                    }
                    ((TextView)main.activity.findViewById(R.id.tv_temp)).setLayoutParams(lp);
                    main.tickCounter = 0;
                }
            });

            // Stores the flag and at once shows or hides the media layout through settings.
            mediaSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    main.showMediaTitle = mediaSwitch.isChecked() ? true : false;
                    main.settings.setMediaLayoutVisible(main.showMediaTitle);
                }
            });
            // The flag is stored even without access. With activeMode below 1, a toast only warns
            // that access is needed.
            saveHistorySwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (saveHistorySwitch.isChecked()) {
                        main.saveHistory = true;
                    } else {
                        main.saveHistory = false;
                    }
                    if (main.dataLogger.activeMode < 1) {
                        showToast(getResources().getString(R.string.needaccess1));
                    }
                }
            });
            // With accChange on, the keep-screen-on flag follows the door: cleared while
            // dataLogger.doorOpen is false and set while it is true. With accChange off the screen
            // is always kept on. The warning toast appears only in dataLogger.mode 0 with
            // activeMode below 1, and the setting is stored either way.
            accChangeSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (accChangeSwitch.isChecked()) {
                        main.accChange = true;
                        if(!main.dataLogger.doorOpen) {
                            main.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                        else {
                            main.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    } else {
                        main.accChange = false;
                        main.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    if (main.dataLogger.activeMode < 1 && main.dataLogger.mode == 0) {
                        showToast(getResources().getString(R.string.needaccess1));
                    }
                }
            });
            // Turning it on does not set travelVideo yet; that waits for agreement in the dialog.
            // Cancel or back uncheck the switch again through setChecked, which does not run this
            // click listener again. Turning it off clears travelVideo at once. The access toast
            // for activeMode below 2 shows in both directions, at the same time as the dialog.
            travelIdSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (travelIdSwitch.isChecked()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(main.activity);
                        builder.setTitle(R.string.trvidt);
                        builder.setMessage(R.string.trvidm);
                        builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                main.travelVideo = true;
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                travelIdSwitch.setChecked(false);
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(final DialogInterface dialog) {
                                travelIdSwitch.setChecked(false);
                            }
                        });
                        builder.show();
                    } else {
                        main.travelVideo = false;
                    }
                    if (main.dataLogger.activeMode < 2) {
                        showToast(getResources().getString(R.string.needaccess2));
                    }
                }
            });
            // stationVideo follows the switch directly, with the same warning for activeMode below
            // 2.
            standardIdSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    main.stationVideo = (standardIdSwitch.isChecked()) ? true : false;
                    if (main.dataLogger.activeMode < 2) {
                        showToast(getResources().getString(R.string.needaccess2));
                    }
                }
            });
            // Changes the value in main only; nothing is saved from here.
            dynamicColumnSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    main.dynamicColumns = (dynamicColumnSwitch.isChecked()) ? true : false;
                }
            });
            // Passes the new switch state to setDefaultHome. The switch is not adjusted
            // afterwards; isDefaultHome is read again only when the view is rebuilt.
            defaultAppSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isDefault = defaultAppSwitch.isChecked() ? true : false;
                    setDefaultHome(isDefault);
                }
            });
            // ELM on shows the protocol button, sets elmMode and scanning, and shows the loading
            // view and the engine readouts on the activity. It also relabels the speed caption RPM
            // and shows the extra data panel only for mainType 2 or 3. ELM off undoes these steps,
            // also clears btConnected, and sets the caption to GPS.
            elmSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (elmSwitch.isChecked()) {
                        obdProtocolButton.setVisibility(View.VISIBLE);
                        main.elmMode = true;
                        main.scanning = true;
                        main.loadingView.setVisibility(View.VISIBLE);
                        ((ImageView) main.activity.findViewById(R.id.iv_not_bt)).setVisibility(View.VISIBLE);
                        ((LinearLayout) main.activity.findViewById(R.id.tv_menu1_rightb)).setVisibility(View.VISIBLE);
                        ((LinearLayout) main.activity.findViewById(R.id.tv_menu1_leftb)).setVisibility(View.VISIBLE);
                        ((TextView) main.activity.findViewById(R.id.tv_menu1_engspeedtxt)).setText("RPM");
                        ((TextView) main.activity.findViewById(R.id.tv_menu1_engtemp)).setVisibility(View.VISIBLE);
                        ((TextView) main.activity.findViewById(R.id.tv_menu1_engtmptxt)).setVisibility(View.VISIBLE);
                        // Only layouts 2 and 3 have the ELM data panel shown here; the off branch
                        // hides it under the same condition.
                        if (main.mainType == 2 || main.mainType == 3)
                            ((LinearLayout) main.activity.findViewById(R.id.ll_elmdata)).setVisibility(View.VISIBLE);
                        // showBluetoothDialog(true) runs 500 ms after the status views are shown, on the main
                        // thread's Handler.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                main.showBluetoothDialog(true);
                            }
                        }, 500);
                    }
                    else {
                        obdProtocolButton.setVisibility(View.GONE);
                        main.elmMode = false;
                        // btConnected is cleared along with elmMode, so the connection is treated
                        // as gone as soon as ELM mode is switched off.
                        main.btConnected = false;
                        ((ImageView) main.activity.findViewById(R.id.iv_not_bt)).setVisibility(View.GONE);
                        int mT = main.mainType;
                        LinearLayout rb = (LinearLayout) main.activity.findViewById(R.id.tv_menu1_rightb);
                        // For mainType below 4 the side panels are removed from the layout (GONE).
                        // For 4 and up they are only hidden (INVISIBLE) and keep their space, so
                        // mainType 5, for example, keeps the gaps.
                        if (mT < 4) {
                            rb.setVisibility(View.GONE);
                            ((LinearLayout) main.activity.findViewById(R.id.tv_menu1_leftb)).setVisibility(View.GONE);
                        }
                        else {
                            rb.setVisibility(View.INVISIBLE);
                            ((LinearLayout) main.activity.findViewById(R.id.tv_menu1_leftb)).setVisibility(View.INVISIBLE);
                        }
                        ((TextView) main.activity.findViewById(R.id.tv_menu1_engspeedtxt)).setText("GPS");
                        ((TextView) main.activity.findViewById(R.id.tv_menu1_engtemp)).setVisibility(View.GONE);
                        ((TextView) main.activity.findViewById(R.id.tv_menu1_engtmptxt)).setVisibility(View.GONE);
                        if (main.mainType == 2 || main.mainType == 3)
                            ((LinearLayout) main.activity.findViewById(R.id.ll_elmdata)).setVisibility(View.GONE);
                    }
                }
            });
            // The text size is applied only when the user lifts the finger, so dragging does not
            // rescale the clock at every step.
            sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        // Any exception from storing or scaling is caught and logged with
                        // "seekerr:", so a failed rescale does not crash the seek bar.
                        main.textSize = seekBar.getProgress();
                        main.scaleClockText();
                    }
                    catch (Exception e) {
                        logMessage("seekerr:" + e.toString());
                    }
                }
            });
            // The stored size is set after the listener is attached. setProgress reaches only
            // onProgressChanged, which is empty, so scaleClockText does not run during setup.
            if (main != null)
                sizeSeekBar.setProgress(main.textSize);
            // Logged only when the whole setup finishes without an exception.
            logMessage("settings");
        }
        catch (Exception e){
            // Any failure above ends up as this one log entry. Controls after the failing line
            // keep their layout defaults and have no listeners.
            logMessage("se:" + e.toString());
        }
    }
}
