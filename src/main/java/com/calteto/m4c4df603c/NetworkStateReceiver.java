/*
 * Handles connectivity broadcasts by checking the active network and the shared playback state.
 */
package com.calteto.m4c4df603c;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

//Reconnects the stream when the network comes back while playback is wanted
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        ConfigSingleton config = ConfigSingleton.getInstance();
        // Reconnects only when a network is up, playback is wanted and the player is not actually
        // playing, so a network change during normal play does nothing.
        if (info != null && info.isConnected() && config.getIsMusicPlaying() && !config.getMediaPlayerPlaying())
            config.reconnectMedia();
    }
}
