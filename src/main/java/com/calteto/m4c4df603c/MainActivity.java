/*
 * Entry screen. On create it gives ConfigSingleton the application context, starts PlayerService
 * with the start action and wires the play, alarm and history buttons. It relabels the play button
 * from the service's local broadcasts. Playback commands go to the service as intent actions,
 * never to the player directly. An alarm or history action on the launching intent opens that
 * screen straight away.
 */
package com.calteto.m4c4df603c;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

//The app's start: three controls that mirror the notification, and a frame for the screens
public class MainActivity extends AppCompatActivity {

    Button playButton;

    // Shows on the play button what the service broadcasts
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action, in practice the buffering one, shows the buffering label with the
            // play icon.
            if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction()))
                showPlayButton(R.string.pause, R.drawable.exomedia_ic_pause_white);
            else if (PlayerService.BROADCAST_AUDIO_STOP.equals(intent.getAction()))
                showPlayButton(R.string.play, R.drawable.exomedia_ic_play_arrow_white);
            else
                showPlayButton(R.string.buffering, R.drawable.exomedia_ic_play_arrow_white);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Before any screen or API call reads the settings
        ConfigSingleton.getInstance().setParentContext(getApplicationContext());
        sendToService(PlayerService.INTENT_START);

        playButton = findViewById(R.id.playButton);
        // Restores the pause look when the activity is created during playback, since broadcasts
        // sent before the receiver is registered below are not seen.
        if (ConfigSingleton.getInstance().getIsMusicPlaying())
            showPlayButton(R.string.pause, R.drawable.exomedia_ic_pause_white);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decides by the wanted flag, not by the player, so a tap while buffering or after
                // a cut sends pause.
                sendToService(ConfigSingleton.getInstance().getIsMusicPlaying() ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
            }
        });
        findViewById(R.id.alarmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(new SleepFragment());
            }
        });
        findViewById(R.id.historyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(new SongHistoryContentFragment());
            }
        });

        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        // Only broadcasts sent through LocalBroadcastManager reach this receiver; onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, filter);

        if (PlayerService.INTENT_ALARM.equals(getIntent().getAction()))
            showScreen(new SleepFragment());
        else if (PlayerService.INTENT_HISTORY.equals(getIntent().getAction()))
            showScreen(new SongHistoryContentFragment());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
        super.onDestroy();
    }

    private void sendToService(String action) {
        startService(new Intent(this, PlayerService.class).setAction(action));
    }

    private void showScreen(Fragment fragment) {
        // replace removes whatever screen is in the content frame, so repeated taps do not stack
        // screens.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    private void showPlayButton(int text, int icon) {
        playButton.setText(text);
        playButton.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
    }
}
