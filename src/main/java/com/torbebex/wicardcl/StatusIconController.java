/*
 * Drives the same three status icons from integer entries in system settings instead of the serial
 * port. init binds the icons, registers a content observer on the battery, Bluetooth and signal
 * keys, and binds a state service. A settings change, or a state callback with mask 2001, only
 * sets needsRefresh. refreshStatus then rereads the settings once for each raised flag, redraws
 * the icons and copies the values into the shared SerialStatusReader's btState and signalLevel.
 */
package com.torbebex.wicardcl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import zenvira.aidl.state.StateCallback;
import zenvira.aidl.state.SystemStateInterface2;

import java.util.List;

public class StatusIconController {
    Activity activity;
    ImageView btIcon;
    ImageView batteryIcon;
    ImageView signalIcon;
    SerialStatusReader reader;
    public Context context;
    /**
     * Starts true so the first refreshStatus draws the icons. Each refresh clears it, and any
     * change notice sets it again.
     */
    public boolean needsRefresh = true;
    StateCallback callback = new StateCallback.StateCallbackStub() {
        @Override
        public void onVolumeChanged(int mask, int value) {
            // Only mask 2001 with value 0, 1 or 2 triggers a refresh, and the value is not used
            // beyond that. Other masks and values are ignored.
            switch (mask) {
                case 2001:
                    if (value == 0) {
                        StatusIconController.this.onAidlStateChanged(0);
                        return;
                    } else if (value == 1 || value == 2) {
                        StatusIconController.this.onAidlStateChanged(value);
                        return;
                    } else {
                        return;
                    }
                default:
                    return;
            }
        }

        @Override
        public void onNameChanged(int mask, String name) {

        }

        @Override
        public void onFlagChanged(int mask, boolean flag) {

        }

    };
    ServiceConnection serviceConnection;
    /**
     * Watches the three settings URIs. A change to any key only raises needsRefresh, so
     * refreshStatus reads all three again.
     */
    private class SettingsObserver extends ContentObserver {
        private final Uri batteryUri;
        private final Uri bluetoothUri;
        private final Uri signalUri;

        public SettingsObserver(Handler handler) {
            super(handler);
            batteryUri = Settings.System.getUriFor("key_battery_state");
            bluetoothUri = Settings.System.getUriFor("key_bluetooth_state");
            signalUri = Settings.System.getUriFor("key_signal_state");
        }

        public void registerObservers() {
            context.getContentResolver().registerContentObserver(bluetoothUri, false, this);
            context.getContentResolver().registerContentObserver(batteryUri, false, this);
            context.getContentResolver().registerContentObserver(signalUri, false, this);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            needsRefresh = true;
        }
    }
    private SettingsObserver serialReader;

    {
        // Once bound, the service gets the callback registered under mask 2000, and a failed
        // registration is only printed. On disconnect, aidlService is cleared.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                aidlService = SystemStateInterface2.SystemStateInterface2Stub.asInterface(iBinder);
                try {
                    StatusIconController.this.aidlService.registerCallback(2000, callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                aidlService = null;
            }
        };
        aidlService = null;
    }

    /**
     * Binds only when the action resolves to exactly one service; flag 1 is
     * Context.BIND_AUTO_CREATE.
     */
    @SuppressLint({"WrongConstant"})
    private void bindStatusService(Context context) {
        Intent intent = new Intent("com.zenvira.aidlserver.service.SystemStateService2");
        Intent statusService = resolveServiceIntent(context, intent);
        if (statusService != null)
            context.bindService(new Intent(statusService), serviceConnection, 1);
    }

