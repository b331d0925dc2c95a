/*
 * Before each test, the stream gets a preparation delay of 0, and MainActivity is launched with
 * INTENT_ALARM so that SleepFragment is shown. startTimer sets the hour and minute pickers and
 * clicks the timer button. runFor advances the main looper's clock, and that clock drives the
 * CountDownTimer, so hours pass without real waiting. The tests cover a countdown reaching zero,
 * stopping the countdown, and reopening the screen part way through.
 */
package com.melnetor.m469cdac01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SleepTimerTest extends AppHarness {
    MainActivity activity;

    @Before
    public void openSleepTimer() {
        // A delay of 0 lets a single idle finish preparation, unlike the 1 s in PlaybackTest.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8469/stream"), new ShadowMediaPlayer.MediaInfo(86_400_000, 0));
        activity = launch(new Intent(context, MainActivity.class).setAction(PlayerService.INTENT_ALARM));
        deliverToService();
    }

    private void startTimer(int hours, int minutes) {
        ((NumberPicker) activity.findViewById(R.id.hourPicker)).setValue(hours);
        ((NumberPicker) activity.findViewById(R.id.minutePicker)).setValue(minutes);
        // The same button starts the countdown and, pressed again, stops it.
        activity.findViewById(R.id.sleepTimerBtn).performClick();
        idle();
    }

    private static void runFor(Duration time) {
        // CountDownTimer ticks and finishes through main-looper messages, so advancing this clock
        // fires them in order.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private String countdown() {
        return ((TextView) activity.findViewById(R.id.sleepTimerView)).getText().toString();
    }

    @Test
    public void countdownStopsPlaybackAtZeroAndBringsThePickersBack() {
        activity.findViewById(R.id.playButton).performClick();
        deliverToService();
        idle();
        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());

        startTimer(1, 30);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Sleep Timer Set", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("01:30:00", countdown());
        runFor(Duration.ofMinutes(30));
        // The 01:30:00 set, less 30 minutes, leaves 01:00:00.
        assertEquals("01:00:00", countdown());

        // Another 60 minutes reaches the full 90, so onFinish clears the timer and calls
        // stopMedia.
        runFor(Duration.ofMinutes(60));
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        // The Play label comes from the stop that the timer caused, not from a tap.
        assertEquals("Play", ((Button) activity.findViewById(R.id.playButton)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hourPicker).getVisibility());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
    }

    @Test
    public void stopCancelsTheCountdown() {
        startTimer(0, 1);
        // A second click on the running countdown cancels it.
        activity.findViewById(R.id.sleepTimerBtn).performClick();

        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hourPicker).getVisibility());
        assertEquals("Start", ((Button) activity.findViewById(R.id.sleepTimerBtn)).getText().toString());
    }

    @Test
    public void reopeningResumesFromWhatRemains() {
        startTimer(2, 0);
        runFor(Duration.ofMinutes(45));
        // Destroying the activity leaves ConfigSingleton in place, since only the @After resets
        // it, so the timer and its end time remain.
        app.pause().stop().destroy();

        activity = launch(new Intent(context, MainActivity.class).setAction(PlayerService.INTENT_ALARM));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.hourPicker).getVisibility());
        // 2 hours less 45 minutes is 01:15:00, taken from what remains rather than from the value
        // first set.
        assertEquals("01:15:00", countdown());
    }
}
