package com.calteto.m4c4df603c;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

// Create the background service that runs while app is in background and controls when our audio stops and plays etc..
public class PlayerService extends Service {
    /**
     * Both receivers are registered in onCreate and unregistered in onTaskRemoved or onDestroy.
     */
    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;
    private MemoryCache cache = new MemoryCache(); //Our memory cache that stores artwork images in memory
    /**
     * One id for startForeground and every notify call, so each update replaces the same single
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1337; //our notification id
    /**
     * Stays null until INTENT_START runs startUpdaterThread; onTaskRemoved and onDestroy interrupt it
     * if set.
     */
    private Thread thread = null; //Our thread that updates the now playing data

    private ConfigSingleton configSingleton;

    /**
     * One shared builder. getPlayNotification, getBufferingNotification and getPauseNotification
     * all mutate it, so title, text and icon from the last update carry over into the next build.
     */
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;
    private MediaSessionCompat mSession;

    /**
     * ACTION_MAIN, INTENT_ALARM and INTENT_HISTORY are sent to MainActivity. INTENT_START,
     * INTENT_PLAY, INTENT_PAUSE and INTENT_QUIT come back to onStartCommand.
     */
    public static final String ACTION_MAIN  = "com.calteto.m4c4df603c.player.action.main";
    public static final String INTENT_START = "com.calteto.m4c4df603c.player.intent.start";
    public static final String INTENT_PLAY  = "com.calteto.m4c4df603c.player.intent.play";
    public static final String INTENT_PAUSE = "com.calteto.m4c4df603c.player.intent.pause";
    public static final String INTENT_QUIT  = "com.calteto.m4c4df603c.player.intent.quit";
    public static final String INTENT_ALARM = "com.calteto.m4c4df603c.player.intent.alarm";
    public static final String INTENT_HISTORY = "com.calteto.m4c4df603c.player.intent.history";

