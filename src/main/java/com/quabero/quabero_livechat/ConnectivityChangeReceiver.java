/*
 * Receives the connectivity-change broadcasts registered by the application and, when the chat
 * service instance exists, tells it the network changed.
 */
package com.quabero.quabero_livechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    private static String TAG = "ConnectivityChangeReceiver.java";

    @Override
    public void onReceive(Context context, Intent intent) {
        debugIntent(intent);
    }

    private void debugIntent(Intent intent) {
        Log.i(TAG, "action: " + intent.getAction());
        // The action is compared ignoring case. Any other action is only logged, and when there is
        // no service instance nothing is forwarded.
        if (intent.getAction().equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE")) {
            Log.i(TAG, "CONNECTIVITY_CHANGE! action: OK " + intent.getExtras().get("networkInfo"));
            if (QuabeRoService.getInstance() == null) {
                return;
            }
            QuabeRoService.getInstance().connectivityChanged();
        }
    }
}
