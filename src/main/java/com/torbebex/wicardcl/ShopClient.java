/*
 * Handles the exchange with a shop server. validateCode checks that the stored code in "sc" has 40
 * characters. startRequest fetches a URL built from that code, a random nonce and the amount on a
 * background thread. Results come back only through the public status field and the response
 * string; there is no callback. Status is 1 while a request runs, 20 for a 100- or 200-character
 * reply, 10 for any other reply, 5 for an I/O error, 4 for another exception, 3 if the thread
 * dies, and 2 if it cannot start. init must run first, because every method reads the stored
 * activity or preferences.
 */
package com.torbebex.wicardcl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class ShopClient {
    Activity activity;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    /**
     * 0 until the first startRequest; after that it takes the codes set by the request thread.
     */
    public int status = 0;
    public String code = "";
    public int token;
    public int mode;

    /**
     * The query part that carries the amount; the default "&m=1" equals startRequest(0).
     */
    String query = "&m=1";
    String nonce = "";
    String response = "";
    String errorText = "";

    public void init(Activity activity, SharedPreferences prefs, SharedPreferences.Editor editor) {
        try {
            this.activity = activity;
            this.prefs = prefs;
            this.editor = editor;
        } catch (Exception err) {
        }
    }

    /**
     * If the stored code is not exactly 40 characters, this hides the main panel, shows the manual
     * panel with the terms text, makes lastEntry the current code and returns false. The new value
     * is only staged in the editor and reaches storage when something later calls apply or commit
     * on it.
     */
    public boolean validateCode(String lastEntry) {
        code = prefs.getString("sc", "");
        if (code.length() != 40) {
            activity.findViewById(R.id.con_main).setVisibility(View.GONE);
            ((TextView) activity.findViewById(R.id.con_manual_text)).setText(activity.getResources().getString(R.string.terms));
            activity.findViewById(R.id.con_manual).setVisibility(View.VISIBLE);
            code = lastEntry;
            editor.putString("sc", code);
            return false;
        }
        return true;
    }

    /**
     * The amount is sent off by one, for example amount 2 gives "&m=3". Status becomes 1 before
     * the thread starts, so it never reads as 0 during a request.
     */
    public void startRequest(final int amount) {
        status = 1;
        query = "&m=" + (amount + 1);
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = "http://shop.vendor.example/";
                    try {
                        response = "";
                        nonce = "";
                        // 1000000 × (1 + random) lies in [1000000, 2000000), so the nonce always
                        // has seven digits; random 0.25 gives 1250000. It is joined to the code
                        // with no separator.
                        nonce += (int) (1000000 * (1 + Math.random()));
                        // HTTPS from API 24 up and plain HTTP below; a stored "shopUrl" replaces
                        // both.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            url = "https://shop.vendor.example/";
                        url = prefs.getString("shopUrl", url); // setting: the shop server's address
                        // The language adds a path suffix: nothing for fa, "ru" for ru, and "en"
                        // for all others.
                        if (activity.getResources().getString(R.string.lang).equals("fa"))
                            url += "";
                        else if (activity.getResources().getString(R.string.lang).equals("ru"))
                            url += "ru";
                        else {
                            url += "en";
                        }
                        // The final form is base + suffix + "?cr=" + code + nonce + "&m=N", for
                        // example base + "en?cr=" + code + "1250000&m=3".
                        URL iem = new URL(url + "?cr=" + code + nonce + query);
                        URLConnection connection = iem.openConnection();
                        // Each timeout is 8 s; a timeout is an IOException, so a silent server
                        // gives status 5.
                        connection.setConnectTimeout(8000);
                        connection.setReadTimeout(8000);
                        connection.connect();
                        // Get the response
                        InputStream in = connection.getInputStream();
                        InputStreamReader reader = new InputStreamReader(in);
                        BufferedReader br = new BufferedReader(reader);
                        StringBuffer buffer = new StringBuffer();
                        String line = null;
                        // readLine drops line breaks, so the length test below counts only the
                        // text; a reply of exactly 100 or 200 characters over any number of lines
                        // gives status 20.
                        while ((line = br.readLine()) != null) {
                            buffer.append(line);
                        }
                        br.close();
                        response = buffer.toString();
                        if (response.length() == 100 || response.length() == 200)
                            status = 20; // valid answer
                        else
                            status = 10; // not valid answer
                    } catch (IOException e) {
                        status = 5; // I/O error
                        errorText = e.toString();
                    } catch (Exception err) {
                        status = 4; // general error
                    }
                }
            });
            // mark failure if the background thread dies
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    status = 3; // uncaught error in thread
                }
            });
            thread.start();
        } catch (Exception err) {
            status = 2; // thread could not be started
        }
    }

    public int getToken() {
        return token;
    }

    // random low 24 bits, tk in the top byte
    public void setToken(int tk) {
        // The cast keeps rnd in 0..16777214, inside the low 24 bits. For example, tk 5 gives a
        // token from 0x05000000 to 0x05FFFFFE, and any tk of 128 or more makes the token negative.
        int rnd = (int) (Math.random() * 16777215);
        token = rnd | (tk << 24);
    }

    public void setMode(int md) {
        mode = md;
    }

    public String getCode() {
        return code;
    }

    public int getMode() {
        return mode;
    }

    /**
     * The saved "ss" value, or an empty string if it was never saved.
     */
    public String getStoredSession() {
        return prefs.getString("ss", "");
    }

    public long now() {
        return System.currentTimeMillis();
    }

}
