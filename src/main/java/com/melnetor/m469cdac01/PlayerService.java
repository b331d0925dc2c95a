/*
 * Runs stream playback as a started, unbound service that owns one media-style notification and a
 * background poller. INTENT_START puts the service in the foreground, starts the poller and
 * attaches listeners to ConfigSingleton. INTENT_PLAY, INTENT_PAUSE and INTENT_QUIT, sent by the
 * notification's own buttons, drive playback through that singleton. A single
 * NotificationCompat.Builder is shared: the get*Notification methods swap its three-button action
 * set, the poller writes title, artist and large icon into it, and each notify posts its current
 * state under one id. The singleton's play, stop and error callbacks keep the notification, the
 * media session state and the local broadcasts in step.
 */
package com.melnetor.m469cdac01;

import android.app.Notification;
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
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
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

public class PlayerService extends Service {
    /**
     * Actions carried by intents to and from this service. onStartCommand handles PLAY, PAUSE,
     * START and QUIT, while ACTION_MAIN, ALARM and HISTORY are set on intents that open
     * MainActivity.
     */
    public static final String ACTION_MAIN = "com.melnetor.m469cdac01.player.action.main";
    public static final String INTENT_PLAY = "com.melnetor.m469cdac01.player.intent.play";
    public static final String INTENT_PAUSE = "com.melnetor.m469cdac01.player.intent.pause";
    public static final String INTENT_START = "com.melnetor.m469cdac01.player.intent.start";
    public static final String INTENT_QUIT = "com.melnetor.m469cdac01.player.intent.quit";

    public static final String INTENT_ALARM= "com.melnetor.m469cdac01.player.intent.alarm";
    public static final String INTENT_HISTORY= "com.melnetor.m469cdac01.player.intent.history";

    /**
     * Local broadcasts. UPDATE is sent after each parsed poll, AUDIO_BUFFERING on INTENT_PLAY, and
     * AUDIO_PLAY and AUDIO_STOP from the singleton's play and stop listeners.
     */
    public static final String BROADCAST_UPDATE = "com.melnetor.m469cdac01.player.broadcast.update";
    public static final String BROADCAST_AUDIO_PLAY = "com.melnetor.m469cdac01.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_STOP = "com.melnetor.m469cdac01.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.melnetor.m469cdac01.player.broadcast.audio.buffering";

    /**
     * Built once in onCreate and reused by every action set the notification shows.
     */
    private PendingIntent alarmIntent;
    private PendingIntent historyIntent;

    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;

    /**
     * Null until the first INTENT_START and not reset afterwards, so it doubles as the flag that
     * keeps later INTENT_START calls from starting a second poller.
     */
    private Thread thread;

    private NotificationManager notificationManager;
    /**
     * Used from both the main thread and the poller. Its state persists between builds, so
     * switching the buttons keeps the last title and artwork, and a poll keeps the last buttons.
     */
    private NotificationCompat.Builder builder;

    private ConfigSingleton configSingleton;

    /**
     * startForeground and every notify use this same id, so each call replaces the single
     * notification.
     */
    private static final int NOTIFICATION_ID = 1337;
    private MediaSessionCompat mSession;

    /**
     * Bitmaps keyed by URL string, so repeated polls of an unchanged track reuse the artwork
     * instead of downloading it every 5 seconds.
     */
    private MemoryCache cache = new MemoryCache();

