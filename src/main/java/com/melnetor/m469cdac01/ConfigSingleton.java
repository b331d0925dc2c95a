package com.melnetor.m469cdac01;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.SystemClock;

import java.io.IOException;

/**
 * The station's settings, the stream's MediaPlayer and the sleep countdown, shared by the
 * service and the screens. MainActivity hands the settings in at start; resetInstance drops
 * everything, so the next getInstance starts afresh.
 */
public class ConfigSingleton {
    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    private static ConfigSingleton instance;

    private String serverUrl;
    private String streamUrl;
    private String logoImage;
    private String artwork;
    private boolean live;

    private MediaPlayer mediaPlayer;
    private boolean isMusicPlaying;

    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;

    private CountDownTimer countDownTimer;
    private long countDownEnd;

    public static synchronized ConfigSingleton getInstance() {
        if (instance == null)
            instance = new ConfigSingleton();
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    public void setSettings(String serverUrl, String streamUrl, String logoImage, String artwork, boolean live) {
        this.serverUrl = serverUrl;
        this.streamUrl = streamUrl;
        this.logoImage = logoImage;
        this.artwork = artwork;
        this.live = live;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getLogoImage() {
        return logoImage;
    }

    public String getArtwork() {
        return artwork;
    }

    public boolean getLive() {
        return live;
    }

    public boolean getIsMusicPlaying() {
        return isMusicPlaying;
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    /**
     * Prepares the stream asynchronously; it starts, and counts as playing, once prepared. A
     * stream that cannot be opened or played releases the player and reports a connection error.
     */
    public void startMedia() {
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                isMusicPlaying = true;
                if (onPlayMediaListener != null)
                    onPlayMediaListener.onPlay();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                connectionError();
                return true;
            }
        });

        try {
            mediaPlayer.setDataSource(streamUrl);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            connectionError();
        }
    }

    private void connectionError() {
        releasePlayer();
        if (onConnectionErrorListener != null)
            onConnectionErrorListener.onError();
    }

    public void stopMedia() {
        releasePlayer();
        if (onStopMediaListener != null)
            onStopMediaListener.onStop();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isMusicPlaying = false;
    }

    /**
     * At zero playback stops as on Pause (the service's stop listener updates the notification)
     * and the timer is gone. The stop runs here rather than through an intent, so it needs no
     * context and works while the app is in the background.
     */
    public void setCountDownTimer(long time, Context context) {
        cancelCountDownTimer();
        countDownEnd = SystemClock.elapsedRealtime() + time;
        countDownTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                countDownTimer = null;
                stopMedia();
            }
        }.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        return Math.max(0, countDownEnd - SystemClock.elapsedRealtime());
    }

    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
