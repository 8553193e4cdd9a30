/*
 * Drives the Menu 2 services and assistant tabs of a dashboard on the CAN apk link under
 * Robolectric, and checks what they show, store and play. Each test builds the dashboard with
 * CarStatusJobsTest's helpers and feeds car readings through drive. It then reads the results back
 * from views, engine fields, the played-sound list and shared preferences. menu2Tab opens a tab,
 * edit fills and saves the service form, row joins one table row, and count tallies one sound
 * among those played.
 */
package com.torbebex.wicardcl;

import static com.torbebex.wicardcl.CarStatusJobsTest.ODOMETER;
import static com.torbebex.wicardcl.CarStatusJobsTest.dashboard;
import static com.torbebex.wicardcl.CarStatusJobsTest.drive;
import static com.torbebex.wicardcl.CarStatusJobsTest.played;
import static com.torbebex.wicardcl.CarStatusJobsTest.tyres;
import static com.torbebex.wicardcl.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 (services) and 8 (assistant), on the CAN apk car of CarStatusJobsTest. */
@RunWith(RobolectricTestRunner.class)
public class ServicesAssistantJobsTest {
    @Before
    public void sounds() {
        // JUnit runs @Before only for the class under test, so the other class's setup is called
        // here on a fresh instance.
        new CarStatusJobsTest().sounds();
    }

    /**
     * Clicks button2 to open Menu 2, then clicks the given tab inside the view that carModelState
     * holds, and returns that view. Host.run(500) follows each click so the switch takes effect
     * before later steps read from the view.
     */
    static View menu2Tab(MainActivity a, int tab) {
        a.findViewById(R.id.button2).performClick();
        Host.run(500);
        View m2 = a.appState.carModelState.getView();
        m2.findViewById(tab).performClick();
        Host.run(500);
        return m2;
    }

    /**
     * Callers press add or a row's edit button first, so the save applies to a new entry or to the
     * one being edited.
     */
    static void edit(View s, String subject, String km, String days) {
        ((EditText) s.findViewById(R.id.etv_menu2_services_edit_subject)).setText(subject);
        ((EditText) s.findViewById(R.id.etv_menu2_services_edit_dis)).setText(km);
        ((EditText) s.findViewById(R.id.etv_menu2_services_edit_days)).setText(days);
        s.findViewById(R.id.btn_menu2_services_edit_save).performClick();
    }

    /**
     * Joins the five cells tv_menu2_services_<col>_<row> with '|' between them and none after the
     * last. For example, row 0 below reads "1|2|Brake|300 Km|10 Days".
     */
    static String row(View s, int row) {
        String text = "";
        for (int col = 0; col < 5; col++) {
            text += text(s, Host.id("tv_menu2_services_" + col + "_" + row)) + (col < 4 ? "|" : "");
        }
        return text;
    }

