package com.calteto.m4c4df603c;

import android.os.Handler;
import android.os.Looper;

//Retry reconnection to the audio stream
public class ReconnectThread extends Thread{

    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton config) {
        this.config = config;
    }

    @Override
    public void run() {
        Looper.prepare();

        // Retries on a 5 s cycle, making five reconnectMedia calls with the first 5 s after start.
        // On the sixth tick, if still not playing, media is stopped for good. Interrupting the
        // thread ends the rescheduling.
        final int[] timesTried = {0};
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (config.getMediaPlayerPlaying())
                    Thread.currentThread().interrupt(); //This stops further retries

                if (!config.getMediaPlayerPlaying() && timesTried[0] > 4) { //If already retried 5 times and we are not playing then stop playback
                    config.stopMedia();
                    config.forceStop();
                    Thread.currentThread().interrupt();
                }

                //check if thread had been stopped
                if (isInterrupted() || (timesTried[0] > 4)) {
                    Looper.myLooper().quit(); //Ends the thread
                    return;
                }

                timesTried[0]++;
                config.reconnectMedia();

                // run again in 5 seconds
                handler.postDelayed(this, 5000);
            }
        }, 5000);
        Looper.loop();
    }
}
