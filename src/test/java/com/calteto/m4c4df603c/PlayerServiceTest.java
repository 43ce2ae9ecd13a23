/*
 * Robolectric tests of PlayerService and its receivers. setUp registers a one-hour stream, records
 * every local broadcast in order and starts the service with the start action. send delivers
 * further actions and runs the main looper 200 ms, enough for a 100 ms preparation. Assertions
 * read the posted notification, the shared player through ConfigSingleton and the recorded
 * broadcasts. tearDown resets ConfigSingleton, and the static helpers are shared with
 * MainActivityTest.
 */
package com.calteto.m4c4df603c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import stubs.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * Must match the stream_url resource, since the shadow player looks up media info by data
     * source.
     */
    static final String STREAM = "http://127.0.0.1:8473/stream";

    Application app;
    ServiceController<PlayerService> service;
    final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        setStream(new MediaInfo(3_600_000, 100));
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        service = Robolectric.buildService(PlayerService.class, new Intent(app, PlayerService.class).setAction(PlayerService.INTENT_START))
                .create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        ConfigSingleton.resetInstance();
    }

    static void setStream(MediaInfo info) {
        // New info for the same source applies from the next setDataSource, so a test can change
        // the stream before a reconnect.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), info);
    }

    void send(String action) {
        service.withIntent(new Intent(app, PlayerService.class).setAction(action)).startCommand(0, 2);
        idle(Duration.ofMillis(200));
    }

    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    // Moves the clock on bit by bit, so that the app's own threads, whose loopers run on the same
    // clock but start and post in their own time, catch up
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 600 rounds of 20 ms real sleep and 100 ms of looper time, about a minute on the
        // clock, before the final assertion fails.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            Thread.sleep(20);
            idle(Duration.ofMillis(100));
        }
        assertTrue(condition.call());
    }

    static Set<Thread> pollers() {
        // Any thread whose class is nested in PlayerService counts as a poller.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getEnclosingClass() == PlayerService.class).collect(Collectors.toSet());
    }

    Notification notification() {
        // Null when no notification with this id is shown, as the quit and task-removed tests
        // expect.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
    }

    String shows() {
        Notification n = notification();
        // Joins the middle action's title and the info text, for example "Pause / Now Playing".
        return n.actions[1].title + " / " + n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT);
    }

    boolean playing() {
        return ConfigSingleton.getInstance().getMediaPlayerPlaying();
    }

    void play() {
        send(PlayerService.INTENT_PLAY);
        assertTrue(playing());
    }

    // Plays a stream that ends by itself a second later
    void playUntilCut() {
        // A 1000 ms stream that plays after its 100 ms preparation and completes during the 2 s
        // idle, which the service sees as a cut.
        setStream(new MediaInfo(1000, 100));
        play();
        idle(Duration.ofSeconds(2));
    }

    @Test
    public void playShowsBufferingThenPause() {
        send(PlayerService.INTENT_PLAY);
        assertTrue(playing());
        assertEquals("Pause / Now Playing", shows());
        // Buffering must be announced before play, because the play broadcast only follows
        // onPrepared.
        assertEquals(PlayerService.BROADCAST_AUDIO_BUFFERING, broadcasts.get(0));
        assertEquals(PlayerService.BROADCAST_AUDIO_PLAY, broadcasts.get(1));
    }

    @Test
    public void pauseShowsPlayAndLeavesForegroundUntilPlayedAgain() {
        play();
        send(PlayerService.INTENT_PAUSE);
        assertFalse(playing());
        assertEquals("Play / Stopped", shows());
        assertTrue(broadcasts.contains(PlayerService.BROADCAST_AUDIO_STOP));
        // Pausing drops foreground status but keeps the notification; playing again restores it.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        play();
        assertFalse(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void quitStopsPlaybackAndService() throws Exception {
        play();
        send(PlayerService.INTENT_QUIT);
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy(); // as Android does after stopSelf
        long quit = SystemClock.uptimeMillis();
        // Ten seconds lets any poller left over from the service run twice; the notification must
        // still be gone after that.
        waitFor(() -> SystemClock.uptimeMillis() - quit > 10_000); // two of the now-playing poller's turns
        assertNull(notification());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void connectionErrorShowsPlayAndStopsTheButtonBuffering() {
        // A shadow player that throws on setDataSource drives startMedia's IOException branch into
        // connectionError.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException());
        send(PlayerService.INTENT_PLAY);
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals("Play / Stopped", shows());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(PlayerService.BROADCAST_AUDIO_STOP, broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void reconnectsAfterACutUntilTheStreamIsBack() throws Exception {
        playUntilCut();
        assertFalse(playing());
        // After the cut the player is not playing but playback is still wanted, and the last
        // broadcast shows buffering while the service retries.
        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals(PlayerService.BROADCAST_AUDIO_BUFFERING, broadcasts.get(broadcasts.size() - 1));
        setStream(new MediaInfo(3_600_000, 100));
        // Once the stream is valid again, a retry prepares it without any new command.
        waitFor(this::playing);
        assertEquals("Pause / Now Playing", shows());
    }

    @Test
    public void stopsAfterFiveFailedReconnects() throws Exception {
        long cut = SystemClock.uptimeMillis(); // the retries start when the stream ends, a second after it plays
        playUntilCut();
        setStream(new MediaInfo(0, -1)); // never prepares
        waitFor(() -> !ConfigSingleton.getInstance().getIsMusicPlaying());
        assertTrue(SystemClock.uptimeMillis() - cut >= 30_000); // five tries 5 s apart, then the stop
        waitFor(() -> shows().equals("Play / Stopped"));
    }

    @Test
    public void nowPlayingShowsTheStationsTrackOrTheLogo() throws Exception {
        // Starting again must not spawn another poller, so the sets of poller threads before and
        // after are compared.
        Set<Thread> pollers = pollers();
        send(PlayerService.INTENT_START); // as when the screen opens again
        assertEquals(pollers, pollers());
        HttpServer station = StationServer.start("stubs/playlist.txt", StationServer.DEFAULT_PORT, 600);
        try {
            // Before play the large icon is expected to be 16 pixels wide with an empty title.
            // After play it is 32 pixels wide with the track's title and artist, which is how the
            // logo and the artwork are told apart.
            waitFor(() -> notification().getLargeIcon() != null);
            assertEquals("", notification().extras.getString(Notification.EXTRA_TITLE));
            assertEquals(16, notification().getLargeIcon().getBitmap().getWidth());

            play();
            waitFor(() -> "Get Lucky".equals(notification().extras.getString(Notification.EXTRA_TITLE)));
            assertEquals("Daft Punk", notification().extras.getString(Notification.EXTRA_TEXT));
            Icon artwork = notification().getLargeIcon();
            assertEquals(32, artwork.getBitmap().getWidth());
        } finally {
            station.stop(0);
        }
    }

    @Test
    public void ringingCallStopsPlaybackAndIdleDoesNot() {
        play();
        // Sent as a normal broadcast and delivered on idle; an idle call state must leave playback
        // running.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        idle(Duration.ZERO);
        assertTrue(playing());
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        idle(Duration.ZERO);
        assertFalse(playing());
        assertEquals("Play / Stopped", shows());
    }

    @Test
    public void networkBackReopensTheCutStream() {
        playUntilCut();
        assertFalse(playing());
        setStream(new MediaInfo(3_600_000, 100));
        // The broadcast carries no extras, because the receiver reads the active network itself;
        // it reopens the stream since playback is still wanted after the cut.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(Duration.ofMillis(200));
        assertTrue(playing());
    }

    @Test
    public void taskRemovedTearsEverythingDown() {
        play();
        ConfigSingleton config = ConfigSingleton.getInstance();
        // Called directly with a null intent; everything must be torn down within this call, with
        // no looper run.
        service.get().onTaskRemoved(null);
        assertFalse(config.getMediaPlayerPlaying());
        assertNull(notification());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