    @Test
    public void servicesAreAddedSortedEditedDeletedSavedAndWarnWhenDue() {
        MainActivity a = dashboard(Host.CAN_APK, 4);
        drive(50, 5000, 128, 4000, ODOMETER, tyres(80, 90, 100, 110)); // odometer 1000 km
        View s = menu2Tab(a, R.id.btn_menu2_services);

        s.findViewById(R.id.btn_menu2_services_add).performClick();
        // On an empty list the form numbers the new entry 1.
        assertEquals("1", text(s, R.id.tv_menu2_service_editnum));
        edit(s, "Oil", "5000", "100");
        s.findViewById(R.id.btn_menu2_services_add).performClick();
        edit(s, "Brake", "300", "10"); // 10 days weigh as 100 km, so it comes first
        s.findViewById(R.id.btn_menu2_services_add).performClick();
        edit(s, "Tyres", "1000", ""); // an empty field saves nothing
        // Tyres was refused for its empty days field, so only Oil and Brake count.
        assertEquals(2, a.engine.serviceCount);
        // The first cell is the sorted position and the second is the entry's number in adding
        // order: Brake, added second, sorts to the top.
        assertEquals("1|2|Brake|300 Km|10 Days", row(s, 0));
        assertEquals("2|1|Oil|5000 Km|100 Days", row(s, 1));
        // With two entries, the third row's line stays GONE.
        assertEquals(View.GONE, s.findViewById(Host.id("line_menu2_services_2")).getVisibility());

        s.findViewById(R.id.btn_menu2_services_add).performClick();
        s.findViewById(R.id.btn_menu2_services_edit_delete).performClick(); // deleting the unsaved new entry removes nothing
        assertEquals(2, a.engine.serviceCount);

        // The edit button's suffix is the sorted row index: row 1 holds Oil here, and after Oil
        // moves to the top the same button opens Brake.
        s.findViewById(Host.id("btn_menu2_services_edit_1")).performClick(); // Oil
        assertEquals("5000", ((EditText) s.findViewById(R.id.etv_menu2_services_edit_dis)).getText().toString());
        edit(s, "Oil", "0", "100"); // now due
        assertEquals("1|1|Oil|0 Km|100 Days", row(s, 0));
        // Cell column 2 of row 0 (the subject) turns 0xffff8888 once its entry is due.
        assertEquals(0xffff8888, ((android.widget.TextView) s.findViewById(Host.id("tv_menu2_services_2_0"))).getCurrentTextColor());
        drive(50, 5000, 128, 4000, ODOMETER, tyres(80, 90, 100, 110));
        assertEquals(1.0f, a.appState.carModelState.alarmIcon1.getAlpha(), 0);
        assertTrue(played().contains(R.raw.sp_ser_en));
        // Of the two bits in mask 0x30, only 0x10 is set for a due service.
        assertEquals(0x10, a.engine.alarmBits & 0x30);

        s.findViewById(Host.id("btn_menu2_services_edit_1")).performClick(); // Brake
        s.findViewById(R.id.btn_menu2_services_edit_delete).performClick();
        assertEquals("1|1|Oil|0 Km|100 Days", row(s, 0));
        assertEquals(View.GONE, s.findViewById(Host.id("line_menu2_services_1")).getVisibility());

        a.onBackPressed(); // settings are saved, then the app exits
        // The exit arrives as Host.Exit thrown out of Host.run within 1500 ms.
        assertThrows(Host.Exit.class, () -> Host.run(1500));
        Host.exit();
        SharedPreferences p = Host.prefs();
        assertEquals(1, p.getInt("iTotalServices", 0));
        assertEquals("Oil", p.getString("sServiceName0", ""));
        // The stored 1000 equals the odometer reading (1000 km) plus the 0 km typed, while the row
        // still shows 0 Km.
        assertEquals(1000, p.getInt("iServiceKm0", 0));

        MainActivity again = Host.start().get();
        Host.run(4000);
        drive(0, 0, 128, 2000, ODOMETER, tyres(80, 90, 100, 110));
        // A second start must rebuild the same row from the saved preferences.
        assertEquals("1|1|Oil|0 Km|100 Days", row(menu2Tab(again, R.id.btn_menu2_services), 0));
    }