    /**
     * Turns an implicit intent into an explicit one by copying it and setting the component of the
     * single matching service. With no match or several matches it returns null. The caller's
     * intent is left unchanged.
     */
    public static Intent resolveServiceIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> results = packageManager.queryIntentServices(intent, 0);
        if (results != null && results.size() == 1) {
            ResolveInfo resolveInfo = results.get(0);
            ComponentName component = new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name);
            intent = new Intent(intent);
            intent.setComponent(component);
            return intent;
        }
        return null;
    }

    public SystemStateInterface2 aidlService;
    private void initObserver() {
        // new Handler() needs a looper on the calling thread and delivers onChange there, so init
        // must run on such a thread, for example the UI thread.
        serialReader = new SettingsObserver(new Handler());
        serialReader.registerObservers();
    }

    public void onAidlStateChanged(int volume){
        needsRefresh = true; // the service reported a change: read the states again
    }

    /**
     * Does nothing unless a change was flagged. A Bluetooth state of 0 or 1, including a missing
     * key read as 0, shows the connecting icon, hides battery and signal and zeroes the reader's
     * fields. Any other value shows the battery and signal keys, each drawn as level 0 if it falls
     * outside 1..5.
     */
    public void refreshStatus(){
        if(!needsRefresh)
            return;
        needsRefresh = false;
        int btState = readBluetoothState();
        if(btState==0||btState==1) {
            btIcon.setVisibility(View.VISIBLE);
            // change bt icon
            btIcon.setImageResource(R.drawable.bt_connecting);

            batteryIcon.setVisibility(View.GONE);
            signalIcon.setVisibility(View.GONE);

            reader.btState = 0;
            reader.signalLevel = 0;
        }else{
            btIcon.setImageResource(R.drawable.bt);

            // These writes go to the same reader fields that its onTick compares with lastState,
            // so both classes act on one set of values.
            reader.btState = readBatteryState();
            reader.signalLevel = readSignalState();
            switch (reader.btState){
                case 1:
                    batteryIcon.setImageResource(R.drawable.status_battery_1);
                    break;
                case 2:
                    batteryIcon.setImageResource(R.drawable.status_battery_2);
                    break;
                case 3:
                    batteryIcon.setImageResource(R.drawable.status_battery_3);
                    break;
                case 4:
                    batteryIcon.setImageResource(R.drawable.status_battery_4);
                    break;
                case 5:
                    batteryIcon.setImageResource(R.drawable.status_battery_5);
                    break;
                default:
                    batteryIcon.setImageResource(R.drawable.status_battery_0);
                    break;
            }
            switch (reader.signalLevel){
                case 1:
                    signalIcon.setImageResource(R.drawable.status_signal_1);
                    break;
                case 2:
                    signalIcon.setImageResource(R.drawable.status_signal_2);
                    break;
                case 3:
                    signalIcon.setImageResource(R.drawable.status_signal_3);
                    break;
                case 4:
                    signalIcon.setImageResource(R.drawable.status_signal_4);
                    break;
                case 5:
                    signalIcon.setImageResource(R.drawable.status_signal_5);
                    break;
                default:
                    signalIcon.setImageResource(R.drawable.status_signal_0);
                    break;
            }
            batteryIcon.setVisibility(View.VISIBLE);
            signalIcon.setVisibility(View.VISIBLE);
            btIcon.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Each of the three readers returns 0 when its key is absent.
     */
    public int readBatteryState(){
        return Settings.System.getInt(context.getContentResolver(), "key_battery_state", 0);
    }
    public int readBluetoothState(){
        return Settings.System.getInt(context.getContentResolver(), "key_bluetooth_state", 0);
    }
    public int readSignalState(){
        return Settings.System.getInt(context.getContentResolver(), "key_signal_state", 0);
    }
    /**
     * Must run before refreshStatus, which uses the icons, reader and context set here; the
     * activity itself serves as the context.
     */
    public void init(Activity activity, SerialStatusReader reader){
        this.activity = activity;
        this.reader = reader;
        btIcon = (ImageView) activity.findViewById(R.id.iv_not_bt);
        batteryIcon = (ImageView) this.activity.findViewById(R.id.iv_not_bat);
        signalIcon = (ImageView) this.activity.findViewById(R.id.iv_not_signal);
        context = this.activity;
        initObserver();
        bindStatusService(context);
    }
}
