/*
 * Checks the device for three things: whether certain packages are installed, whether the serial
 * device file exists and can be made readable and writable, and whether a named system binder
 * service is registered. Call init first, because every check uses the activity's package manager.
 * detectedPackage keeps the name of the last package found, or "not found" if none was, and it is
 * the text logged when a lookup fails in an unexpected way.
 */
package com.torbebex.wicardcl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.io.File;
import java.lang.reflect.Method;

public class LauncherDetector {
    Activity activity;

    String detectedPackage = "not found";
    // Device paths of the serial MCU and the BT module; a run may point them at a stand-in.
    public static String serialPort = "/dev/ttyS0", btPort = "/dev/goc_serial";

    /**
     * Stores the activity that every check uses; it must run before any of them.
     */
    public void init(Activity mainActivity, SharedPreferences sp, SharedPreferences.Editor ed) {
        activity = mainActivity;
    }

    /**
     * Returns true only when the package is present and serialPort exists and ends up both
     * readable and writable. A missing package returns false before the file is checked, while any
     * other lookup error is logged and the file check still runs.
     */
    public boolean hasSerialPort() {
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo("com.example.yzlauncher", PackageManager.GET_META_DATA);
            detectedPackage = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception err) {
            logError(detectedPackage);
        }
        File mSLCANService = new File(serialPort);
        if (mSLCANService.exists()) {
            // Changing the mode of a device node succeeds only if this process is allowed to, so a
            // failed setReadable means false.
            if (!mSLCANService.canRead()) {
                if (!mSLCANService.setReadable(true)) {
                    return false;
                }
            }
            // A file that is already writable returns true at once; otherwise it must be made
            // writable before the final true.
            if (mSLCANService.canWrite()) {
                return true;
            } else {
                if (!mSLCANService.setWritable(true)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only if the package lookup succeeds; a missing package and any other error both give
     * false.
     */
    public boolean isCanApkInstalled() {
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo("com.stt.canapk", PackageManager.GET_META_DATA);
            detectedPackage = packageInfo.packageName;
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Exception err) {
            logError(detectedPackage);
        }
        return false;
    }

    /**
     * Needs both the package and a registered "zenvira.mcu" binder service. A missing package
     * returns false before the service check.
     */
    public boolean isZenviraPresent() {
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo("com.zenvira.carsetting", PackageManager.GET_META_DATA);
            detectedPackage = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception err) {
            logError(detectedPackage);
        }

        try {
            // ServiceManager is a hidden platform class, so it is reached through reflection.
            // checkService returns null at once for an unregistered name, and any reflection
            // failure is logged and gives false.
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method checkServiceMethod = serviceManagerClass.getMethod("checkService", String.class);
            IBinder binder = (IBinder) checkServiceMethod.invoke(null, "zenvira.mcu");
            return binder != null;
        } catch (Exception err) {
            logError("err2" + err.toString());
        }
        return false;
    }

    public void logError(String msg) {
        LicenseUtil.logMessage(msg);
    }

}
