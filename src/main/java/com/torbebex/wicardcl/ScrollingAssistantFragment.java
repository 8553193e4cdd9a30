/*
 * Runs an assistant page that either plays timed text prompts or measures the acceleration time to
 * 100 km/h, using the speed, mode and alert player held on host.dataLogger. The menu buttons set
 * step to a selector code (1, 2, 4), or start a sequence directly (300). The start button then
 * turns 1 or 2 into a sequence code (100 or 200) and posts stepRunnable, which rewrites step on
 * each run until an end code falls to its default branch. For the timer, the start button posts
 * timerRunnable, which polls every 200 ms, records elapsed times at 30, 60, 90 and 100 km/h, shows
 * them through showResults, saves them to prefs and then stops reposting. Listeners and runnables
 * are set up only when host.dataLogger.activeMode is above zero; otherwise the lock icon only
 * calls host.checkConnection.
 */
package com.torbebex.wicardcl;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Assistant menu page: guided prompt sequences and a 0-100 km/h timer. Both are driven by
 * runnables on one Handler. Pending posts are removed and the handler is dropped when
 * onDestroyView, onDestroy, onDetach or onDestroyOptionsMenu runs.
 */
public class ScrollingAssistantFragment extends Fragment {

    Button btnSl;
    Button btnValve;
    Button btnCarStop;
    Button btnZeroTo100;
    Button btnSlStart;
    Button btnSlResult;
    Button btnSlCancel;
    /**
     * Source of dataLogger, prefs, prefsEditor and activity, which every listener and runnable
     * below reads.
     */
    AppState host;
    View rootView;
    TextView assistantText;
    LinearLayout txtLayout;
    LinearLayout btnsLayout;
    LinearLayout txtBtnsLayout;
    LinearLayout zeroTo100TestLayout;
    LinearLayout zeroTo100ResultLayout;
    TextView timeText;
    TextView speedText;
    TextView zeroTo30Text;
    TextView zeroTo60Text;
    TextView zeroTo90Text;
    TextView zeroTo100Text;
    /**
     * Wall-clock ms of the first timer tick that saw the car moving; 0 means no run has started,
     * and the timer sets it back to 0 whenever the car stops counting as moving.
     */
    long startTime = 0;
    /**
     * Ms since startTime, refreshed at the end of each moving tick; shown truncated to hundredths
     * of a second and used as the 0-100 result.
     */
    long zeroTo100elapsedTime = 0;
    /**
     * This field and the next two hold the elapsed ms when 30, 60 and 90 km/h were first reached;
     * 0 means not reached yet, and the timer relies on that 0 to decide whether a mark still has
     * to be recorded.
     */
    long zeroTo100_30 = 0;
    long zeroTo100_60 = 0;
    long zeroTo100_90 = 0;
    /**
     * Created here and again in onViewCreated after a teardown callback has set it to null, so a
     * recreated view always has a handler to post to.
     */
    Handler handler = new Handler();
    Runnable stepRunnable;
    /**
     * Shared by both flows: 1, 2 and 4 are menu choices waiting for the start button, 100-119,
     * 200-207 and 300-301 are positions in the prompt sequences, and any value without a case
     * makes stepRunnable close the panel.
     */
    int step = 0;
    Runnable timerRunnable;
    ImageView lockIcon;

