/*
 * Drives the main screen's shortcut bar: six icon slots, or seven when host.mainType is above 1,
 * each tied to the package stored under "shortcut_app_N", plus a map label driven by "defmap". The
 * constructor looks up the views, wires a click to launch and a long-press to clear each slot,
 * then runs both refresh methods. refreshShortcuts reads preferences again on every call, so a
 * slot assigned in AppsFragment shows only after the next refresh. Name labels are used only when
 * mainType is 4.
 */
package com.torbebex.wicardcl;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class ShortcutMenu {

    AppState host;

    TextView mapLabel;

    /**
     * Field initialisers run before the constructor body, so the first arrays have 6 entries; the
     * constructor replaces all four arrays when it needs 7.
     */
    public int count = 6;
    public Intent defaultMapIntent = null;
    public String defaultMapPackage = "";
    public Intent[] shortcutIntents = new Intent[count];
    public String[] shortcutPackages = new String[count];
    ImageButton[] shortcutButtons = new ImageButton[count];
    TextView[] shortcutLabels = new TextView[count];


    public ShortcutMenu(final AppState hs) {
        host = hs;
        if(host.mainType>1) {
            count = 7;
            shortcutIntents = new Intent[count];
            shortcutPackages = new String[count];
            shortcutButtons = new ImageButton[count];
            shortcutLabels = new TextView[count];
        }
        // Label in the activity's layout that reports the default-map state.
        mapLabel = host.activity.findViewById(R.id.tv_menu5_select);
        for (int i = 0; i < count; ++i) {
            // Ids are resolved by the names scappico_N, so the layout must define one for each
            // slot up to count.
            shortcutButtons[i] = host.activity.findViewById(host.activity.getResources().getIdentifier("scappico_" + i, "id", host.activity.getPackageName()));
            // Labels are looked up only for mainType 4; otherwise the array stays null, and each
            // later label use checks the same condition.
            if(host.mainType==4)
                shortcutLabels[i] = host.activity.findViewById(host.activity.getResources().getIdentifier("scappname_" + i, "id", host.activity.getPackageName()));
            shortcutPackages[i] = host.prefs.getString("shortcut_app_" + i, "");
            final int finalI = i;
            // A long-press clears the slot: it stores an empty package, applies it, and the
            // refresh hides the button.
            shortcutButtons[i].setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    shortcutIntents[finalI] = null;
                    shortcutPackages[finalI] = "";
                    host.prefsEditor.putString("shortcut_app_" + finalI, shortcutPackages[finalI]);
                    host.prefsEditor.apply();
                    refreshShortcuts();
                    showToast(host.activity.getResources().getString(R.string.scremoved));
                    return true;
                }
            });
            // Uses the intent cached by the last refresh; a null intent means a click does
            // nothing.
            shortcutButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (shortcutIntents[finalI] != null)
                        host.activity.startActivity(shortcutIntents[finalI]);
                }
            });
        }
        // Both refreshes run after wiring, so stored shortcuts appear as soon as the menu is
        // built.
        refreshMapShortcut();
        refreshShortcuts();
    }

    /**
     * Reads "defmap" and caches its launch intent. The label shows the please-wait text when an
     * intent is found and the please-select text when there is no stored package or no intent.
     * Errors are only logged.
     */
    public void refreshMapShortcut() {
        try {
            defaultMapPackage = host.prefs.getString("defmap", "");
            if (defaultMapPackage != "") {
                defaultMapIntent = host.activity.getPackageManager().getLaunchIntentForPackage(defaultMapPackage);
                if (defaultMapIntent != null)
                    mapLabel.setText(host.activity.getResources().getString(R.string.mapshortcutpleasewait));
                else
                    mapLabel.setText(host.activity.getResources().getString(R.string.mapshortcutpleaseselect));
            } else
                mapLabel.setText(host.activity.getResources().getString(R.string.mapshortcutpleaseselect));
        } catch (Exception err) {
            logError("defmaperr" + err.toString());
        }
    }

    public void refreshShortcuts() {
        for (int i = 0; i < count; ++i) {
            // Reloaded from preferences each time, so changes written by AppsFragment or a
            // long-press are picked up here.
            shortcutPackages[i] = host.prefs.getString("shortcut_app_" + i, "");
            if (shortcutPackages[i] != "") {
                shortcutIntents[i] = host.activity.getPackageManager().getLaunchIntentForPackage(shortcutPackages[i]);
                // A stored package that can no longer be launched has its slot hidden in the else
                // branch below.
                if (shortcutIntents[i] != null) {
                    if(host.mainType==4)
                        shortcutLabels[i].setVisibility(View.VISIBLE);
                    shortcutButtons[i].setVisibility(View.VISIBLE);
                    // Stays null if the info lookup fails; the icon step below then reads it.
                    ApplicationInfo ai = null;
                    try {
                        ai = host.activity.getPackageManager().getApplicationInfo(shortcutPackages[i], 0);
                        if(host.mainType==4) {
                            // The application label becomes the slot's text, used only in the
                            // mainType 4 layout.
                            String label = (String) host.activity.getPackageManager().getApplicationLabel(ai);
                            shortcutLabels[i].setText(label);
                        }
                    } catch (final PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception err) {
                        logError("e" + err.toString());
                    }

                    try {
                        // The icon is fetched by package name and replaces the button's image.
                        Drawable appIcon = host.activity.getPackageManager().getApplicationIcon(ai.packageName);
                        shortcutButtons[i].setImageDrawable(appIcon);
                    } catch (PackageManager.NameNotFoundException e) {
                        logError("Appico-" + e.toString());
                    }

                } else {
                    if(host.mainType==4)
                        shortcutLabels[i].setVisibility(View.GONE);
                    shortcutButtons[i].setVisibility(View.GONE);
                }
            } else {
                // An empty stored value hides the slot, together with its label when labels are
                // used.
                if(host.mainType==4)
                    shortcutLabels[i].setVisibility(View.GONE);
                shortcutButtons[i].setVisibility(View.GONE);
            }
        }
    }

    public void logError(String msg) {
        LicenseUtil.logMessage(msg);
    }

    public void showToast(String msg) {
        Toast.makeText(host.activity.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

}
