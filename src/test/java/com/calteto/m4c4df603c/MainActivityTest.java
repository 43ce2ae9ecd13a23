/*
 * Robolectric tests that drive MainActivity and PlayerService together. Robolectric records
 * service starts instead of running them, so startService takes the next recorded intent and runs
 * it on a built service. Tests move the main looper by hand with idle, and waitFor polls while the
 * app's worker threads run in real time. StationServer serves the API and the artwork locally.
 * tearDown resets ConfigSingleton so each test begins with no player, timer or listeners.
 */
package com.calteto.m4c4df603c;

import static com.calteto.m4c4df603c.PlayerServiceTest.idle;
import static com.calteto.m4c4df603c.PlayerServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import stubs.StationServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ConfigSingleton.resetInstance();
    }

    ActivityController<MainActivity> open(String action) {
        // setup runs create, start and resume, so onCreate has already sent its start intent and
        // registered the receiver.
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).setAction(action)).setup();
    }

    // Hands the intent that the app sent to PlayerService on, the way Android would
    ServiceController<PlayerService> startService() {
        // getNextStartedService takes the intent off the record, so each call hands on the next
        // one.
        return Robolectric.buildService(PlayerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void startShowsTheControlsAndTheServicesNotification() {
        MainActivity activity = open(Intent.ACTION_MAIN).get();
        // peek leaves the intent in place for startService below.
        assertEquals(PlayerService.INTENT_START, shadowOf(app).peekNextStartedService().getAction());
        PlayerService service = startService().get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.ic_play_arrow_white_24dp, notification.getSmallIcon().getResId());
        assertEquals("Stopped", notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        assertEquals("Alarm Play Song History", notification.actions[0].title + " " + notification.actions[1].title + " " + notification.actions[2].title);
        assertEquals(Notification.MediaStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));

        Button play = activity.findViewById(R.id.playButton);
        play.performClick();
        assertEquals(PlayerService.INTENT_PLAY, shadowOf(app).getNextStartedService().getAction());
        for (String[] shown : new String[][] {{PlayerService.BROADCAST_AUDIO_BUFFERING, "Buffering..."},
                {PlayerService.BROADCAST_AUDIO_PLAY, "Pause"}, {PlayerService.BROADCAST_AUDIO_STOP, "Play"}}) {
            // Each broadcast goes through the local manager, and idle runs its delivery on the
            // main looper before the label is read.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(shown[0]));
            idle(Duration.ZERO);
            assertEquals(shown[1], play.getText().toString());
        }
    }

    @Test
    public void sleepTimerCountsDownResumesAndStopsPlayback() {
        // A one-hour stream with a 100 ms preparation delay, so playback outlasts every wait
        // below.
        PlayerServiceTest.setStream(new MediaInfo(3_600_000, 100));
        ActivityController<MainActivity> screen = open(PlayerService.INTENT_ALARM);
        ServiceController<PlayerService> service = startService();
        service.withIntent(new Intent(app, PlayerService.class).setAction(PlayerService.INTENT_PLAY)).startCommand(0, 2);
        // 200 ms covers the 100 ms preparation, after which onPrepared has started the player.
        idle(Duration.ofMillis(200));
        ConfigSingleton config = ConfigSingleton.getInstance();
        assertTrue(config.getMediaPlayerPlaying());

        SleepFragment sleep = (SleepFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.content);
        sleep.hours.setValue(1);
        sleep.minutes.setValue(30);
        sleep.timerBtn.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Sleep Timer Set", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // 1 h 30 min is 5,400,000 ms; after one second of ticks the label shows 01:29:59.
        idle(Duration.ofSeconds(1));
        assertEquals("01:29:59", sleep.sleepTimer.getText().toString());
        assertEquals(View.INVISIBLE, sleep.hours.getVisibility());
        assertEquals("Stop", sleep.timerBtn.getText().toString());

        // The timer lives in ConfigSingleton, not in the fragment, so destroying the screen must
        // leave it running.
        screen.pause().stop().destroy();
        idle(Duration.ofSeconds(1));
        sleep = (SleepFragment) open(PlayerService.INTENT_ALARM).get().getSupportFragmentManager().findFragmentById(R.id.content);
        idle(Duration.ZERO);
        // What is left, as of the timer's last tick a second ago
        assertTrue(Arrays.asList("01:29:57", "01:29:58").contains(sleep.sleepTimer.getText().toString()));

        // A click on a running timer cancels it, shows the pickers again and clears the shared
        // timer.
        sleep.timerBtn.performClick();
        assertEquals(View.VISIBLE, sleep.hours.getVisibility());
        assertNull(config.getCountDownTimer());

        sleep.hours.setValue(0);
        sleep.minutes.setValue(1);
        sleep.timerBtn.performClick();
        // Clearing the record first leaves the timer's pause intent as the only started service
        // fetched below.
        shadowOf(app).clearStartedServices();
        // 61 s covers the one-minute setting and its finish, which nulls the timer and sends the
        // pause.
        idle(Duration.ofSeconds(61));
        assertNull(config.getCountDownTimer());
        // The timer only sends the intent; the player stops when the service handles it.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertFalse(config.getMediaPlayerPlaying());
    }

    @Test
    public void songHistoryListsTheStationsTracksNewestFirst() throws Exception {
        // The titles try each case of the "Artist - Song" split
        File playlist = File.createTempFile("playlist", ".txt");
        // As the assertion below expects, a title that yields one part is shown as the title with
        // an empty artist, and a three-part title keeps only its first two parts.
        Files.write(playlist.toPath(), Arrays.asList("Artist - ", "A - B - C", "Solo", "Daft Punk - Get Lucky"));
        // Stopped in finally, so a failed assertion does not leave the port bound for later tests.
        HttpServer station = StationServer.start(playlist.getPath(), StationServer.DEFAULT_PORT, 600);
        try {
            ActivityController<MainActivity> screen = open(PlayerService.INTENT_HISTORY);
            SongHistoryContentFragment history = (SongHistoryContentFragment) screen.get()
                    .getSupportFragmentManager().findFragmentById(R.id.content);
            // The history loads on another thread, so the count is polled until all four rows
            // arrive.
            waitFor(() -> history.songHistoryListAdapter.getCount() == 4);
            String[] shown = new String[4];
            for (int i = 0; i < 4; i++)
                shown[i] = history.songs.get(i).artist + "|" + history.songs.get(i).title;
            assertEquals("[Daft Punk|Get Lucky, |Solo, A|B, |Artist]", Arrays.toString(shown));

            ListView list = history.rootView.findViewById(R.id.lvMain);
            // Makes the ListView create its rows, which has no real layout pass to do it here.
            shadowOf(list).populateItems();
            View row = list.getChildAt(0);
            assertEquals("Get Lucky", ((TextView) row.findViewById(R.id.songTitle)).getText().toString());
            assertEquals("Daft Punk", ((TextView) row.findViewById(R.id.songArtist)).getText().toString());
            ImageView image = row.findViewById(R.id.songImage);
            // The artwork arrives through ImageLoader's pool and a main-looper post, so the looper
            // must keep moving while polling.
            waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

            ImageView failed = new ImageView(app);
            history.songHistoryListAdapter.imageLoader.DisplayImage("http://127.0.0.1:8473/art/99.png", failed, R.drawable.avatar);
            // The real sleep lets the pool thread finish its request before the looper runs
            // anything it posted.
            Thread.sleep(500);
            idle(Duration.ofSeconds(1));
            assertEquals(R.drawable.avatar, shadowOf(failed.getDrawable()).getCreatedFromResId());

            // A later load whose second track has no artwork leaves the rows shown as they were
            CountDownLatch served = new CountDownLatch(1);
            // Swapping the root handler for one on /History makes the next load return a two-track
            // list.
            station.removeContext("/");
            station.createContext("/History", exchange -> {
                StationServer.send(exchange, "application/json",
                        "{\"tracks\": [{\"title\": \"New - Song\", \"artwork_url\": \"\"}, {\"title\": \"Old\"}]}".getBytes());
                served.countDown();
            });
            // Pausing and resuming the screen triggers a new load of the history.
            screen.pause().resume();
            idle(Duration.ZERO);
            assertTrue(served.await(10, TimeUnit.SECONDS));
            Thread.sleep(500);
            // The list keeps its four rows and its newest title, so the partial result was not
            // applied.
            assertEquals(4, history.songs.size());
            idle(Duration.ofSeconds(1));
            assertEquals("Get Lucky", history.songs.get(0).title);
        } finally {
            station.stop(0);
        }
    }
}
