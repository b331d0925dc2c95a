/*
 * Runs the app against a local RadioServer stub whose tracks last an hour each, and waits with
 * waitFor or settle for HTTP polls and image loads to reach the notification and the history list.
 * The tests check the now-playing title, artist and art, the logo when track art is off, the
 * history's order and art, and the avatar when not live. They also check that the list and
 * notification keep their last data when the server fails or answers without tracks, that polling
 * ends with quit or task removal, and how a title with nothing after its dash is split.
 */
package com.melnetor.m469cdac01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import stubs.RadioServer;

public class StationTest extends AppHarness {
    /**
     * One hour in milliseconds, used as each track's length.
     */
    static final long HOUR = 3_600_000;
    RadioServer station;

    @Before
    public void startStation() throws Exception {
        // Three tracks have played: "Blue Harbor - Slow Tide" (track 3) is on now.
        station = new RadioServer(RadioServer.DEFAULT_PORT, HOUR, System.currentTimeMillis() - 3 * HOUR - 60_000);
    }

    @After
    public void stopStation() {
        // Frees the port for the next test; the jingles test stops it early and binds the same
        // port itself.
        station.stop();
    }

    private CharSequence nowPlaying() {
        // The title extra holds the song title; the text extra holds the artist.
        return notification().extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    private int largeIconColour() {
        // Compares one pixel of the large icon with the colour the stub gives that art.
        return ((BitmapDrawable) notification().getLargeIcon().loadDrawable(context)).getBitmap().getPixel(10, 10);
    }

    @Test
    public void nowPlayingShowsTitleArtistAndTrackArt() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        deliverToService();
        // String.valueOf turns a missing title into "null", so waitFor keeps looping rather than
        // throwing.
        waitFor(() -> "Slow Tide".equals(String.valueOf(nowPlaying())));

        assertEquals("Blue Harbor", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(RadioServer.artColour(3).getRGB(), largeIconColour());
    }

    /** Launches the app as the launcher does, with other settings than config.xml's. */
    private MainActivity launchWith(String artwork, boolean live) {
        // Only create runs here, so onCreate's setSettings comes first and is then overwritten;
        // setting them before create would be undone by onCreate.
        app = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).create();
        ConfigSingleton.getInstance().setSettings(context.getString(R.string.server_url), context.getString(R.string.stream_url),
                context.getString(R.string.logo_image), artwork, live);
        // The INTENT_START sent in onCreate waits in the queue until the test calls
        // deliverToService.
        return app.start().resume().visible().get();
    }

    @Test
    public void logoShownWhenTrackArtIsOff() throws Exception {
        // With artwork set to "none", the large icon must be the stub's logo.
        launchWith("none", true);
        deliverToService();
        waitFor(() -> nowPlaying() != null && nowPlaying().length() > 0);

        assertEquals(RadioServer.LOGO_COLOUR.getRGB(), largeIconColour());
    }

    private View row(ListView list, int position, String title, String artist) {
        // A null convertView makes the adapter build a fresh row.
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(title, ((TextView) row.findViewById(R.id.songTitle)).getText().toString());
        assertEquals(artist, ((TextView) row.findViewById(R.id.songArtist)).getText().toString());
        return row;
    }

