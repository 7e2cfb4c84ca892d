/*
 * Restarts MQTTService on a broadcast while the device has a Wi-Fi or cellular network and
 * MyMQTT's persisted running flag is set, and otherwise does nothing.
 */
package com.daldavo.drivers.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

public class NetworkReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isConnected(context)) {
            // Keeps a network change from reviving a service that stopService turned off, since
            // that method clears this flag.
            if (!MyMQTT.isRunning(context)) {
                Log.d(TAG, "NetworkReceiver -> MQTT Service is not running. No action needed.");
                return;
            }
            Log.d(TAG, "Network Connected - Restarting MQTT");
            context.startService(new Intent(context, MQTTService.class));
        }
    }

    private boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        Network network = cm.getActiveNetwork();
        if (network == null) return false;

        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        // Needs an active network with Wi-Fi or cellular transport; a network with only another
        // transport, such as Ethernet, counts as disconnected.
        return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
    }
}
