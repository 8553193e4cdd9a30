package com.torbebex.wicardcl;

import static com.torbebex.wicardcl.Host.text;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LogicStandIn;
import standin.McuStandIn;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    /** The unlocked dashboard; after a car link's setup note the saved source is restored on the timer's 4th tick. */
    static MainActivity open(String link) {
        return Host.unlocked(link, link.equals(Host.NONE) ? 4000 : 6000);
    }

    static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        Host.run(600);
    }

    static boolean shown(MainActivity a, int id) {
        return a.findViewById(id).isShown();
    }

    /** Job 9: button3 opens the media menu; each tab shows its panel; the last source comes back. */
    @Test
    public void menu3TabsAndLastSourceRestored() {
        MainActivity a = open(Host.NONE);
        click(a, R.id.button3);
        assertTrue(shown(a, R.id.con_menu3_radio));
        click(a, R.id.btn_menu3_aux);
        assertTrue(shown(a, R.id.con_menu3_aux));
        assertFalse(shown(a, R.id.con_menu3_radio));
        click(a, R.id.btn_menu3_video);
        assertTrue(shown(a, R.id.frame_vlist));
        click(a, R.id.btn_menu3_tv);
        assertTrue(shown(a, R.id.frame_tvlist));
        click(a, R.id.btn_menu3_storage);
        assertTrue(shown(a, R.id.con_menu3_storage));
        assertEquals(0x3030, a.appState.mainMode & 0xF0F0);
        // back saves and leaves; the next start comes back on local audio
        a.onBackPressed();
        assertThrows(Host.Exit.class, () -> Host.run(1500));
        a = Host.restart().get();
        Host.run(6000); // the saved source is restored on the timer's 4th tick
        assertEquals(0x3000, a.appState.mainMode & 0xF000);
        click(a, R.id.button3);
        assertTrue(shown(a, R.id.con_menu3_storage));
        assertFalse(shown(a, R.id.con_menu3_radio));
    }

    /** Job 10: the head unit's tuner through the MCU: tune, seek, presets, band, scan, off. */
    @Test
    public void radioOnHeadUnit() {
        MainActivity a = open(Host.HEAD_UNIT);
        McuStandIn mcu = McuStandIn.install();
        LogicStandIn logic = LogicStandIn.install();
        click(a, R.id.button3);
        click(a, R.id.btn_menu3_radio);
        assertEquals("88.00", text(a, R.id.tv_menu3_radio_freq));
        assertEquals("0", logic.getProperty("getSourceId", ""));
        click(a, R.id.btn_menu3_radio_n);
        click(a, R.id.btn_menu3_radio_n);
        assertEquals(8810, a.radio.radio.getFreq());
        a.findViewById(R.id.btn_menu3_radio_2).performLongClick(); // saves 88.10 in preset 2
        click(a, R.id.btn_menu3_radio_nn);
        assertTrue(mcu.snapshot(4).has("RADIO_SREACH_R"));
        click(a, R.id.btn_menu3_radio_wave);
        click(a, R.id.btn_menu3_radio);
        assertEquals("530 KHz AM", text(a, R.id.tv_menu3_radio_freq) + " " + text(a, R.id.tv_menu3_radio_wave)
                + " " + text(a, R.id.btn_menu3_radio_wave));
        click(a, R.id.btn_menu3_radio_2);
        click(a, R.id.btn_menu3_radio);
        assertEquals("88.10 MHz", text(a, R.id.tv_menu3_radio_freq) + " " + text(a, R.id.tv_menu3_radio_wave));
        click(a, R.id.btn_menu3_radio_scan);
        assertTrue(mcu.snapshot(1).has("scan"));
        click(a, R.id.btn_menu3_radio_off);
        assertEquals("4099", logic.getProperty("getSourceId", ""));
        assertFalse(a.radio.radioActive);
    }

    /** Steps of 5 wrap at the band edges (FM 88.00-108.00, AM 530-1710); 8000 splits the bands. */
    @Test
    public void tuningWrapsAtBandEdges() throws Exception {
        MainActivity a = open(Host.HEAD_UNIT);
        click(a, R.id.button3);
        click(a, R.id.btn_menu3_radio);
        int[] expected = {8805, 8800, 10800, 8800, 530, 1710, 530};
        int[] buttons = {R.id.btn_menu3_radio_n, R.id.btn_menu3_radio_p, R.id.btn_menu3_radio_p, R.id.btn_menu3_radio_n,
                R.id.btn_menu3_radio_wave, R.id.btn_menu3_radio_p, R.id.btn_menu3_radio_n};
        for (int i = 0; i < buttons.length; i++) {
            click(a, buttons[i]);
            assertEquals("step " + i, expected[i], a.radio.radio.getFreq());
            if (i == 0) {
                click(a, R.id.btn_menu3_radio);
                assertEquals("88.05", text(a, R.id.tv_menu3_radio_freq));
            }
        }
        // a preset below 8000 is tuned on the AM band (band 3 in bits 14-15)
        a.findViewById(R.id.btn_menu3_radio_4).performLongClick();
        click(a, R.id.btn_menu3_radio_wave);
        click(a, R.id.btn_menu3_radio_4);
        assertEquals(530 | 3 << 14, McuStandIn.install().snapshot(1).getInt("freq"));
    }

    /** Job 10: without a car link the radio tab opens the internet radio page. */
    @Test
    public void internetRadioPage() {
        MainActivity a = open(Host.NONE);
        click(a, R.id.button3);
        click(a, R.id.btn_menu3_radio);
        assertEquals("https://www.internet-radio.com", shadowOf(a.appState.tvWebView).getLastLoadedUrl());
        click(a, R.id.btn_menu3_aux);
        assertEquals("", shadowOf(a.appState.tvWebView).getLastLoadedUrl());
        assertEquals(View.GONE, a.appState.tvWebView.getVisibility());
    }

    /** The source nibble of mainMode is saved as a source id and a start restores the same nibble. */
    @Test
    public void savedSourceRestoresItsNibble() throws Exception {
        MainActivity a = open(Host.NONE);
        int[][] cases = {{0x1000, 1}, {0x1000, 0}, {0x2000, 1}, {0x2000, 0}, {0x3000, 1}, {0x4000, 1}, {0x5000, 1}, {0, 1}};
        for (int[] c : cases) {
            a.appState.mainMode = (a.appState.mainMode & ~0xF000) | c[0];
            a.radio.radioActive = c[1] == 1;
            a.radio.btConnected = c[1] == 1;
            a.appState.saveSettings(false);
            a.appState.prefsEditor.commit();
            assertEquals(Integer.toHexString(c[0]), Integer.toHexString(c[0] == 0 ? 0x3000 : c[0]),
                    Integer.toHexString(a.radio.restoreState("ACC")));
        }
    }

    /** Job 14: AUX / Bluetooth on the head unit: BT source and transport, off, the AUX cable. */
    @Test
    public void auxAndBluetooth() {
        MainActivity a = open(Host.HEAD_UNIT);
        LogicStandIn logic = LogicStandIn.install();
        click(a, R.id.button3);
        click(a, R.id.btn_menu3_aux);
        click(a, R.id.btn_menu3_aux_bt);
        assertEquals("3", logic.getProperty("getSourceId", ""));
        assertTrue(a.radio.btMode);
        click(a, R.id.btn_menu3_aux_play);
        assertTrue(a.radio.controller.playing);
        click(a, R.id.btn_menu3_aux_play);
        assertFalse(a.radio.controller.playing);
        click(a, R.id.btn_menu3_aux_off);
        assertEquals("4099", logic.getProperty("getSourceId", ""));
        assertFalse(a.radio.btMode);
        click(a, R.id.btn_menu3_aux_cable);
        assertEquals("11", logic.getProperty("getSourceId", ""));
        // transport keys are for BT only: with the cable they leave the source alone
        click(a, R.id.btn_menu3_aux_n);
        assertEquals("11", logic.getProperty("getSourceId", ""));
        assertFalse(a.radio.btMode);
    }

    /** Job 14: without a car link the AUX panel is the cable icon, green while a plug is in. */
    @Test
    public void cableIconFollowsHeadsetPlug() {
        MainActivity a = open(Host.NONE);
        click(a, R.id.button3);
        click(a, R.id.btn_menu3_aux);
        ImageButton cable = a.findViewById(R.id.ib_menu3_auxcable);
        assertTrue(cable.isShown());
        assertFalse(shown(a, R.id.ll_menu3_aux));
        for (int state : new int[]{1, 0}) {
            a.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
            Host.run(100);
            assertEquals(new PorterDuffColorFilter(state == 1 ? 0xff00ff00 : 0xff000000, PorterDuff.Mode.SRC_ATOP),
                    cable.getColorFilter());
        }
    }
}