    @Test
    public void historyListsPlayedTracksNewestFirstWithTheirArt() throws Exception {
        ListView list = launch(new Intent(Intent.ACTION_MAIN)).findViewById(R.id.lvMain);
        // No deliverToService here: the history list fills without the service running.
        waitFor(() -> list.getAdapter().getCount() == 3);

        row(list, 0, "Station Identification", "");
        ImageView art = row(list, 1, "Quiet Sea", "Carla Reyes").findViewById(R.id.songImage);
        row(list, 2, "Midnight Frequency", "The Night Owls");
        // The art loads on ImageLoader's threads, so the test waits until the drawable is a bitmap
        // in track 1's colour.
        waitFor(() -> art.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) art.getDrawable()).getBitmap().getPixel(24, 24) == RadioServer.artColour(1).getRGB());
    }

    @Test
    public void historyWhenNotLiveKeepsTheAvatar() throws Exception {
        ListView list = launchWith("large", false).findViewById(R.id.lvMain);
        waitFor(() -> list.getAdapter().getCount() == 3);

        ImageView art = row(list, 1, "Quiet Sea", "Carla Reyes").findViewById(R.id.songImage);
        // With live false the row keeps the avatar resource instead of the downloaded art.
        assertEquals(R.drawable.avatar, shadowOf(art.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void listAndNotificationStayWhenServerIsDownOrAnswersWithoutTracks() throws Exception {
        ListView list = launch(new Intent(Intent.ACTION_MAIN)).findViewById(R.id.lvMain);
        deliverToService();
        waitFor(() -> list.getAdapter().getCount() == 3 && "Slow Tide".equals(String.valueOf(nowPlaying())));

        // "NowPlaying?History" answers NowPlaying's JSON, which has no "tracks".
        ConfigSingleton config = ConfigSingleton.getInstance();
        // setSettings replaces all five values, so the stream URL and the logo become null here
        // too.
        config.setSettings(config.getServerUrl() + "NowPlaying?", null, null, "large", true);
        // After the pause and resume, settle runs 10 s of the app's clock, and the list must still
        // hold its 3 rows.
        app.pause().resume();
        settle();
        assertEquals(3, list.getAdapter().getCount());

        station.stop();
        // With the stub stopped, the connection fails and getDataFromServer gives null.
        assertNull(APIManager.getDataFromServer("History"));
        app.pause().resume();
        settle();
        assertEquals(3, list.getAdapter().getCount());
        // The notification keeps the last title it had.
        assertEquals("Slow Tide", nowPlaying().toString());
    }

    @Test
    public void pollingEndsWithQuitAndTaskRemoval() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        deliverToService();
        waitFor(() -> notification() != null && "Slow Tide".equals(String.valueOf(nowPlaying())));
        context.startService(new Intent(context, PlayerService.class).setAction(PlayerService.INTENT_QUIT));
        deliverToService();
        // 10 s of clock covers the 5 s poll twice, and the notification must still be gone.
        settle();
        assertNull(notification());

        // Clearing the controller makes deliverToService build a new PlayerService instead of
        // reusing the one that quit.
        service = null;
        launch(new Intent(Intent.ACTION_MAIN));
        deliverToService();
        waitFor(() -> notification() != null && "Slow Tide".equals(String.valueOf(nowPlaying())));
        service.get().onTaskRemoved(null);
        settle();
        assertNull(notification());
    }

    @Test
    public void titleWithNothingAfterTheDashKeepsTheArtistAndPollingGoesOn() throws Exception {
        // A station that answers NowPlaying and History alike with "Jingles - " and no art.
        station.stop();
        // Binds the loopback address on the stub's port, which the app's settings point at.
        HttpServer jingles = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), RadioServer.DEFAULT_PORT), 0);
        byte[] body = ("{\"current_track\":{\"title\":\"Jingles - \",\"artwork_url_large\":\"\"},"
                + "\"tracks\":[{\"title\":\"Jingles - \",\"artwork_url\":\"\"}]}").getBytes(StandardCharsets.UTF_8);
        // Every path gets the same body, so NowPlaying and History both read it.
        jingles.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        jingles.start();
        try {
            ListView list = launch(new Intent(Intent.ACTION_MAIN)).findViewById(R.id.lvMain);
            deliverToService();
            // Waits for the single history row and for the artist "Jingles" in the notification.
            waitFor(() -> list.getAdapter().getCount() == 1 && notification() != null
                    && "Jingles".equals(String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT))));
            // "Jingles - " gives an empty title and "Jingles" as the artist, the text before the
            // dash.
            row(list, 0, "", "Jingles");
            assertEquals("", nowPlaying().toString());
        } finally {
            jingles.stop(0);
        }
    }

    /** Gives the app's threads 10 s of its clock, for polls and fetches that change nothing. */
    private static void settle() throws InterruptedException {
        // Each turn sleeps 50 ms of real time, so background threads can post their results, then
        // runs 1 s of the looper's clock.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