    /**
     * Runs when the user removes the app's task. Beyond the INTENT_QUIT teardown, it also cancels
     * the notification and calls ConfigSingleton.resetInstance, so a later start builds a fresh
     * singleton.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);
        if (thread != null)
            thread.interrupt();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example after a quit already removed it. Catching lets the rest of the
        // teardown still run.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Passing true also removes the foreground notification.
        stopForeground(true);
        stopSelf();

        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Start-only service: returning null means no client can bind to it.
     */
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Both receivers are registered for the whole service lifetime and unregistered on quit and
        // in onTaskRemoved.
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();
        registerReceiver(networkStateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        configSingleton = ConfigSingleton.getInstance();

        // Tapping the notification body opens MainActivity in a fresh task with ACTION_MAIN.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        // Used as the MediaStyle cancel button; it reaches onStartCommand as INTENT_QUIT.
        Intent quitIntent = new Intent(this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);
        PendingIntent pquitIntent = PendingIntent.getService(this, 0, quitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The alarm and history buttons both use request code 0 for MainActivity. Their different
        // actions keep the two PendingIntents distinct, since intent matching compares actions.
        Intent aIntent = new Intent(this, MainActivity.class);
        aIntent.setAction(INTENT_ALARM);
        aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        alarmIntent = PendingIntent.getActivity(this, 0,
                aIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent hIntent = new Intent(this, MainActivity.class);
        hIntent.setAction(INTENT_HISTORY);
        hIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this, 0,
                hIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int icon;
        if (configSingleton.getIsMusicPlaying())
            icon = R.drawable.ic_play_arrow_white_24dp;
        else
            icon = R.drawable.ic_play_arrow_white_24dp;

        String id = "media_playback_channel";

        // Channels exist only from Android O; older versions ignore the channel id given to the
        // builder. IMPORTANCE_LOW shows the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(id, "Playback Notification", NotificationManager.IMPORTANCE_LOW);
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Its token is handed to MediaStyle below. The playback state is set later by
        // onStartCommand and by the listeners in bindAudioEvents.
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // Title and text start empty until the first poll fills them.
        // setShowActionsInCompactView(0,1,2) indexes the three actions each get*Notification adds,
        // in the order Alarm, Play or Pause, Song History, so every action set must keep three
        // entries in that order.
        builder = new NotificationCompat.Builder(this,id)
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(icon)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setCancelButtonIntent(pquitIntent)
                        .setShowCancelButton(true)
                        .setShowActionsInCompactView(0,1,2)
                        .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Now Playing")
                .setShowWhen(false);

        super.onCreate();
    }

    /**
     * addAction appends, so mActions is cleared first; without the clear, each call would add
     * three more buttons. The middle button sends INTENT_PLAY back to this service.
     */
    private NotificationCompat.Builder getPlayNotification() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PLAY);
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);

