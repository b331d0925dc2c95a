/*
 * Launches MainActivity, hands the start intent it sent to PlayerService, and checks the
 * foreground notification's id and its three actions. It then follows each notification
 * PendingIntent back into MainActivity and checks which fragment that launch shows.
 */
package com.melnetor.m469cdac01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.Fragment;
import org.junit.Test;

public class AppTest extends AppHarness {

    @Test
    public void launcherStartsForegroundServiceWithNotificationActions() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        PlayerService started = deliverToService();

        Notification notification = shadowOf(started).getLastForegroundNotification();
        assertEquals(1337, shadowOf(started).getLastForegroundNotificationId());
        assertEquals("Alarm", notification.actions[0].title.toString());
        assertEquals("Play", notification.actions[1].title.toString());
        assertEquals("Song History", notification.actions[2].title.toString());
        // The launcher intent carries no INTENT_ALARM action, so the history fragment is shown.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof SongHistoryContentFragment);
    }

    @Test
    public void notificationActionsOpenSleepTimerAndHistory() {
        launch(new Intent(Intent.ACTION_MAIN));
        deliverToService();
        Notification notification = notification();

        // Action index 1 is skipped here; it is the play or pause action, not a screen.
        assertTrue(screenOf(notification.actions[0].actionIntent) instanceof SleepFragment);
        assertTrue(screenOf(notification.actions[2].actionIntent) instanceof SongHistoryContentFragment);
        assertTrue(screenOf(notification.contentIntent) instanceof SongHistoryContentFragment);
    }

    /**
     * Reads the intent saved in the PendingIntent, checks that it targets MainActivity, launches
     * it and returns the fragment in its container.
     */
    private Fragment screenOf(PendingIntent tapped) {
        Intent intent = shadowOf(tapped).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return launch(intent).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }
}
