/*
 * Each onCreate stores the settings in ConfigSingleton before asking PlayerService to start, and
 * picks the first fragment only on a fresh start. The button label starts from the singleton's
 * playing flag, because broadcasts sent before this activity existed never reach it. Local
 * broadcasts keep the label current from then on, registered in onCreate and unregistered in
 * onDestroy.
 */
package com.melnetor.m469cdac01;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The app's start. It hands the station settings to ConfigSingleton, starts PlayerService and
 * shows the sleep timer (INTENT_ALARM) or the song history. Its play button sends INTENT_PLAY, or
 * INTENT_PAUSE while playing, and its label follows the service's broadcasts.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate before audioReceiver is registered, so onReceive never sees it null.
     */
    Button playButton;

    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than these three leaves the label unchanged.
            if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction()))
                playButton.setText("Pause");
            else if (PlayerService.BROADCAST_AUDIO_STOP.equals(intent.getAction()))
                playButton.setText("Play");
            else if (PlayerService.BROADCAST_AUDIO_BUFFERING.equals(intent.getAction()))
                playButton.setText("Buffering...");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        final ConfigSingleton config = ConfigSingleton.getInstance();
        // Runs on every create and overwrites whatever the singleton held; StationTest changes the
        // settings after create for this reason.
        config.setSettings(getString(R.string.server_url), getString(R.string.stream_url),
                getString(R.string.logo_image), getString(R.string.artwork), getResources().getBoolean(R.bool.live));

        // INTENT_START is sent on every create, including when the app is reopened while the
        // service already runs.
        startService(new Intent(this, PlayerService.class).setAction(PlayerService.INTENT_START));

        // PhoneStateReceiver hears calls only once this runtime permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);

        // Only on a fresh start; after re-creation the fragment manager restores the fragment that
        // was showing instead of replacing it.
        if (savedInstanceState == null) {
            // Any action other than INTENT_ALARM, including the launcher's ACTION_MAIN, opens the
            // song history.
            Fragment fragment = PlayerService.INTENT_ALARM.equals(getIntent().getAction())
                    ? new SleepFragment() : new SongHistoryContentFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
        }

        playButton = findViewById(R.id.playButton);
        // For example, reopening the app while the stream plays shows Pause at once.
        playButton.setText(config.getIsMusicPlaying() ? "Pause" : "Play");
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chosen from the singleton at click time, not from the label: while the label
                // reads "Buffering..." the flag is still false, since it turns true only once the
                // stream is prepared, so the tap sends INTENT_PLAY.
                String action = ConfigSingleton.getInstance().getIsMusicPlaying() ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY;
                startService(new Intent(MainActivity.this, PlayerService.class).setAction(action));
            }
        });

        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
        super.onDestroy();
    }
}