        builder.mActions.clear();
        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Same buttons as the play set, with a bold "Buffering..." content info built by
     * Html.fromHtml. INTENT_PLAY shows it, and the play listener later replaces it with the pause
     * set.
     */
    private NotificationCompat.Builder getBufferingNotification() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PLAY);
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);

        builder.mActions.clear();
        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * The middle button sends INTENT_PAUSE. The play listener installs this set while audio plays.
     */
    private NotificationCompat.Builder getPauseNotification() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PAUSE);
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);

        builder.mActions.clear();
        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Changes only the title, text and large icon, so the notification keeps whichever action set
     * was chosen last. albumArt is null when getBitmapFromURL failed, which leaves no large icon.
     */
    private NotificationCompat.Builder getUpdatedNotification(String track, String artist, Bitmap albumArt) {
        return builder
                .setContentTitle(track)
                .setContentText(artist)
                .setLargeIcon(albumArt);
    }

    /**
     * Called from the poller thread; posting under NOTIFICATION_ID replaces the current
     * notification.
     */
    private void updateNowPlaying(String track, String artist, Bitmap albumArt) {
        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(track, artist, albumArt).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent; such a call
        // does nothing here.
        if (intent != null && intent.getAction() != null) {
            // MainActivity sends INTENT_START each time it opens; only the first one starts.
            if (intent.getAction().equals(INTENT_START) && thread == null) {
                // startForeground runs first, so the notification with its Play button is up
                // before the poller and listeners start.
                startForeground(NOTIFICATION_ID, getPlayNotification().build());
                startUpdaterThread();
                bindAudioEvents();
            }

            // Play first reports buffering through the broadcast, the session state and the
            // buffering notification. The playing state arrives later through the onPlay listener.
            if (intent.getAction().equals(INTENT_PLAY)) {
                PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_BUFFERING, 0, 0).build()));

                configSingleton.startMedia();
                notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
            }

            // Only stops playback. The notification and session then follow from the
            // OnStopMediaListener set in bindAudioEvents.
            if (intent.getAction().equals(INTENT_PAUSE)) {
                configSingleton.stopMedia();
            }

            // Same teardown as onTaskRemoved, except that the singleton is not reset and the
            // notification is not cancelled separately, as stopForeground(true) removes it.
            if (intent.getAction().equals(INTENT_QUIT)) {
                configSingleton.stopMedia();
                if (thread != null)
                    thread.interrupt();

                try {
                    unregisterReceiver(networkStateReceiver);
                    unregisterReceiver(phoneStateReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                stopForeground(true);
                stopSelf();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed. The recreated
        // service gets a null intent and does not poll until another INTENT_START arrives.
        return START_STICKY;
    }

    /**
     * Wires the singleton's play, stop and error callbacks to this service. It is called only
     * once, right after the first startForeground.
     */
    private void bindAudioEvents() {
        // One builder serves all three listeners. Each sets its state before building, and
        // position and speed are passed as 0.
        final PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();
        // stopForeground(false) keeps the notification shown, now with the Play button, while the
        // service leaves the foreground.
        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_STOPPED, 0, 0).build()));
            }
        });

        // Switches to the pause set and reports playing; it does not call startForeground again.
        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_PLAYING, 0, 0).build()));
            }
        });

        // Unlike onStop, a connection error sends no broadcast and leaves the media session state
        // unchanged.
        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });
    }

    /**
     * The poller is a thread with its own Looper, so a Handler can re-post the poll to itself.
     */
    private void startUpdaterThread() {
        thread = new Thread() {
            @Override
            public void run() {
                // Looper.prepare binds the Handler created next to this thread's queue.
                // Looper.loop at the end of run then executes posted tasks until the looper quits.
                Looper.prepare();
                final Handler h = new Handler();

                // The first poll runs 5000 ms after start. Each run re-posts itself only after
                // finishing, so polls are 5 seconds apart plus the request and artwork download
                // time.
                h.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Blocking network request, kept off the main thread.
                        JSONObject json = APIManager.getDataFromServer("NowPlaying");

                        // An interrupted poller posts nothing more, so no notification follows
                        // a stopped service.
                        if (json != null && !thread.isInterrupted()) {
                            try {
                                JSONObject track = json.getJSONObject("current_track");
                                String[] titleParts;
                                String artist;
                                String title;

                                // Titles are split as "Artist - Title". For example, "A - B" gives
                                // artist "A" and title "B", and "A - " an empty title. Only the first
                                // two parts are used. Without " - ", the whole string is the title
                                // and the artist is empty.
                                if (!track.getString("title").contains(" - ")) {
                                    title = track.getString("title");
                                    artist = "";
                                } else {
                                    titleParts = track.getString("title").split(" - ", -1);
                                    title = titleParts[1];
                                    artist = titleParts[0];
                                }

                                // Large artwork is used only when getLive() is true and the
                                // artwork setting is neither null nor "none". For example, with
                                // getLive() false the logo URL is fetched instead.
                                if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none"))
                                {
                                    updateNowPlaying(title, artist, getBitmapFromURL(track.getString("artwork_url_large")));
                                } else {
                                    updateNowPlaying(title, artist, getBitmapFromURL(configSingleton.getLogoImage()));
                                }

                                // Skipped when parsing throws, so listeners hear of an update only
                                // after a parsed poll.
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Interrupting the thread also stops the reposting and ends its Looper.
                        if (!thread.isInterrupted())
                            h.postDelayed(this, 5000);
                        else
                            Looper.myLooper().quit();
                    }
                }, 5000);

                Looper.loop();
            }
        };

        thread.start();
    }

    /**
     * Returns the cached bitmap for the URL, or downloads, decodes and caches it. A malformed URL
     * or a failed request ends in the IOException catch, which returns null. decodeStream itself
     * returns null for data it cannot decode.
     */
    private Bitmap getBitmapFromURL(String strURL) {
        Bitmap bitmap = null;

        try {
            bitmap = cache.get(strURL);

            if(bitmap == null) {

                URL url = new URL(strURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();

                bitmap = BitmapFactory.decodeStream(input);
                input.close();

                cache.put(strURL, bitmap);
            }

        } catch (IOException e) {
            // Log exception
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }
}
