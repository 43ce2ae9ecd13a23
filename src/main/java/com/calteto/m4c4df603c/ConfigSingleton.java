/*
 * Process-wide holder of the stream's MediaPlayer, the playback-wanted flag, the sleep timer and
 * one listener of each kind, where a new set replaces the old one. startMedia builds a fresh
 * player each time and everything else follows its callbacks: prepared starts the player and fires
 * the play listener, an error releases it and fires the error listener, and completion fires the
 * cut listener. The settings getters and startMedia read resources through the context given to
 * setParentContext, so that call must come first.
 */
package com.calteto.m4c4df603c;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.CountDownTimer;

import java.io.IOException;

//Holds the station's settings, the stream's player and the sleep timer for the whole app
public class ConfigSingleton {
    /**
     * Created lazily under the class lock; after resetInstance the next getInstance returns a new
     * object with no player, timer or listeners.
     */
    private static ConfigSingleton instance;

    private Context parentContext;
    private MediaPlayer mediaPlayer;
    /**
     * True while playback is wanted: set when the stream plays, kept through a cut, cleared on stop
     * or on a connection error.
     */
    public boolean isPlaying = false;

    private CountDownTimer countDownTimer;
    /**
     * Milliseconds left as of the last tick, so it trails the true remainder by up to a second. It
     * keeps its last value after a cancel or finish.
     */
    private long countDownRemains;

    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    public interface OnAudioCutListener {
        void onCompletion();
    }

    public static synchronized ConfigSingleton getInstance() {
        if (instance == null)
            instance = new ConfigSingleton();
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    public void setParentContext(Context context) {
        this.parentContext = context;
    }

    //The station's settings, shipped as resources
    public String getApiUrl() {
        return parentContext.getString(R.string.api_url);
    }

    public String getLogoImage() {
        return parentContext.getString(R.string.logo_image);
    }

    public String getArtwork() {
        return parentContext.getString(R.string.artwork);
    }

    public boolean getLive() {
        return parentContext.getResources().getBoolean(R.bool.live);
    }

    //Opens the stream on a fresh player; the listeners below follow what it does
    public void startMedia() {
        forceStop();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                isPlaying = true;
                if (onPlayMediaListener != null)
                    onPlayMediaListener.onPlay();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and report the failure as a cut.
                connectionError();
                return true;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A cut leaves isPlaying true, which lets NetworkStateReceiver reopen the stream
                // once a network is back.
                if (onAudioCutListener != null)
                    onAudioCutListener.onCompletion();
            }
        });
        try {
            mediaPlayer.setDataSource(parentContext.getString(R.string.stream_url));
            // Preparing runs in the background, and isPlaying changes only when onPrepared fires.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A data source that cannot be set is handled like a stream error: the new player is
            // released and isPlaying is cleared.
            connectionError();
        }
    }

    private void connectionError() {
        forceStop();
        isPlaying = false;
        if (onConnectionErrorListener != null)
            onConnectionErrorListener.onError();
    }

    public void stopMedia() {
        // reset, unlike stop, is allowed while the stream is still preparing
        if (mediaPlayer != null)
            mediaPlayer.reset();
        isPlaying = false;
        if (onStopMediaListener != null)
            onStopMediaListener.onStop();
    }

    public void reconnectMedia() {
        startMedia();
    }

    //Lets the player go, so that the next play starts on a fresh one
    public void forceStop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public boolean getIsMusicPlaying() {
        return isPlaying;
    }

    public boolean getMediaPlayerPlaying() {
        // The field is read once into a local, so a forceStop that sets it to null between the
        // check and the call cannot cause a null dereference.
        MediaPlayer player = mediaPlayer;
        return player != null && player.isPlaying();
    }

    //The sleep timer: stops playback through PlayerService when it runs out
    public void setCountDownTimer(long millis, final Context context) {
        // Only one timer runs at a time: a new setting cancels the old one first.
        cancelCountDownTimer();
        countDownRemains = millis;
        // Ticks every 1000 ms; a 90-minute setting of 5,400,000 ms reads about 5,399,000 after one
        // second.
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownRemains = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                // Cleared before the pause is sent, so getCountDownTimer returns null once the
                // timer has run out. The pause goes through PlayerService using the context given
                // when the timer was set.
                countDownTimer = null;
                context.startService(new Intent(context, PlayerService.class).setAction(PlayerService.INTENT_PAUSE));
            }
        }.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        return countDownRemains;
    }

    public void cancelCountDownTimer() {
        if (countDownTimer != null)
            countDownTimer.cancel();
        countDownTimer = null;
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        this.onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        this.onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        this.onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        this.onAudioCutListener = listener;
    }
}
