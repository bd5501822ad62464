/*
 * Sets up process-wide hooks when the application starts. It enables Crashlytics collection,
 * registers the lifecycle handler that drives the chat service on foreground and background
 * changes, and registers a receiver for connectivity-change broadcasts.
 */
package com.quabero.quabero_livechat;

import android.app.ActivityManager;
import android.app.Application;
import android.content.IntentFilter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ChatApplication extends Application {
    private static String TAG = "ChatApplication.java ";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, " onCreate !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        registerActivityLifecycleCallbacks(new AppLifecycleHandler());
        registerReceiver(new ConnectivityChangeReceiver(), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        if (!isMyServiceRunning(QuabeRoService.class)) {
            Log.i(TAG, "service is not running, so Run function to start service now !");
        }
    }

    /**
     * Scans the running services that ActivityManager reports and matches them by fully qualified
     * class name. Returns false when none match or the list is empty.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
