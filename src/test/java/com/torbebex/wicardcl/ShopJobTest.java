package com.torbebex.wicardcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.ShopStandIn;

/** Job A.4: a purchase request from the lock icon of a locked app, against the shop stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobTest {
    private ShopStandIn shop;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        shop = new ShopStandIn();
        Host.prefs().edit().putString("shopUrl", shop.url()).commit();
        activity = StartJobsTest.startExpired();
    }

    @After
    public void tearDown() {
        shop.close();
    }

    /** Runs the looper until the request thread's answer is handled (the loading view hides). */
    private void awaitAnswer() throws InterruptedException {
        View loading = activity.appState.loadingView;
        assertEquals(View.VISIBLE, loading.getVisibility());
        for (int i = 0; i < 100 && loading.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            Host.run(500);
        }
        assertEquals(View.GONE, loading.getVisibility());
    }

    /** The web pages the app opened since the last call (the permission requests left out). */
    private List<Intent> pagesOpened() {
        List<Intent> pages = new ArrayList<>();
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) {
                pages.add(next);
            }
        }
        return pages;
    }

    @Test
    public void lockAsksTheShopAndOpensItsPage() throws Exception {
        View lock = activity.findViewById(R.id.lock_table);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pagesOpened();
        lock.performClick();
        assertEquals(activity.getString(R.string.nonet), ShadowToast.getTextOfLatestToast());
        assertTrue(shop.requests.isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        lock.performClick();
        awaitAnswer();
        String sc = Host.prefs().getString("sc", "");
        // the locked app's level is 0 (activeMode), which the request sends as m=1
        Matcher request = Pattern.compile("/en\\?cr=" + sc + "([0-9]{7})(&m=1)").matcher(shop.requests.get(0));
        assertTrue(shop.requests.get(0), request.matches());
        List<Intent> pages = pagesOpened();
        assertEquals(1, pages.size());
        assertEquals("https://shop.example/en?r=" + sc + request.group(1) + "&t=0" + request.group(2), pages.get(0).getDataString());
        // unpaid: nothing is stored and the app stays locked
        assertEquals("", Host.prefs().getString("ss", ""));
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals(0, LicenseUtil.getState());
    }

    @Test
    public void shopErrorShowsConerrAndAllowsAnotherTry() throws Exception {
        shop.failWith(503);
        View lock = activity.findViewById(R.id.lock_table);
        pagesOpened();
        lock.performClick();
        awaitAnswer();
        assertEquals(activity.getString(R.string.conerr) + " 5", ShadowToast.getTextOfLatestToast());
        assertTrue(pagesOpened().isEmpty());
        lock.performClick(); // the busy flag was cleared: a second tap asks again
        awaitAnswer();
        assertEquals(2, shop.requests.size());
    }
}
