/*
 * Tracks whether any of the app's activities is visible by counting lifecycle callbacks in static
 * counters, and drives the chat service from those changes. When the last started activity stops,
 * it marks the app as in the background in Crashlytics. It then closes the service socket for a
 * logged-in user, or stops the service for a logged-out one. When the first activity starts again,
 * it reconnects a logged-in user whose socket is down.
 */
package com.quabero.quabero_livechat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AppLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    /**
     * The counters only grow, and state is read from the difference within each pair. They are
     * static, so every instance shares them, and the static queries below read them.
     */
    private static int paused = 0;
    private static int resumed = 0;
    private static int started = 0;
    private static int stopped = 0;
    private static String TAG = "AppLifecycleHandler.java ";

    @Override
    public void onActivityResumed(Activity activity) {
        resumed++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        stopped++;
        // stopped has already been incremented, so when the last visible activity stops the two
        // counts are equal and this is true: for example, started 3 and stopped 3.
        if (!isApplicationVisible()) {
            Log.i(TAG, "App went in Background!!!   -   activity: " + activity.getLocalClassName());
            FirebaseCrashlytics.getInstance().setCustomKey("app_in_foreground", "false");
            // The service singleton may not exist yet; in that case only the Crashlytics key is
            // set.
            if (QuabeRoService.getInstance() == null) {
                return;
            }
            QuabeRoService.getInstance().isInForeground(false);
            // A connected, logged-in user keeps the service but loses the socket. A logged-out
            // user gets the whole service stopped. A logged-in user who is already disconnected is
            // left as is.
            if (QuabeRoService.getInstance().isSocketConnectedWithServer() && QuabeRoService.getInstance().getIsUserLoggedIn()) {
                Log.i(TAG, "* app went on backgroune! service Socket will close now.. *  isUserLoggedIn:" + QuabeRoService.getInstance().getIsUserLoggedIn());
                QuabeRoService.getInstance().closeSocket();
            } else if (!QuabeRoService.getInstance().getIsUserLoggedIn()) {
                Log.i("AppLifecycleHandler", " service will be stoped!   (and Socket will close),  because isUserLoggedIn:" + QuabeRoService.getInstance().getIsUserLoggedIn());
                QuabeRoService.getInstance().stopSelfService();
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
        Log.i(TAG, "onActivityStarted...  started:" + started + " stopped:" + stopped);
        // True only for the start that makes the app visible from nothing. After 2 starts and 2
        // stops, the third start gives 3 == 2 + 1. A second activity starting while one is already
        // visible leaves started two above stopped, so it is skipped.
        if (started == stopped + 1) {
            FirebaseCrashlytics.getInstance().setCustomKey("app_in_foreground", "true");
            Log.i(TAG, "App in Foreground!!!!!!!!!!!!!!!   service exists:" + (QuabeRoService.getInstance() != null));
            if (QuabeRoService.getInstance() != null) {
                QuabeRoService.getInstance().isInForeground(true);
                Log.i(TAG, " activity.getClass():" + activity.getClass() + " isUserLoggedIn:" + QuabeRoService.getInstance().getIsUserLoggedIn());
                // Connects only when logged in and disconnected, so a start never reopens a socket
                // that is already connected.
                if (QuabeRoService.getInstance().getIsUserLoggedIn() && !QuabeRoService.getInstance().isSocketConnectedWithServer()) {
                    Log.i(TAG, "socket will connect!  isSocketConnectedWithServer:" + QuabeRoService.getInstance().isSocketConnectedWithServer() + " so will call connectWithServer now..");
                    QuabeRoService.getInstance().connectWithServer(" appLifeCycle-activity: " + activity.getLocalClassName());
                }
            }
        }
        Log.i(TAG, " on onActivityStarted: " + activity.getLocalClassName());
    }

    public static boolean isApplicationVisible() {
        return started > stopped;
    }

    /**
     * Uses the resume and pause counts, so it turns false once the resumed activity is paused,
     * even while that activity is still started.
     */
    public static boolean isApplicationInForeground() {
        return resumed > paused;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
