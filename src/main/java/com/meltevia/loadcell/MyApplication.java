package com.meltevia.loadcell;

import android.app.Activity;
import android.app.Application;

/**
 * The kiosk's application: reachable as MyApplication.instance and MyApplication.getInstance().
 * It pins the activity on screen (lock-task mode) and reboots the tablet.
 */
public class MyApplication extends Application {
    public static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void startLock(Activity activity) {
        try {
            activity.startLockTask();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopLock(Activity activity) {
        try {
            if (activity != null) activity.stopLockTask();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Needs a rooted kiosk tablet: asks su for a reboot. */
    public void rebootDevice() {
        try {
            Runtime.getRuntime().exec(new String[]{"su", "-c", "reboot"});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
