/*
 * Before each test, the stream gets media info with a 1 s preparation delay, and a create listener
 * keeps the shadow of the newest MediaPlayer. tap clicks a button, hands the intent it sent to
 * PlayerService and runs the main looper; play also advances the clock 1 s so that preparation
 * completes. The tests follow the button label, the notification's action title and the player's
 * state through play, pause, quit, task removal, stream errors, calls and network loss.
 */
package com.melnetor.m469cdac01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.Button;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class PlaybackTest extends AppHarness {
    MainActivity activity;
    Button playButton;
    /**
     * Replaced each time a MediaPlayer is created, so after startMedia it is the newest player,
     * the older one having been released first.
     */
    ShadowMediaPlayer player;

    @Before
    public void startApp() {
        // The host's part: the stream's media info, prepared 1 s after it is asked for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8469/stream"), new ShadowMediaPlayer.MediaInfo(86_400_000, 1000));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        activity = launch(new Intent(Intent.ACTION_MAIN));
        playButton = activity.findViewById(R.id.playButton);
        // Consumes the INTENT_START the activity sent, so the next getNextStartedService returns
        // the intent of a tap.
        deliverToService();
    }

    private void tap(Button button) {
        button.performClick();
        deliverToService();
        idle();
    }

    private void play() {
        tap(playButton);
        // The 1 s matches the preparation delay, so onPrepared runs, starts the player and sets
        // the playing flag.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String playAction() {
        // Action index 1 is the one that switches between Play and Pause.
        return notification().actions[1].title.toString();
    }

    @Test
    public void playBuffersThenPlaysAndOffersPause() {
        tap(playButton);
        assertEquals("Buffering...", playButton.getText().toString());
        assertEquals("Buffering...", notification().extras.getCharSequence("android.infoText").toString());

        // After 1 s the preparation delay has passed, so the prepared listener starts the stream
        // and the play broadcast relabels the button.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(player.isReallyPlaying());
        assertEquals("Pause", playButton.getText().toString());
        assertEquals("Pause", playAction());

        // Opening the app again, as from the notification, keeps playing and offering Pause.
        assertEquals("Pause", ((Button) launch(new Intent(Intent.ACTION_MAIN)).findViewById(R.id.playButton)).getText().toString());
        // The new activity's create sent another INTENT_START; delivering it checks that a
        // repeated start keeps the Pause action.
        deliverToService();
        assertEquals("Pause", playAction());
    }

    @Test
    public void pauseStopsAndOffersPlay() {
        play();
        // The flag is now true, so this second tap sends INTENT_PAUSE.
        tap(playButton);

        // END is the shadow's state once release has been called.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals("Play", playButton.getText().toString());
        assertEquals("Play", playAction());
    }

    @Test
    public void quitStopsPlaybackAndTheService() {
        play();
        // Sent straight from the context, as the notification would, rather than from a button.
        context.startService(new Intent(context, PlayerService.class).setAction(PlayerService.INTENT_QUIT));
        PlayerService stopped = deliverToService();

        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertTrue(shadowOf(stopped).isStoppedBySelf());
        assertNull(notification());

        // The stopped service leaves nothing behind that a call could wake.
        ring();
        assertNull(notification());

        // A quit that reaches a service the system restarted without INTENT_START stops it too.
        PlayerService restarted = Robolectric.buildService(PlayerService.class,
                new Intent(context, PlayerService.class).setAction(PlayerService.INTENT_QUIT)).create().startCommand(0, 2).get();
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void swipingTheTaskAwayStopsEverythingAndResetsTheSingleton() {
        play();
        ConfigSingleton before = ConfigSingleton.getInstance();
        service.get().onTaskRemoved(null);

        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(notification());
        // Passes only if the old instance was dropped, so getInstance builds a new one.
        assertNotSame(before, ConfigSingleton.getInstance());

        // After a sticky restart, with no intent, swiping the task away stops the service too.
        PlayerService restarted = Robolectric.buildService(PlayerService.class).create().startCommand(0, 2).get();
        restarted.onTaskRemoved(null);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void streamErrorPutsTheNotificationBackToPlay() {
        // No 1 s advance, so the error arrives while the stream is still preparing.
        tap(playButton);
        // Runs the error listener set in startMedia, which releases the player and calls the
        // connection error listener.
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);

        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals("Play", playAction());
        // The info text goes back from "Buffering..." to "Now Playing".
        assertEquals("Now Playing", notification().extras.getCharSequence("android.infoText").toString());
    }

    private void ring() {
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        idle();
    }

    @Test
    public void ringingCallStopsPlayback() {
        play();
        ring();

        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals("Play", playAction());
    }

    @Test
    public void losingTheNetworkStopsPlaybackButConnectingDoesNot() {
        play();
        // The first broadcast comes with the default active network, which is connected, so
        // playback goes on.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(player.isReallyPlaying());

        // A null active network is the case NetworkStateReceiver treats as lost.
        shadowOf((ConnectivityManager) context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals("Play", playButton.getText().toString());
    }
}
