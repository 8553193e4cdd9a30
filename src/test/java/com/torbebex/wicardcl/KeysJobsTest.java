package com.torbebex.wicardcl;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.McuStandIn;

/** Job 20: keys of the head unit, the CAN apk, the serial MCU and the hardware drive the media and menus. */
@RunWith(RobolectricTestRunner.class)
public class KeysJobsTest {
    private static int tuned(McuStandIn mcu) throws Exception {
        return mcu.snapshot(1).getInt("freq");
    }

    @Test
    public void headUnitAndLearnedKeysDriveTheRadioAndMenus() throws Exception {
        MainActivity app = Host.starts(Host.HEAD_UNIT, 2, 6000);
        McuStandIn mcu = McuStandIn.install();
        Thread.sleep(250);
        mcu.pressKey(20, 0); // next: preset 2
        mcu.pressKey(19, 0); // within 200 ms of the last key: dropped
        Host.run(1000);
        assertEquals(9000, tuned(mcu));

        app.findViewById(R.id.button3).performLongClick();
        app.findViewById(R.id.btn_menu1_p).performLongClick();
        TextView hint = app.findViewById(R.id.tv_setkey);
        assertEquals(app.getString(R.string.setkeyPrev), hint.getText().toString());
        app.onKeyDown(KeyEvent.KEYCODE_MEDIA_PREVIOUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        assertEquals(KeyEvent.KEYCODE_MEDIA_PREVIOUS, Host.prefs().getInt("keyMediaPrev", 0));
        assertEquals(View.GONE, hint.getVisibility());
        app.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)); // not learned
        Host.run(1000);
        assertEquals(9000, tuned(mcu));
        app.onKeyDown(KeyEvent.KEYCODE_MEDIA_PREVIOUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        Host.run(1000);
        assertEquals(8800, tuned(mcu));

        for (int key : new int[]{92, 92, 13}) { // next menu 0 -> 1 -> 2, then next sub-menu: tab 1 -> 2
            Thread.sleep(250); // keys closer than 200 ms (clock time) are dropped
            mcu.pressKey(key, 0);
            Host.run(500);
        }
        assertEquals(2, app.appState.mainMode & 0xF);
        assertEquals(0x220, app.appState.mainMode & 0xFF0);
    }

    @Test
    public void keyCodesOfEachLinkMapToMediaAndMenuKeys() {
        CanbusPanel panel = new CanbusPanel();
        panel.audioManager = (android.media.AudioManager) Host.context().getSystemService("audio");
        // CAN apk, onKey ids: 6 play (17, then 15 when repeated), 20 menu, 13/43 next, 14/42 previous
        int[][] onKey = {{6, 17}, {6, 15}, {20, 92}, {13, 20}, {43, 20}, {14, 19}, {42, 19}};
        for (int[] c : onKey) {
            panel.canReceiver.onReceive(Host.context(), new Intent("com.stt.SERVICE_TO_CLIENT").putExtra("action_fuction", "onKey").putExtra("id", c[0]));
            assertEquals("onKey " + c[0], c[1], panel.gearCode);
        }
        // CAN apk, 0xC1 wheel frames: 96 sub-menu, 19 reject, 20 menu, 13 next, 14 previous, others none
        int[][] wheel = {{96, 13}, {19, 93}, {20, 92}, {13, 20}, {14, 19}, {55, 0}};
        for (int[] c : wheel) {
            panel.canReceiver.onReceive(Host.context(), new Intent("com.stt.canbus.readdata").putExtra("Canbusdata", new byte[]{(byte) 0xC1, 1, (byte) c[0]}).putExtra("CanbusLen", 3));
            assertEquals("wheel " + c[0], c[1], panel.gearCode);
        }
        // serial 0x23 buttons, both members of a pair alike; 3/131 home, 6/7 volume
        int[][] serial = {{8, 20}, {136, 20}, {9, 19}, {48, 93}, {177, 13}, {51, 92}, {179, 92}, {131, 172}, {6, 23}, {7, 24}, {40, 0}};
        panel.buffer = new byte[20];
        for (int[] c : serial) {
            panel.buffer[3] = (byte) c[0];
            panel.checkBuhBtn();
            assertEquals("serial " + c[0], c[1], panel.gearCode);
        }
    }
}
