/*
 * Tracks whether removable storage is present and shows or hides the USB icon to match.
 * checkUsbStorage must run first: it binds the activity and icon, registers a receiver for media
 * mount, unmount and eject broadcasts, and scans the current volumes. Both the receiver and the
 * scan set usbPresent and mark needsRefresh, and updateIcon applies the change to the icon once.
 */
package com.torbebex.wicardcl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class UsbStorageMonitor {

    private Context context;
    /**
     * Starts true, so the first updateIcon call applies the initial state.
     */
    public boolean needsRefresh = true;
    public boolean usbPresent = false;
    Activity activity;
    private MediaReceiver receiver;
    private StorageManager storageManager;
    public ImageView usbIcon;

    class MediaReceiver extends BroadcastReceiver {
        MediaReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                UsbStorageMonitor.this.needsRefresh = true;
                UsbStorageMonitor.this.usbPresent = true;
            } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action) || Intent.ACTION_MEDIA_EJECT.equals(action)) {
                UsbStorageMonitor.this.needsRefresh = true;
                UsbStorageMonitor.this.usbPresent = false;
            }
        }
    }

    private void registerReceiver() {
        receiver = new MediaReceiver();
        IntentFilter ix = new IntentFilter();
        ix.addAction(Intent.ACTION_MEDIA_MOUNTED);
        ix.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        ix.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: URI, so without this scheme the filter would match none
        // of them.
        ix.addDataScheme("file");
        context.registerReceiver(receiver, ix);
    }

    /**
     * Unregisters the media receiver; MainActivity calls it when it is destroyed.
     */
    void releaseReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    //show or hide the usb icon once after the storage state changed.
    public void updateIcon(){
        if(needsRefresh) {
            if (usbPresent){
                usbIcon.setVisibility(View.VISIBLE);
            } else {
                usbIcon.setVisibility(View.GONE);
            }
            needsRefresh = false;
        }
    }

    public void checkUsbStorage(Activity activity) {
        // Dropping any earlier receiver first lets this method run again without registering
        // twice.
        releaseReceiver();
        this.activity=activity;
        this.context = activity;
        usbIcon = activity.findViewById(R.id.iv_not_usb);
        try {
            registerReceiver();
            storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            StorageVolume storageVolume[] = new StorageVolume[0];
            // Below API 24 the array stays empty, so only broadcasts can set usbPresent.
            if (Build.VERSION.SDK_INT >= 24) {
                storageVolume = storageManager.getStorageVolumes().toArray(new StorageVolume[0]);
            }
            if (storageVolume != null) {
                List<String> includedVolumes = new ArrayList<>();
                int length = storageVolume.length;
                int i = 0;
                while (i < length) {
                    StorageVolume volume = storageVolume[i];
                    // The loop stops at the first removable volume. If there is none, usbPresent
                    // keeps its value, which is false unless a broadcast has set it.
                    if (Build.VERSION.SDK_INT < 24 || !volume.isRemovable()) {
                        i++;
                    } else {
                        needsRefresh = true;
                        usbPresent = true;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            LicenseUtil.logMessage("uminiterr:"+e.toString());
        }
    }
}
