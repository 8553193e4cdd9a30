/*
 * Hosts the weather screen, a scrolling list to which the host adds header, info and alert lines
 * as centered text views. onViewCreated must run before those methods, because it looks up
 * listLayout. It also tells host.navigationState that weather is shown. It then either hides the
 * lock icon or, when settings.sourceMode is 0 or below, makes the icon start a connection check.
 */
package com.torbebex.wicardcl;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class WeatherFragment extends Fragment {

    View rootView;

    AppState host;
    ImageView lockIcon;
    ImageView themeIcon;
    LinearLayout listLayout;

    public WeatherFragment(AppState host) {
        this.host = host;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scrolling_weather, container, false);
    }

    public void addHeaderLine(String text) {
        TextView textView = new TextView(host.activity);
        textView.setGravity(Gravity.CENTER);
        // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT values: full width, and height fitted to
        // the text.
        textView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        textView.setPadding(0, 20, 0, 0);
        textView.setTextColor(-120);
        textView.setTextSize(35.0f);
        textView.setText(text);
        listLayout.addView(textView);
    }

    public void addInfoLine(String text) {
        // Info lines are dropped while settings.sourceMode is 0 or below, but header and alert
        // lines are added in any mode.
        if (host.settings.sourceMode > 0) {
            TextView textView = new TextView(host.activity);
            textView.setGravity(Gravity.CENTER);
            textView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            textView.setTextColor(-1);
            textView.setTextSize(20.0f);
            textView.setText(text);
            listLayout.addView(textView);
        }
    }

    public void addAlertLine(String text) {
        TextView textView = new TextView(host.activity);
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        textView.setPadding(0, 10, 0, 0);
        textView.setTextColor(-30465);
        textView.setTextSize(28.0f);
        textView.setText(text);
        listLayout.addView(textView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        try {
            lockIcon = rootView.findViewById(R.id.lock_weather);
            themeIcon = rootView.findViewById(R.id.weather_theme);
            listLayout = rootView.findViewById(R.id.weather_list);
            host.navigationState.showWeather();
            if (host.settings.sourceMode > 0) {
                lockIcon.setVisibility(View.GONE);
            } else {
                lockIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        host.checkConnection();
                    }
                });
            }
        } catch (Exception e) {
            // A missing view is only logged with a we: prefix, and the steps after it are skipped.
            host.logMessage("we:" + e.toString());
        }
    }
}