    private PendingIntent alarmIntent;
    private PendingIntent historyIntent;

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them.
     */
    public static final String BROADCAST_UPDATE = "com.calteto.m4c4df603c.player.broadcast.update";
    public static final String BROADCAST_AUDIO_PLAY = "com.calteto.m4c4df603c.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_STOP = "com.calteto.m4c4df603c.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.calteto.m4c4df603c.player.broadcast.audio.buffering";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With START_STICKY the system can recreate the service and pass a null intent; in that
        // case nothing is done.
        if (intent != null && intent.getAction() != null) {

            //Set context on Config Singleton
            configSingleton.setParentContext(getBaseContext());

            // The first INTENT_START starts the updater thread; each one re-registers the media
            // listeners, replacing the earlier ones.
            if (intent.getAction().equals(INTENT_START)) {
                startForeground(NOTIFICATION_ID, getPlayNotification().build());
                if (thread == null)
                    startUpdaterThread();
                bindAudioEvents();
            }

            // Buffering is broadcast and set on the session before startMedia, and the service
            // goes back to the foreground that a stop left. It stays shown until the onPlay
            // listener moves it to playing.
            if (intent.getAction().equals(INTENT_PLAY)) {
                PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_BUFFERING, 0L, 0F).build()));
                startForeground(NOTIFICATION_ID, getBufferingNotification().build());
                configSingleton.startMedia();
            }

            // The notification and foreground state are not changed here; the onStop listener does
            // that once media stops.
            if (intent.getAction().equals(INTENT_PAUSE)) {
                configSingleton.stopMedia();
            }

            // Reached from the notification's cancel button through pendingQuitIntent.
            if (intent.getAction().equals(INTENT_QUIT)) {
                configSingleton.stopMedia();
                stopForeground(true);
                stopSelf();
            }
        }

        // Ask the system to restart the service after it is killed; see the null-intent check
        // above.
        return START_STICKY;
    }

    //This is ran when the user clears our app from the task list
    //We then clean up and stop the service and stop media
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Teardown order: stop audio, remove the notification, stop the updater, drop the
        // receivers, then leave foreground.
        configSingleton.stopMedia();
        this.notificationManager.cancel(NOTIFICATION_ID);
        if (thread != null)
            thread.interrupt();
        // unregisterReceiver throws if a receiver is not registered; catching here lets the rest
        // of the teardown still run.
        try {
            unregisterReceiver(this.networkStateReceiver);
            unregisterReceiver(this.phoneStateReceiver);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        stopForeground(true);
        stopSelf();
        // Cleared so the next launch gets a fresh singleton rather than this session's state.
        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
        // Nothing after this line runs, so it has to stay last.
        android.os.Process.killProcess(android.os.Process.myPid()); //Kills from memory the process
    }

    //Ran once the service has stopped, after a quit: stop the updater, drop the receivers and the session
    @Override
    public void onDestroy() {
        if (thread != null)
            thread.interrupt();
        unregisterReceiver(this.networkStateReceiver);
        unregisterReceiver(this.phoneStateReceiver);
        mSession.release();
        super.onDestroy();
    }

    //Binds audio events to config singleton
    private void bindAudioEvents() {
        // One builder is shared by the listeners below, and each setState call overwrites the
        // previous state. Position and speed are always 0.
        final PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                //We are stopped, lets update the notification
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());

                //We stop it, so the service is in the background but still running
                stopForeground(false);

                //Broadcast that audio has stopped so we can tell the play button what to do
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));

                //Update our Media Session
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_STOPPED, 0L, 0F).build()));
            }
        });
        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                //We are playing, lets update the notification
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());

                //Broadcast that audio has started so we can tell the play button what to do
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));

                //Update our Media Session
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_PLAYING, 0L, 0F).build()));
            }
        });
        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                //We are stopped, lets update the notification
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                //We stop it, so the service is in the background but still running
                stopForeground(false);
                //Tell the play button that audio has stopped, so it leaves buffering
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
            }
        });
        // On a stream cut the UI is shown buffering and ReconnectThread takes over the retries.
        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                //Broadcast that audio is now buffering
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                new ReconnectThread(configSingleton).start();
            }
        });
    }

    //Get the BitMap image from URL using cache
    private Bitmap getBitmapFromURL(String strURL) {
        try {
            Bitmap bm = cache.get(strURL);
            if (bm != null){
                return bm;
            } else {
                URL url = new URL(strURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();

                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                cache.put(strURL, myBitmap);
                return myBitmap;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    //Create the notification player
	@Override
	public void onCreate() {
        // Everything the start-command handlers use is created here: receivers, singleton, pending
        // intents, channel, session and builder.
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        this.networkStateReceiver = new NetworkStateReceiver();
        this.phoneStateReceiver = new PhoneStateReceiver();
        registerReceiver(this.networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(this.phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        configSingleton = ConfigSingleton.getInstance();

        // Must match the channel created below for API 26 and later.
        String CHANNEL_ID = "media_playback_channel";

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The alarm, history and main intents all use request code 0 but have different actions.
        // That makes them distinct PendingIntents rather than one overwriting another.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Intent quitIntent = new Intent(this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);

        PendingIntent pendingQuitIntent = PendingIntent.getService(this, 0, quitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent alarmActivityIntent = new Intent(this, MainActivity.class);
        alarmActivityIntent.setAction(INTENT_ALARM);
        alarmActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.alarmIntent = PendingIntent.getActivity(this, 0, alarmActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent historyActivityIntent = new Intent(this, MainActivity.class);
        historyActivityIntent.setAction(INTENT_HISTORY);
        historyActivityIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.historyIntent = PendingIntent.getActivity(this, 0, historyActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Notification channels exist only from API 26. Low importance means the updates make no
        // sound.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "Playback Notification", NotificationManager.IMPORTANCE_LOW);
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            this.notificationManager.createNotificationChannel(mChannel);
        }

        // The session token is attached to the MediaStyle below so the system media controls are
        // tied to it.
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // Starts with empty text and "Stopped". setOngoing keeps the user from swiping it away
        // while it is shown.
        this.builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp).setContentIntent(pendingIntent)
                .setOngoing(true).setAutoCancel(false).setStyle(new MediaStyle()
                        .setCancelButtonIntent(pendingQuitIntent)
                        .setShowCancelButton(true)
                        .setShowActionsInCompactView(0,1,2)
                        .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Stopped")
                .setShowWhen(false);

		super.onCreate();
	}

    /**
     * Play button state, used while stopped or after a connection error.
     */
    private synchronized NotificationCompat.Builder getPlayNotification() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PLAY);

        // PLAY and PAUSE intents differ only by action, so each keeps its own PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);

        //Clear before adding, otherwise it duplicates
        builder.mActions.clear();

        builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", this.alarmIntent);
        builder.addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingIntent);
        builder.addAction(R.drawable.ic_history_black_24dp, "Song History", this.historyIntent);
        builder.setContentInfo("Stopped");

        return this.builder;
    }

    private synchronized NotificationCompat.Builder getBufferingNotification() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PLAY);

        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);

        //Clear before adding, otherwise it duplicates
        builder.mActions.clear();

        builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", this.alarmIntent);
        builder.addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingIntent);
        builder.addAction(R.drawable.ic_history_black_24dp, "Song History", this.historyIntent);
        // fromHtml renders the bold text in the notification's info slot.
        builder.setContentInfo(Html.fromHtml("<b>Buffering...</b>"));

        return this.builder;
    }

    /**
     * Pause button state, used while audio is playing.
     */
    private synchronized NotificationCompat.Builder getPauseNotification() {
        Intent iPauseIntent = new Intent(this, PlayerService.class);
        iPauseIntent.setAction(INTENT_PAUSE);

        PendingIntent pendingIntent = PendingIntent.getService(this, 0, iPauseIntent, 0);

        //Clear before adding, otherwise it duplicates
        builder.mActions.clear();

        builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", this.alarmIntent);
        builder.addAction(R.drawable.exomedia_ic_pause_white, "Pause", pendingIntent);
        builder.addAction(R.drawable.ic_history_black_24dp, "Song History", this.historyIntent);
        builder.setContentInfo("Now Playing");

        return this.builder;
    }

    /**
     * Keeps whatever actions and content info the last get*Notification call set. The icon may be
     * null when the artwork fetch failed.
     */
    private NotificationCompat.Builder getUpdatedNotification(String title, String message, Bitmap icon) {
        return this.builder.setContentTitle(title).setContentText(message).setLargeIcon(icon);
    }

    private synchronized void updateNowPlaying(String title, String subtitle, Bitmap icon) {
        this.notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(title, subtitle, icon).build());
    }

    /**
     * Polls now-playing data every 5 s, with the first run 5 s after start. Looper.prepare is
     * needed before a Handler can be made on this background thread, and it keeps the network
     * calls off the main thread.
     */
    private void startUpdaterThread() {
        this.thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //check if thread had been stopped
                        if(thread.isInterrupted()) {
                            Looper.myLooper().quit();
                            return;
                        }

                        //get the latest now playing
                        if(configSingleton.isPlaying){
                            // Fetched only while playing; otherwise only the logo is shown.
                            JSONObject data = APIManager.getDataFromServer("NowPlaying");
                            if(data!=null){
                                String title = "";
                                String subtitle = "";
                                Bitmap artwork;
                                try {
                                    JSONObject currentTrack = data.getJSONObject("current_track");

                                    // "Artist - Song" gives title "Song" and subtitle "Artist". "A
                                    // - B - C" gives "B" and "A", and "C" is dropped. "Artist - "
                                    // splits to one part, so the title becomes "Artist".
                                    if(!currentTrack.getString("title").contains(" - ")){
                                        title = currentTrack.getString("title");
                                    } else {
                                        String[] parts = currentTrack.getString("title").split(" - ");
                                        if(parts.length!=0){
                                            if(parts.length == 1){
                                                title = parts[0];
                                            } else {
                                                title = parts[1];
                                                subtitle = parts[0];
                                            }
                                        }

                                    }

                                    // Track artwork is used only when live and the artwork setting
                                    // is neither null nor "none"; every other case uses the
                                    // station logo.
                                    if(configSingleton.getLive()){
                                        if(configSingleton.getArtwork() == null || configSingleton.getArtwork().equals("none")){
                                            String artworkUrl = configSingleton.getLogoImage();
                                            artwork = getBitmapFromURL(artworkUrl); //Get bitmap from cache or from url
                                        } else {
                                            String artworkUrl = currentTrack.getString("artwork_url_large");
                                            artwork = getBitmapFromURL(artworkUrl); //Get bitmap from cache or from url
                                        }
                                    } else {
                                        String artworkUrl = configSingleton.getLogoImage();
                                        artwork = getBitmapFromURL(artworkUrl); //Get bitmap from cache or from url
                                    }

                                    updateNowPlaying(title, subtitle, artwork);

                                    //Tell listeners that the now playing data was updated
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        } else {
                            //Not playing: show the logo with empty text in the notification
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }

                        // run again in 5 seconds
                        handler.postDelayed(this, 5000);
                    }
                }, 5000);
                // Blocks here, running the posted polling task until it quits the looper.
                Looper.loop();
            }
        };
        this.thread.start();
    }

    /**
     * Started service only; it cannot be bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
