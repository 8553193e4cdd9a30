/*
 * Shows a grid of 72 app slots, fills them with the installed apps that can be launched, and lets
 * a long-press pick one app to uninstall, make the default map or assign to a shortcut slot.
 * onViewCreated stores rootView, looks up the menu views and wires their listeners, then calls
 * loadApps, which needs rootView to be set. Slot 0 is a fixed button that changes the shared host
 * mode, so installed apps start at slot 1. A long-press on an app stores its package in
 * selectedPackage, and the option and shortcut menus act on that value. Their choices go into the
 * host's shared preferences under "defmap" and "shortcut_app_N", where ShortcutMenu reads them
 * back.
 */
package com.torbebex.wicardcl;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class AppsFragment extends androidx.fragment.app.Fragment {

    /**
     * Shared state that supplies the activity, theme, mode flags and preferences editor; only the
     * constructor assigns it.
     */
    AppState host;
    /**
     * Set in onViewCreated; loadApps finds every slot view through it, so loadApps must not run
     * before the view exists.
     */
    View rootView;
    Button uninstallButton;
    Button setMapButton;
    Button setShortcutButton;
    Button shortcutButton0;
    Button shortcutButton1;
    Button shortcutButton2;
    Button shortcutButton3;
    Button shortcutButton4;
    Button shortcutButton5;
    Button shortcutButton6;
    Button cancelButton;
    LinearLayout optionMenu;
    LinearLayout shortcutMenu;
    /**
     * Package of the last long-pressed app. It stays empty until a long-press happens, and every
     * option and shortcut action writes or uninstalls whatever it holds.
     */
    public String selectedPackage = "";

    public AppsFragment (AppState hs)
    {
        host = hs;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scrolling_apps, container, false);
    }

    /**
     * Looks up the 72 icon and name views, puts each launchable app into the next free slot from 1
     * upward, and then hides the unused slots. It returns false if any exception escapes the work,
     * and true otherwise.
     */
    public boolean loadApps(){
        try {
            ImageButton appsIconButton[] = new ImageButton[72];
            TextView apppNameTextView[] = new TextView[72];

            for(int i=0;i<72;++i) {
                // Ids are resolved by name at runtime, so the layout must define
                // appico_0..appico_71 and appname_0..appname_71; a missing id gives a null view,
                // and its first use throws into the outer catch.
                appsIconButton[i] = (ImageButton) rootView.findViewById(rootView.getResources().getIdentifier("appico_" + i, "id", host.activity.getPackageName()));
                apppNameTextView[i] = (TextView) rootView.findViewById(rootView.getResources().getIdentifier("appname_" + i, "id", host.activity.getPackageName()));
                // Theme 0 keeps the layout's own background; any other theme puts
                // host.appBackground on all 72 slots, used or not.
                if (host.themeIndex != 0) {
                    appsIconButton[i].setBackgroundResource(host.appBackground);
                }
            }
            appsIconButton[0].setVisibility(View.VISIBLE);

            // Index of the next free slot; it starts at 1 because slot 0 is reserved for the fixed
            // button.
            int i = 1;
            List<ApplicationInfo> packages = host.activity.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
            logMessage("total apps:"+packages.size());
            for (final ApplicationInfo packageInfo : packages) {
                Intent launchIntent = host.activity.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                // Packages with no launch intent (no launcher activity) are skipped and use no
                // slot.
                if (launchIntent != null) {
                    String label = (String) host.activity.getPackageManager().getApplicationLabel(packageInfo);
                    if(label!=null) {
                        // Apps with either of these two exact labels are left out and take no
                        // slot.
                        if (label.equals("QuickSmartDrive"))
                            continue;
                        if (label.equals("QuickSmartDrive9"))
                            continue;
                        apppNameTextView[i].setText(label);
                        apppNameTextView[i].setVisibility(View.VISIBLE);
                        try {
                            Drawable appIcon = host.activity.getPackageManager().getApplicationIcon(packageInfo.packageName);
                            appsIconButton[i].setImageDrawable(appIcon);
                        } catch (PackageManager.NameNotFoundException e) {
                            logMessage("inApps-" + i + ":" + e.toString());
                        }
                        appsIconButton[i].setVisibility(View.VISIBLE);
                        // The intent is fetched again at click time, so an app removed since
                        // loading does nothing instead of being started.
                        appsIconButton[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent launchIntent = host.activity.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                                if (launchIntent != null) {
                                    host.activity.startActivity(launchIntent);
                                }
                            }
                        });
                        // Final copy so the long-click listener can capture it.
                        final String packageName=packageInfo.packageName;

                        // A long-press opens the option menu for this app. The package is kept for
                        // the uninstall, default-map and shortcut buttons.
                        appsIconButton[i].setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                optionMenu.setVisibility(View.VISIBLE);
                                selectedPackage=packageName;
                                return true;
                            }
                        });

                        // The counter moves only for filled slots. When it reaches 72, listing
                        // stops, so at most 71 apps appear and any later ones are dropped.
                        ++i;
                        if(i==72)
                        break;
                    }
                }
            }
            
            // Slots 0 to filledCount-1 are in use. For example, 12 shown apps give filledCount 13.
            final int filledCount=i;

            // A one-element array so the anonymous listener can clear the reference it holds.
            final ViewTreeObserver[] appsVto = {appsIconButton[1].getViewTreeObserver()};
            // Measured sizes are 0 until layout has run, so this waits for the first pass. It then
            // sets every used slot's height to slot 1's measured width, giving square tiles, and
            // removes itself so it runs only once.
            appsVto[0].addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int targetSize = appsIconButton[1].getMeasuredWidth();
                    logMessage("appvto"+appsIconButton[1].getMeasuredWidth()+"-"+appsIconButton[1].getMeasuredHeight());
                    for (int i = 0; i < filledCount; ++i) {
                        ViewGroup.LayoutParams bp = appsIconButton[i].getLayoutParams();
                        bp.height = targetSize;
                        appsIconButton[i].setLayoutParams(bp);
                    }
                    logMessage("appvto");
                    appsIconButton[1].getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    appsVto[0] = null;
                }
            });

            // Pads the slots from i up to the next multiple of 8 with INVISIBLE, which keeps their
            // space. For example, filledCount 13 makes slots 13 to 15 invisible and 16 to 71 gone;
            // filledCount 16 pads nothing.
            while(i<72) {
                if (i % 8 == 0) break;
                appsIconButton[i].setVisibility(View.INVISIBLE);
                apppNameTextView[i].setVisibility(View.INVISIBLE);
                ++i;
            }

            // All remaining slots become GONE and take no space.
            while(i<72) {
                appsIconButton[i].setVisibility(View.GONE);
                apppNameTextView[i].setVisibility(View.GONE);
                ++i;
            }

        } catch (Exception err){
            logMessage("inApps:"+err.toString());
            return false;
        }
        return true;
    }

    public void logMessage(String msg){
        LicenseUtil.logMessage(msg);
    }

    public void showToast(String msg){
        Toast.makeText(host.activity.getApplicationContext(),msg,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be stored before loadApps, which reads every slot view through rootView.
        rootView=view;
        try {
            uninstallButton=(Button) view.findViewById(R.id.btn_menu6_uninst);
            setMapButton=(Button) rootView.findViewById(R.id.btn_menu6_setmap);
            setShortcutButton=(Button)rootView.findViewById(R.id.btn_menu6_set_sc);
            shortcutButton0=(Button)rootView.findViewById(R.id.btn_menu6_sc0);
            shortcutButton1=(Button)rootView.findViewById(R.id.btn_menu6_sc1);
            shortcutButton2=(Button)rootView.findViewById(R.id.btn_menu6_sc2);
            shortcutButton3=(Button)rootView.findViewById(R.id.btn_menu6_sc3);
            shortcutButton4=(Button)rootView.findViewById(R.id.btn_menu6_sc4);
            shortcutButton5=(Button)rootView.findViewById(R.id.btn_menu6_sc5);
            shortcutButton6=(Button)rootView.findViewById(R.id.btn_menu6_sc6);
            cancelButton=(Button)rootView.findViewById(R.id.btn_menu6_cancel);
            optionMenu=(LinearLayout)rootView.findViewById(R.id.app_option_menu);
            shortcutMenu=(LinearLayout)rootView.findViewById(R.id.app_option_sc_menu);

            // The seventh shortcut choice is shown only for mainType above 1, the same test
            // ShortcutMenu uses to switch from 6 to 7 slots.
            if(host.mainType>1)
                shortcutButton6.setVisibility(View.VISIBLE);

            ImageButton quickDriveButton = (ImageButton) rootView.findViewById(R.id.appico_0);
            // Changes only the low four bits of host.mainMode and keeps the rest. For example,
            // 0x35 becomes 0x30 after clearing, then 0x38.
            quickDriveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.mainMode&=~15; // clear the low four bits
                    host.mainMode|=8; // set mode 8
                }
            });

            // Destructive actions happen only on long-press; a plain click shows the holdconfirm
            // toast instead. ACTION_DELETE with a package: URI passes the request to the system
            // uninstall screen, and the done toast appears as soon as that screen is launched, not
            // after it finishes.
            uninstallButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Uri packageUri = Uri.fromParts("package", selectedPackage, null);
                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                    host.activity.startActivity(uninstallIntent);
                    optionMenu.setVisibility(View.GONE);
                    showToast(host.activity.getResources().getString(R.string.done));
                    return true;
                }
            });
            // Sets the host's defaultMap flag and stores the package under "defmap", which
            // ShortcutMenu.refreshMapShortcut reads. apply() writes in the background.
            setMapButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    host.defaultMap=1;
                    host.prefsEditor.putString("defmap",selectedPackage);
                    host.prefsEditor.apply();
                    optionMenu.setVisibility(View.GONE);
                    showToast(host.activity.getResources().getString(R.string.done));
                    return true;
                }
            });

            // Each of the seven shortcut buttons stores selectedPackage under its own key
            // "shortcut_app_N", which ShortcutMenu.refreshShortcuts reads to fill slot N.
            shortcutButton0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.prefsEditor.putString("shortcut_app_0",selectedPackage);
                    host.prefsEditor.apply();
                    shortcutMenu.setVisibility(View.GONE);
                    showToast(host.activity.getResources().getString(R.string.done));
                }
            });
            shortcutButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.prefsEditor.putString("shortcut_app_1",selectedPackage);
                    host.prefsEditor.apply();
                    shortcutMenu.setVisibility(View.GONE);
                    showToast(host.activity.getResources().getString(R.string.done));
                }
            });
            shortcutButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.prefsEditor.putString("shortcut_app_2",selectedPackage);
                    host.prefsEditor.apply();
                    shortcutMenu.setVisibility(View.GONE);
                    showToast(host.activity.getResources().getString(R.string.done));
                }
            });
            shortcutButton3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.prefsEditor.putString("shortcut_app_3",selectedPackage);
                    host.prefsEditor.apply();
                    shortcutMenu.setVisibility(View.GONE);
                    showToast(host.activity.getResources().getString(R.string.done));
                }
            });
            shortcutButton4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.prefsEditor.putString("shortcut_app_4",selectedPackage);
                    host.prefsEditor.apply();
                    shortcutMenu.setVisibility(View.GONE);
                    showToast(host.activity.getResources().getString(R.string.done));
                }
            });
            shortcutButton5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.prefsEditor.putString("shortcut_app_5",selectedPackage);
                    host.prefsEditor.apply();
                    shortcutMenu.setVisibility(View.GONE);
                    showToast(host.activity.getResources().getString(R.string.done));
                }
            });
            shortcutButton6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.prefsEditor.putString("shortcut_app_6",selectedPackage);
                    host.prefsEditor.apply();
                    shortcutMenu.setVisibility(View.GONE);
                    showToast(host.activity.getResources().getString(R.string.done));
                }
            });

            // Replaces the option menu with the slot picker; the package chosen stays in
            // selectedPackage.
            setShortcutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionMenu.setVisibility(View.GONE);
                    shortcutMenu.setVisibility(View.VISIBLE);
                }
            });

            uninstallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showToast(host.activity.getResources().getString(R.string.holdconfirm));
                }
            });


            setMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showToast(host.activity.getResources().getString(R.string.holdconfirm));
                }
            });

            // Closes only the option menu; no cancel button is wired for the shortcut menu here.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionMenu.setVisibility(View.GONE);
                }
            });

            // Its boolean result is ignored; failures show up only in the log.
            loadApps();
        } catch (Exception err){
            // A failed lookup or cast stops the rest of the wiring, so later listeners and
            // loadApps are skipped.
            logMessage("err"+err.toString());
        }
    }

}
