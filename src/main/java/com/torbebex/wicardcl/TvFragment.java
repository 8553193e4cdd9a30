/*
 * Shows a list of stored channel links; the selected link plays in the host's shared web view, and
 * the user can add, edit and delete entries. Channels live in preferences as tvchname and tvchlink
 * keyed by slot index, with the count stored under totaltvch and mirrored in settings.tvCount.
 * settings.tvIndex marks the selected row and settings.tvCurrent the one last loaded.
 * onViewCreated finds the views, builds the list and loads the selection. Row clicks load a
 * channel, and long presses open showChannelDialog, whose save and delete handlers write prefs and
 * rebuild the list.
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class TvFragment extends Fragment {

    /**
     * The row being edited. A long press sets it before the edit dialog opens, and the dialog's
     * save and delete handlers read it; it is -1 until then.
     */
    int editIndex = -1;
    View rootView;
    AppState host;

    ImageButton[] iconButtons;
    TextView[] nameViews;
    FrameLayout webContainer;
    ImageView lockIcon;
    TextView speedView;
    TextView kmphView;
    TextView safetyView;

    public TvFragment(AppState host) {
        this.host = host;
    }

    /**
     * Stops the current load and loads an empty URL before the new one, so the old channel's page
     * is dropped first. Failures are logged, not thrown.
     */
    private void loadChannel(String url) {
        try {
            host.tvWebView.stopLoading();
            host.tvWebView.loadUrl("");
            host.tvWebView.loadUrl(url);
            logMessage("++" + url);
        } catch (Exception e) {
            logMessage("tv:" + e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scrolling_tvlist, container, false);
    }

    /**
     * Rebuilds the whole list from prefs on each call: settings.tvCount rows, each an icon plus
     * the name stored under tvchname and its index. Layout params are copied from the sample views
     * in the layout. The arrays are replaced on every call, and the click handlers read the
     * nameViews field when they run, so they see the latest rows.
     */
    public void buildChannelList() {
        try {
            ScrollView scrollView = rootView.findViewById(R.id.tvlistScrollView);
            scrollView.removeAllViews();

            ImageButton sampleButton = rootView.findViewById(R.id.icosample);
            TextView sampleText = rootView.findViewById(R.id.tsample);
            LinearLayout horizontalSample = rootView.findViewById(R.id.horsample);
            LinearLayout verticalSample = rootView.findViewById(R.id.versample);

            iconButtons = new ImageButton[host.settings.tvCount];
            nameViews = new TextView[host.settings.tvCount];

            LinearLayout mainLayout = new LinearLayout(host.activity);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setLayoutParams(verticalSample.getLayoutParams());

            for (int i = 0; i < host.settings.tvCount; i++) {
                iconButtons[i] = new ImageButton(host.activity);
                nameViews[i] = new TextView(host.activity);

                iconButtons[i].setImageResource(android.R.drawable.ic_menu_view);
                iconButtons[i].setBackgroundColor(Color.TRANSPARENT);
                iconButtons[i].setLayoutParams(sampleButton.getLayoutParams());
                iconButtons[i].setScaleType(sampleButton.getScaleType());

                nameViews[i].setGravity(sampleText.getGravity());
                nameViews[i].setLayoutParams(sampleText.getLayoutParams());

                if (i == host.settings.tvIndex) {
                    nameViews[i].setTextColor(0xFF9AF4FF);
                } else {
                    nameViews[i].setTextColor(Color.WHITE);
                }

                nameViews[i].setTextSize(15.0f);
                nameViews[i].setText(host.prefs.getString("tvchname" + i, ""));

                LinearLayout rowLayout = new LinearLayout(host.activity);
                rowLayout.setLayoutParams(horizontalSample.getLayoutParams());
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.addView(iconButtons[i]);
                rowLayout.addView(nameViews[i]);
                mainLayout.addView(rowLayout);

                final int index = i;
                nameViews[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This must run before tvIndex changes, because it finds the old row by
                        // the old index.
                        nameViews[host.settings.tvIndex].setTextColor(Color.WHITE);
                        // tvCurrent and tvIndex are set together, so onViewCreated sees them equal
                        // and does not load this channel a second time.
                        host.settings.tvCurrent = index;
                        host.settings.tvIndex = index;
                        loadChannel(host.prefs.getString("tvchlink" + host.settings.tvIndex, ""));
                        host.settings.titleView.setText(host.prefs.getString("tvchname" + host.settings.tvIndex, ""));
                        nameViews[host.settings.tvIndex].setTextColor(0xFF9AF4FF);
                    }
                });

                nameViews[i].setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        editIndex = index;
                        showChannelDialog(true, host.prefs.getString("tvchname" + index, ""), host.prefs.getString("tvchlink" + index, ""));
                        return true;
                    }
                });
            }

            scrollView.addView(mainLayout);
        } catch (Exception e) {
            // mainLayout is added only at the end, so a failure inside the loop leaves the scroll
            // view empty, and the failure is only logged.
            logMessage("tvdraw:" + e.toString());
        }
    }

    /**
     * While paused, the web view and host.tvFrame are hidden and speedView, kmphView and
     * safetyView are shown. Otherwise those three views are hidden. The video then goes to the
     * host's media view when tvVisible was set by the full button, or into webContainer if not.
     */
    public void refreshLayout() {
        if (host.settings.tvPaused) {
            host.tvWebView.setVisibility(View.GONE);
            safetyView.setVisibility(View.VISIBLE);
            kmphView.setVisibility(View.VISIBLE);
            speedView.setVisibility(View.VISIBLE);
            host.tvFrame.setVisibility(View.GONE);
            return;
        }
        safetyView.setVisibility(View.GONE);
        kmphView.setVisibility(View.GONE);
        speedView.setVisibility(View.GONE);
        if (host.tvVisible) {
            host.showMediaView();
        } else {
            host.layoutTv(webContainer);
        }
        host.tvWebView.setVisibility(View.VISIBLE);
    }

    public void logMessage(String message) {
        LicenseUtil.logMessage(message);
    }

    /**
     * name and url are used only when isEdit is true, so the add button passes null for both.
     */
    public void showChannelDialog(boolean isEdit, String name, String url) {
        final boolean editing = isEdit;
        AlertDialog.Builder builder = new AlertDialog.Builder(host.activity);
        builder.setTitle(isEdit ? R.string.tvedit : R.string.tvadd);
        builder.setMessage(R.string.tvtitle);

        LinearLayout layout = new LinearLayout(host.activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText nameInput = new EditText(host.activity);
        if (isEdit) {
            nameInput.setText(name);
        } else {
            nameInput.setText("");
        }
        layout.addView(nameInput);

        TextView label = new TextView(host.activity);
        label.setText(R.string.tvlink);
        final EditText urlInput = new EditText(host.activity);
        if (isEdit) {
            urlInput.setText(url);
        } else {
            urlInput.setText("");
        }
        layout.addView(label);
        layout.addView(urlInput);

        builder.setView(layout);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (editing) {
                    // Editing the channel that is playing also updates the title and reloads it
                    // with the new link at once. Other rows change only in prefs.
                    if (editIndex == host.settings.tvIndex) {
                        host.settings.titleView.setText(nameInput.getText().toString());
                        host.tvWebView.stopLoading();
                        host.tvWebView.loadUrl("");
                        host.tvWebView.loadUrl(urlInput.getText().toString());
                    }
                    host.prefsEditor.putString("tvchname" + editIndex, nameInput.getText().toString());
                    host.prefsEditor.putString("tvchlink" + editIndex, urlInput.getText().toString());
                } else {
                    // A new channel goes into the next free slot, tvCount, and the count is raised
                    // before it is stored. With 3 channels, the keys become tvchname3 and
                    // tvchlink3 and totaltvch becomes 4.
                    host.prefsEditor.putString("tvchname" + host.settings.tvCount, nameInput.getText().toString());
                    host.prefsEditor.putString("tvchlink" + host.settings.tvCount, urlInput.getText().toString());
                    host.prefsEditor.putInt("totaltvch", ++host.settings.tvCount);
                }
                host.prefsEditor.apply();
                // apply updates the in-memory prefs at once, so the rebuild reads the new values.
                buildChannelList();
            }
        });

        if (editing) {
            builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deleting the playing channel blanks the web view and selects row 0.
                    // tvCurrent is set to -1, which matches no index, so the next onViewCreated
                    // loads row 0.
                    if (editIndex == host.settings.tvIndex) {
                        host.settings.tvCurrent = -1;
                        host.settings.tvIndex = 0;
                        host.tvWebView.stopLoading();
                        host.tvWebView.loadUrl("");
                    } else if (editIndex < host.settings.tvIndex) {
                        if (host.settings.tvCurrent == host.settings.tvIndex) {
                            host.settings.tvCurrent--;
                        }
                        host.settings.tvIndex--;
                    }
                    host.settings.tvCount--;
                    // Moves each entry after editIndex down one slot. Reads go to host.prefs,
                    // which does not see the editor's pending writes, so each step reads the
                    // original next entry. With 4 channels and editIndex 1, the count becomes 3
                    // and slots 2 and 3 are copied into 1 and 2.
                    for (int i = editIndex; i < host.settings.tvCount; i++) {
                        host.prefsEditor.putString("tvchname" + i, host.prefs.getString("tvchname" + (i + 1), ""));
                        host.prefsEditor.putString("tvchlink" + i, host.prefs.getString("tvchlink" + (i + 1), ""));
                    }
                    // Only the first totaltvch slots are read back, so the old last slot no longer
                    // appears.
                    host.prefsEditor.putInt("totaltvch", host.settings.tvCount);
                    host.prefsEditor.apply();
                    buildChannelList();
                }
            });
        }
        builder.show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        try {
            lockIcon = rootView.findViewById(R.id.lock_tv);
            lockIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.checkConnection();
                }
            });
            webContainer = rootView.findViewById(R.id.fl_tv);
            speedView = rootView.findViewById(R.id.tv_speed);
            kmphView = rootView.findViewById(R.id.tv_kmph);
            safetyView = rootView.findViewById(R.id.tv_safety);

            final Button addButton = rootView.findViewById(R.id.btn_tv_addch);
            addButton.setBackgroundResource(host.leftMediaBackground);
            final Button fullButton = rootView.findViewById(R.id.btn_tv_full);
            fullButton.setBackgroundResource(host.rightMediaBackground);

            // With sourceMode 0 or 1, the page is only blanked. The lock icon stays visible, and
            // the add and full buttons get no listeners.
            if (host.settings.sourceMode <= 1) {
                host.tvWebView.loadUrl("");
            } else {
                lockIcon.setVisibility(View.GONE);
                buildChannelList();
                // The saved channel is loaded only when it differs from the one last loaded, so
                // recreating the view does not restart the same page. This step is skipped when
                // there are no channels.
                if (host.settings.tvCurrent != host.settings.tvIndex && host.settings.tvCount > 0) {
                    host.settings.tvCurrent = host.settings.tvIndex;
                    loadChannel(host.prefs.getString("tvchlink" + host.settings.tvIndex, ""));
                    host.settings.titleView.setText(host.prefs.getString("tvchname" + host.settings.tvIndex, ""));
                    nameViews[host.settings.tvIndex].setTextColor(0xFF9AF4FF);
                }
                refreshLayout();
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showChannelDialog(false, null, null);
                    }
                });
                fullButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // tvVisible is set so that later refreshLayout calls keep using the media
                        // view instead of webContainer.
                        host.showMediaView();
                        host.tvVisible = true;
                    }
                });
            }
        } catch (Exception e) {
            // Setup errors are logged with a vt: prefix, and the tv line is logged either way.
            logMessage("vt:" + e.toString());
        }
        logMessage("tv");
    }
}