    @Test
    public void assistantGuidesWithSoundAndTimesZeroToHundred() throws Exception {
        MainActivity a = dashboard(Host.CAN_APK, 4);
        drive(10, 1000, 128, 2000, ODOMETER, tyres(80, 90, 100, 110)); // rolling at 10 km/h
        View v = menu2Tab(a, R.id.btn_menu2_assistant);
        android.widget.TextView say = v.findViewById(R.id.tv_assistant_txt);

        v.findViewById(R.id.btn_menu2_assistant_sl).performClick();
        assertEquals(a.getString(R.string.sl0), say.getText().toString());
        v.findViewById(R.id.btn_menu2_assistant_sl_start).performClick();
        assertEquals(a.getString(R.string.sl1), say.getText().toString());
        // Counts the ling plays made before the run, so the check below counts only the ones it
        // adds.
        int lings = count(R.raw.ling);
        drive(10, 1000, 128, 10000, ODOMETER, tyres(80, 90, 100, 110));
        assertEquals(a.getString(R.string.slN), say.getText().toString());
        drive(10, 1000, 128, 8000, ODOMETER, tyres(80, 90, 100, 110));
        assertEquals(a.getString(R.string.slD), say.getText().toString());
        // The two changes of guidance text, to slN and then to slD, add exactly two ling plays.
        assertEquals(lings + 2, count(R.raw.ling));
        v.findViewById(R.id.btn_menu2_assistant_sl_cancel).performClick();

        v.findViewById(R.id.btn_menu2_assistant_0to100).performClick();
        v.findViewById(R.id.btn_menu2_assistant_sl_start).performClick(); // still moving
        assertEquals(a.getString(R.string.stopcarfirst), ShadowToast.getTextOfLatestToast());
        // Once the car reports speed 0, the same start button begins the timed run instead of
        // toasting.
        drive(0, 0, 128, 2000, ODOMETER, tyres(80, 90, 100, 110));
        v.findViewById(R.id.btn_menu2_assistant_sl_start).performClick();
        // Speed climbs from 5 to 100 in steps of 5, over 20 polls, each followed by a 30 ms
        // wall-clock pause, so the times at 30, 60 and 90 grow apart.
        for (int speed = 5; speed <= 100; speed += 5) {
            drive(speed, 1000 + speed * 100, 128, 500, ODOMETER, tyres(80, 90, 100, 110));
            Thread.sleep(30); // the run is timed by the wall clock
        }
        assertEquals(View.VISIBLE, v.findViewById(R.id.menu2_assistant_0to100_resault).getVisibility());
        SharedPreferences p = Host.prefs();
        long t30 = p.getLong("time30", 0), t60 = p.getLong("time60", 0), t90 = p.getLong("time90", 0), all = p.getLong("elapsetime", 0);
        // The message lists all four times, so a failure shows which order broke.
        assertTrue(t30 + " " + t60 + " " + t90 + " " + all, 0 < t30 && t30 < t60 && t60 < t90 && t90 < all);
        String shown = text(v, R.id.menu2_assistant_0to100_0to60);
        // Milliseconds are shown as seconds truncated to two decimals: t60 = 4567 gives (int) 456
        // / 100f = 4.56.
        assertEquals("" + (int) (t60 / 10) / 100f, shown);

        v.findViewById(R.id.btn_menu2_assistant_0to100).performClick();
        v.findViewById(R.id.btn_menu2_assistant_sl_resault).performClick(); // shows the saved run again
        assertEquals(shown, text(v, R.id.menu2_assistant_0to100_0to60));
        // The 0-100 cell applies the same truncation to elapsetime.
        assertEquals("" + (int) (all / 10) / 100f, text(v, R.id.menu2_assistant_0to100_0to100));

        // a jump from below 90 km/h to 100 between two polls still times 0-90
        drive(0, 0, 128, 2000, ODOMETER, tyres(80, 90, 100, 110));
        v.findViewById(R.id.btn_menu2_assistant_0to100).performClick();
        v.findViewById(R.id.btn_menu2_assistant_sl_start).performClick();
        // No speed falls between 90 and 100, so the 90 mark is passed only in the jump from 80 to
        // 100.
        for (int speed : new int[]{0, 40, 80, 100}) {
            drive(speed, 1000 + speed * 100, 128, 600, ODOMETER, tyres(80, 90, 100, 110));
            Thread.sleep(30);
        }
        // time90 is allowed to equal time60 instead of having to be later.
        assertTrue(0 < p.getLong("time60", 0) && p.getLong("time60", 0) <= p.getLong("time90", 0));
    }

    /**
     * Tallies how many entries of played() equal the given raw sound id.
     */
    static int count(int raw) {
        int n = 0;
        for (int id : played()) if (id == raw) n++;
        return n;
    }
}