    /**
     * Keeps the host; nothing else is set up until onViewCreated.
     */
    public ScrollingAssistantFragment(AppState host) {
        this.host=host;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the container, as a fragment's view is added by the
        // fragment manager; all wiring happens in onViewCreated.
        return inflater.inflate(R.layout.fragment_scrolling_assistant, container, false);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The runnables are nulled together with the handler, so when another teardown callback
        // runs later both null checks fail and the null handler is never dereferenced; anything
        // else thrown here is swallowed.
        try {
            if (stepRunnable != null) handler.removeCallbacks(stepRunnable);
            if (timerRunnable != null) handler.removeCallbacks(timerRunnable);
            timerRunnable = null;
            stepRunnable = null;
            handler = null;
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Same teardown as onDestroyView; whichever of these callbacks runs first removes the
            // pending posts, and the later ones find nothing left to remove.
            if (stepRunnable != null) handler.removeCallbacks(stepRunnable);
            if (timerRunnable != null) handler.removeCallbacks(timerRunnable);
            timerRunnable = null;
            stepRunnable = null;
            handler = null;
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Same teardown again, for detachment from the activity.
            if (stepRunnable != null) handler.removeCallbacks(stepRunnable);
            if (timerRunnable != null) handler.removeCallbacks(timerRunnable);
            timerRunnable = null;
            stepRunnable = null;
            handler = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces the shared alert player on host.dataLogger: the previous player is stopped and
     * released before a new one for R.raw.ling is created and started, so an earlier player is
     * never left unreleased by this call.
     */
    void playSound() {
        if (host.dataLogger.alertPlayer != null) {
            host.dataLogger.alertPlayer.stop();
            host.dataLogger.alertPlayer.release();
            host.dataLogger.alertPlayer = null;
        }
        host.dataLogger.alertPlayer = MediaPlayer.create(host.activity, R.raw.ling);
        host.dataLogger.alertPlayer.start();
    }

    /**
     * Formats the four stored times, colors each by its own limits, then swaps the live test panel
     * for the result panel; it reads only the fields, so callers fill them first, from a finished
     * run or from prefs.
     */
    void showResults() {
        // Truncates ms to hundredths of a second: 4567 ms / 10 = 456 by integer division, / 100f =
        // 4.56; 4500 ms shows as 4.5 and an unset 0 as 0.0.
        float f = (int) (zeroTo100_30 / 10) / 100f;
        zeroTo30Text.setText("" + f);
        // 30 km/h limits: red from 5000 ms, yellow from 4000 ms, green below; e.g. 4567 ms is
        // yellow.
        if (zeroTo100_30 > 4999) zeroTo30Text.setTextColor(0xFFFF5555);
        else if (zeroTo100_30 > 3999) zeroTo30Text.setTextColor(Color.YELLOW);
        else zeroTo30Text.setTextColor(0xFF00FF00);
        f = (int) (zeroTo100_60 / 10) / 100f;
        zeroTo60Text.setText("" + f);
        // 60 km/h limits: red from 10000 ms, yellow from 7000 ms.
        if (zeroTo100_60 > 9999) zeroTo60Text.setTextColor(0xFFFF5555);
        else if (zeroTo100_60 > 6999) zeroTo60Text.setTextColor(Color.YELLOW);
        else zeroTo60Text.setTextColor(0xFF00FF00);
        f = (int) (zeroTo100_90 / 10) / 100f;
        zeroTo90Text.setText("" + f);
        // 90 km/h limits: red from 14000 ms, yellow from 10000 ms.
        if (zeroTo100_90 > 13999) zeroTo90Text.setTextColor(0xFFFF5555);
        else if (zeroTo100_90 > 9999) zeroTo90Text.setTextColor(Color.YELLOW);
        else zeroTo90Text.setTextColor(0xFF00FF00);
        f = (int) (zeroTo100elapsedTime / 10) / 100f;
        zeroTo100Text.setText("" + f);
        // Full-run limits: red from 16000 ms, yellow from 11000 ms, the same limits the live timer
        // applies while counting.
        if (zeroTo100elapsedTime > 15999) zeroTo100Text.setTextColor(0xFFFF5555);
        else if (zeroTo100elapsedTime > 10999) zeroTo100Text.setTextColor(Color.YELLOW);
        else zeroTo100Text.setTextColor(0xFF00FF00);
        zeroTo100TestLayout.setVisibility(View.GONE);
        zeroTo100ResultLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        try {
            // Same teardown as the other lifecycle callbacks, run when the options menu is
            // destroyed.
            if (stepRunnable != null) handler.removeCallbacks(stepRunnable);
            if (timerRunnable != null) handler.removeCallbacks(timerRunnable);
            timerRunnable = null;
            stepRunnable = null;
            handler = null;
        } catch (Exception ex) {
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // Teardown callbacks null the handler, so a view recreated on the same instance needs a
        // fresh one before any runnable posts to it.
        if (handler == null) handler = new Handler();
        try {
            btnSl = rootView.findViewById(R.id.btn_menu2_assistant_sl);
            btnValve = rootView.findViewById(R.id.btn_menu2_assistant_valve);
            btnCarStop = rootView.findViewById(R.id.btn_menu2_assistant_carstop);
            btnZeroTo100 = rootView.findViewById(R.id.btn_menu2_assistant_0to100);
            btnSlStart = rootView.findViewById(R.id.btn_menu2_assistant_sl_start);
            btnSlResult = rootView.findViewById(R.id.btn_menu2_assistant_sl_resault);
            btnSlCancel = rootView.findViewById(R.id.btn_menu2_assistant_sl_cancel);
            btnsLayout = rootView.findViewById(R.id.menu2_assistant_btns);
            txtLayout = rootView.findViewById(R.id.menu2_assistant_txt);
            txtBtnsLayout = rootView.findViewById(R.id.menu2_assistant_txtbtns);
            zeroTo100TestLayout = rootView.findViewById(R.id.menu2_assistant_0to100_test);
            zeroTo100ResultLayout = rootView.findViewById(R.id.menu2_assistant_0to100_resault);
            assistantText = rootView.findViewById(R.id.tv_assistant_txt);
            timeText = rootView.findViewById(R.id.menu2_assistant_0to100_time);
            speedText = rootView.findViewById(R.id.menu2_assistant_0to100_speed);
            zeroTo30Text = rootView.findViewById(R.id.menu2_assistant_0to100_0to30);
            zeroTo60Text = rootView.findViewById(R.id.menu2_assistant_0to100_0to60);
            zeroTo90Text = rootView.findViewById(R.id.menu2_assistant_0to100_0to90);
            zeroTo100Text = rootView.findViewById(R.id.menu2_assistant_0to100_0to100);
            lockIcon = rootView.findViewById(R.id.lock_assistant);

            // Only with an active mode above zero do the menu buttons get their background and
            // listeners and the lock icon hide; otherwise the buttons keep no listeners.
            if (host.dataLogger.activeMode > 0) {
                // Looks the buttons up again by the same ids as the fields above and gives each
                // the host's side-button background.
                Button btn = rootView.findViewById(R.id.btn_menu2_assistant_sl_start);
                btn.setBackgroundResource(host.sideButtonBackground);
                btn = rootView.findViewById(R.id.btn_menu2_assistant_sl_cancel);
                btn.setBackgroundResource(host.sideButtonBackground);
                btn = rootView.findViewById(R.id.btn_menu2_assistant_carstop);
                btn.setBackgroundResource(host.sideButtonBackground);
                btn = rootView.findViewById(R.id.btn_menu2_assistant_valve);
                btn.setBackgroundResource(host.sideButtonBackground);
                btn = rootView.findViewById(R.id.btn_menu2_assistant_sl);
                btn.setBackgroundResource(host.sideButtonBackground);
                btn = rootView.findViewById(R.id.btn_menu2_assistant_0to100);
                btn.setBackgroundResource(host.sideButtonBackground);

                lockIcon.setVisibility(View.GONE);

                // Cancel only swaps the text and start/cancel rows back to the menu; it leaves
                // step and any pending post untouched.
                btnSlCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        txtBtnsLayout.setVisibility(View.GONE);
                        txtLayout.setVisibility(View.GONE);
                        btnsLayout.setVisibility(View.VISIBLE);
                    }
                });

                // Advances the guided sequence; the delay is how long the new prompt stays shown
                stepRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Cleared first so that, on an end code, the panel closes empty.
                        assistantText.setText("");
                        // 119, 207 and 301 are the codes left behind by the last prompt of each
                        // sequence; they reach the default branch, so the closing run plays no
                        // chime.
                        if (step != 119 && step != 207 && step != 301) {
                            if (host.dataLogger.alertPlayer != null) {
                                host.dataLogger.alertPlayer.stop();
                                host.dataLogger.alertPlayer.release();
                                host.dataLogger.alertPlayer = null;
                            }
                            host.dataLogger.alertPlayer = MediaPlayer.create(host.activity, R.raw.ling);
                            host.dataLogger.alertPlayer.start();
                        }
                        // Reloading and restarting the scale animation on every run replays it for
                        // each prompt, including the empty closing one.
                        Animation anim = AnimationUtils.loadAnimation(host.activity, R.anim.scale);
                        anim.reset();
                        assistantText.clearAnimation();
                        assistantText.startAnimation(anim);
                        long delay = 8000L;
                        // Each case shows one prompt, moves step to the next code and leaves delay
                        // as how long that prompt stays; 100-117 alternate slN with slD, slR and
                        // slP, six prompts a round, three rounds, 8 s each.
                        switch (step) {
                            case 100:
                                step = 101;
                                assistantText.setText(R.string.slN);
                                break;
                            case 101:
                                step = 102;
                                assistantText.setText(R.string.slD);
                                break;
                            case 102:
                                step = 103;
                                assistantText.setText(R.string.slN);
                                break;
                            case 103:
                                step = 104;
                                assistantText.setText(R.string.slR);
                                break;
                            case 104:
                                step = 105;
                                assistantText.setText(R.string.slN);
                                break;
                            case 105:
                                step = 106;
                                assistantText.setText(R.string.slP);
                                break;
                            case 106:
                                step = 107;
                                assistantText.setText(R.string.slN);
                                break;
                            case 107:
                                step = 108;
                                assistantText.setText(R.string.slD);
                                break;
                            case 108:
                                step = 109;
                                assistantText.setText(R.string.slN);
                                break;
                            case 109:
                                step = 110;
                                assistantText.setText(R.string.slR);
                                break;
                            case 110:
                                step = 111;
                                assistantText.setText(R.string.slN);
                                break;
                            case 111:
                                step = 112;
                                assistantText.setText(R.string.slP);
                                break;
                            case 112:
                                step = 113;
                                assistantText.setText(R.string.slN);
                                break;
                            case 113:
                                step = 114;
                                assistantText.setText(R.string.slD);
                                break;
                            case 114:
                                step = 115;
                                assistantText.setText(R.string.slN);
                                break;
                            case 115:
                                step = 116;
                                assistantText.setText(R.string.slR);
                                break;
                            case 116:
                                step = 117;
                                assistantText.setText(R.string.slN);
                                break;
                            case 117:
                                step = 118;
                                assistantText.setText(R.string.slP);
                                break;
                            // Last prompt of the first sequence, shown 4 s before the run with
                            // step 119 closes the panel; from the start button the whole sequence
                            // takes 10 s for sl1 + 18 x 8 s + 4 s = 158 s.
                            case 118:
                                step = 119;
                                assistantText.setText(R.string.sl2);
                                handler.postDelayed(stepRunnable, 4000L);
                                return;
                            // Second sequence timings: valve1 16 s (posted by the start button),
                            // valve2 to valve4 14 s each, valve5 and valve6 7 s, valve7 6 s,
                            // valve8 4 s, 82 s in all.
                            case 200:
                                step = 201;
                                assistantText.setText(R.string.valve2);
                                delay = 14000L;
                                break;
                            case 201:
                                step = 202;
                                assistantText.setText(R.string.valve3);
                                delay = 14000L;
                                break;
                            case 202:
                                step = 203;
                                assistantText.setText(R.string.valve4);
                                delay = 14000L;
                                break;
                            case 203:
                                step = 204;
                                assistantText.setText(R.string.valve5);
                                delay = 7000L;
                                break;
                            case 204:
                                step = 205;
                                assistantText.setText(R.string.valve6);
                                delay = 7000L;
                                break;
                            case 205:
                                step = 206;
                                assistantText.setText(R.string.valve7);
                                delay = 6000L;
                                break;
                            case 206:
                                step = 207;
                                assistantText.setText(R.string.valve8);
                                handler.postDelayed(stepRunnable, 4000L);
                                return;
                            // The third sequence has two prompts: carstop1 for 12 s, set by its
                            // menu button, then carstop2 for 4 s.
                            case 300:
                                step = 301;
                                assistantText.setText(R.string.carstop2);
                                handler.postDelayed(stepRunnable, 4000L);
                                return;
                            // Any code with no case closes the prompt panel, shows the menu again
                            // and does not repost, which ends the loop.
                            default:
                                txtLayout.setVisibility(View.GONE);
                                btnsLayout.setVisibility(View.VISIBLE);
                                return;
                        }
                        // Only cases that break reach this post; the returning cases have already
                        // posted with their own 4 s delay or ended.
                        handler.postDelayed(stepRunnable, delay);
                    }
                };

                // Polls every 200 ms once the start button has posted it; it stops reposting only
                // when 100 km/h is reached.
                timerRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // && binds before ||, so the car counts as moving at any speed above 0
                        // when mode is not 0, and otherwise only above 3; e.g. mode 0 and speed 2
                        // take the reset branch.
                        if (host.dataLogger.mode != 0 && host.dataLogger.speed > 0 || host.dataLogger.speed > 3) {
                            // The first moving tick starts the clock and swaps the prompt for the
                            // live test panel.
                            if (startTime == 0) {
                                txtLayout.setVisibility(View.GONE);
                                zeroTo100TestLayout.setVisibility(View.VISIBLE);
                                startTime = System.currentTimeMillis();
                                timeText.setText("0.20");
                            } else {
                                // Reaching 100 ends the run with elapsed still from the previous
                                // tick, as it is recomputed only after the mark chain; if speed
                                // jumped past both 90 and 100 between ticks, the 90 mark takes
                                // that same value.
                                if (host.dataLogger.speed >= 100) {
                                    if (zeroTo100_90 == 0) zeroTo100_90 = zeroTo100elapsedTime;
                                    playSound();
                                    // Cleared here to match the true set by the start button when
                                    // the test began.
                                    host.menuOpen = false;
                                    showResults();
                                    // Saved under the keys the result button reads, so the last
                                    // completed run can be shown again later.
                                    host.prefsEditor.putLong("time30", zeroTo100_30);
                                    host.prefsEditor.putLong("time60", zeroTo100_60);
                                    host.prefsEditor.putLong("time90", zeroTo100_90);
                                    host.prefsEditor.putLong("elapsetime", zeroTo100elapsedTime);
                                    host.prefsEditor.apply();
                                    // Returning without a postDelayed stops the polling.
                                    return;
                                } else if (host.dataLogger.speed >= 30 && zeroTo100_30 == 0) {
                                    zeroTo100_30 = zeroTo100elapsedTime;
                                } else if (host.dataLogger.speed >= 60 && zeroTo100_60 == 0) {
                                    zeroTo100_60 = zeroTo100elapsedTime;
                                } else if (host.dataLogger.speed >= 90 && zeroTo100_90 == 0) {
                                    zeroTo100_90 = zeroTo100elapsedTime;
                                }
                                // Refreshed after the marks, so the next tick's marks use this
                                // value.
                                zeroTo100elapsedTime = System.currentTimeMillis() - startTime;
                                // No green here: the color returns to green only in the not-moving
                                // branch, before a run starts or after one is abandoned.
                                if (zeroTo100elapsedTime > 15999) timeText.setTextColor(0xFFFF5555);
                                else if (zeroTo100elapsedTime > 10999)
                                    timeText.setTextColor(Color.YELLOW);
                                // Same truncation as showResults: 12345 ms / 10 = 1234, / 100f =
                                // 12.34.
                                float f = (int) (zeroTo100elapsedTime / 10) / 100f;
                                timeText.setText("" + f);
                            }
                            speedText.setText("" + host.dataLogger.speed);
                        } else {
                            // Not moving resets the clock and every mark, so stopping mid-run
                            // discards it and the next move starts a fresh run.
                            speedText.setText("0");
                            startTime = zeroTo100elapsedTime = zeroTo100_30 = zeroTo100_60 = zeroTo100_90 = 0;
                            timeText.setText("0.00");
                            timeText.setTextColor(0xFF00FF00);
                        }
                        // The only repost of the polling loop, reached by every tick that is not
                        // the final one.
                        handler.postDelayed(timerRunnable, 200);
                    }
                };

                // Shows the last saved run, each time defaulting to 0 if none was saved; it acts
                // only while the 0-100 choice (step 4) is active, though the chime plays on any
                // click.
                btnSlResult.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playSound();
                        if (step == 4) {
                            txtLayout.setVisibility(View.GONE);
                            zeroTo100_30 = host.prefs.getLong("time30", 0);
                            zeroTo100_60 = host.prefs.getLong("time60", 0);
                            zeroTo100_90 = host.prefs.getLong("time90", 0);
                            zeroTo100elapsedTime = host.prefs.getLong("elapsetime", 0);
                            showResults();
                        }
                    }
                });

                // Serves every choice that shows the start/cancel row: step 4 starts the timer, 1
                // and 2 start their prompt sequences, and any other step only hides the row and
                // replays the animation.
                btnSlStart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playSound();
                        if (step == 4) {
                            // The timer needs a non-zero mode or an active GPS, and the speed must
                            // be 3 or less, so that the run starts from a stop and the first
                            // moving tick marks its start.
                            if (host.dataLogger.mode != 0 || host.dataLogger.gpsActive) {
                                if (host.dataLogger.speed > 3) {
                                    host.showToast(getResources().getString(R.string.stopcarfirst));
                                    return;
                                }
                                txtBtnsLayout.setVisibility(View.GONE);
                                Animation anim = AnimationUtils.loadAnimation(host.activity, R.anim.scale);
                                anim.reset();
                                assistantText.clearAnimation();
                                assistantText.startAnimation(anim);
                                assistantText.setText(R.string.car0to1002);
                                // Stays true until the timer reaches 100 and sets it back to
                                // false.
                                host.menuOpen = true;
                                // First tick after 200 ms; the runnable reposts itself from then
                                // on.
                                handler.postDelayed(timerRunnable, 200L);
                            } else host.showToast(getResources().getString(R.string.gpserr));
                        } else {
                            txtBtnsLayout.setVisibility(View.GONE);
                            Animation anim = AnimationUtils.loadAnimation(host.activity, R.anim.scale);
                            anim.reset();
                            assistantText.clearAnimation();
                            assistantText.startAnimation(anim);
                            // 1 and 2 become the first sequence codes, so stepRunnable's next run
                            // shows the following prompt; the opening prompt stays 10 s or 16 s.
                            if (step == 1) {
                                step = 100;
                                assistantText.setText(R.string.sl1);
                                handler.postDelayed(stepRunnable, 10000L);
                            } else if (step == 2) {
                                step = 200;
                                assistantText.setText(R.string.valve1);
                                handler.postDelayed(stepRunnable, 16000L);
                            }
                        }
                    }
                });

                // First choice: step 1 waits for the start button, and the result button is hidden
                // because it only serves step 4; the alert player is replaced the same way
                // playSound does it.
                btnSl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        step = 1;
                        assistantText.setText("");
                        btnSlResult.setVisibility(View.GONE);
                        txtBtnsLayout.setVisibility(View.VISIBLE);
                        btnsLayout.setVisibility(View.GONE);
                        if (host.dataLogger.alertPlayer != null) {
                            host.dataLogger.alertPlayer.stop();
                            host.dataLogger.alertPlayer.release();
                            host.dataLogger.alertPlayer = null;
                        }
                        host.dataLogger.alertPlayer = MediaPlayer.create(host.activity, R.raw.ling);
                        host.dataLogger.alertPlayer.start();
                        Animation anim = AnimationUtils.loadAnimation(host.activity, R.anim.scale);
                        anim.reset();
                        assistantText.setText(R.string.sl0);
                        assistantText.clearAnimation();
                        assistantText.startAnimation(anim);
                        txtLayout.setVisibility(View.VISIBLE);
                    }
                });

                // Second choice, step 2, set up like the first with its own opening prompt.
                btnValve.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        step = 2;
                        assistantText.setText("");
                        btnSlResult.setVisibility(View.GONE);
                        txtBtnsLayout.setVisibility(View.VISIBLE);
                        btnsLayout.setVisibility(View.GONE);
                        if (host.dataLogger.alertPlayer != null) {
                            host.dataLogger.alertPlayer.stop();
                            host.dataLogger.alertPlayer.release();
                            host.dataLogger.alertPlayer = null;
                        }
                        host.dataLogger.alertPlayer = MediaPlayer.create(host.activity, R.raw.ling);
                        host.dataLogger.alertPlayer.start();
                        Animation anim = AnimationUtils.loadAnimation(host.activity, R.anim.scale);
                        anim.reset();
                        assistantText.setText(R.string.valve0);
                        assistantText.clearAnimation();
                        assistantText.startAnimation(anim);
                        txtLayout.setVisibility(View.VISIBLE);
                    }
                });

                // Starts its sequence at once, without a start/cancel row: step 300 and a 12 s
                // first prompt, after which stepRunnable shows carstop2.
                btnCarStop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        step = 300;
                        assistantText.setText("");
                        txtBtnsLayout.setVisibility(View.GONE);
                        btnsLayout.setVisibility(View.GONE);
                        playSound();
                        Animation anim = AnimationUtils.loadAnimation(host.activity, R.anim.scale);
                        anim.reset();
                        assistantText.setText(R.string.carstop1);
                        assistantText.clearAnimation();
                        assistantText.startAnimation(anim);
                        txtLayout.setVisibility(View.VISIBLE);
                        handler.postDelayed(stepRunnable, 12000L);
                    }
                });

                // 0-100 choice: step 4 with the result button shown, so the user can start a new
                // run or view the saved one.
                btnZeroTo100.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        step = 4;
                        assistantText.setText("");
                        txtBtnsLayout.setVisibility(View.VISIBLE);
                        btnSlResult.setVisibility(View.VISIBLE);
                        btnsLayout.setVisibility(View.GONE);
                        playSound();
                        Animation anim = AnimationUtils.loadAnimation(host.activity, R.anim.scale);
                        anim.reset();
                        assistantText.setText(R.string.car0to1001);
                        assistantText.clearAnimation();
                        assistantText.startAnimation(anim);
                        txtLayout.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                // Without an active mode the page offers only this connection check.
                lockIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        host.checkConnection();
                    }
                });
            }
            // The menu row is shown in both branches, locked or not.
            btnsLayout.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            // Any exception during setup is logged with an err prefix, and the wiring after the
            // failing line is skipped.
            host.logMessage("err" + ex.toString());
        }
    }
}
