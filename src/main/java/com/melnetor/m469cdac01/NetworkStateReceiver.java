/*
 * Asks ConnectivityManager for the active network on each connectivity broadcast and stops the
 * shared player through ConfigSingleton.
 */
package com.melnetor.m469cdac01;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Losing the network while playing stops playback.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        ConfigSingleton config = ConfigSingleton.getInstance();
        // While the stream is still buffering the flag is false, so a drop during preparation does
        // not stop it here.
        if ((network == null || !network.isConnected()) && config.getIsMusicPlaying())
            config.stopMedia();
    }
}
