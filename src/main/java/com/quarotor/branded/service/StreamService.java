/*
 * Runs one MediaPlayer whose existence stands for the playing state. play creates it and prepares
 * it asynchronously, starting it once prepared, and stop releases it. After each start command,
 * that state is reported to the application as LISTENLIVE and the foreground notification is
 * reposted.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

/**
 * Plays the station's live stream (the stream_url setting): ACTION_PLAYER_PLAY starts it and
 * ACTION_PLAYER_STOP stops it. After each the application's player state and the foreground
 * notification follow.
 */
public class StreamService extends Service {

    /**
     * Differs from PodcastService's id 2, so the stream keeps a notification of its own.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Non-null from play until stop; this alone decides the playing flag reported after each
     * command.
     */
    private MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The constant comes first, so an intent whose action matches neither constant only
        // republishes the current state.
        if ("com.quarotor.kool1079.ACTION_PLAYER_PLAY".equals(intent.getAction())) {
            play();
        } else if ("com.quarotor.kool1079.ACTION_PLAYER_STOP".equals(intent.getAction())) {
            stop();
        }
        // True right after play even while the stream is still preparing.
        boolean playing = mediaPlayer != null;
        BrandedApplication.getContext().setPlayerState(BrandedApplication.PlayerType.LISTENLIVE, playing);
        Utility.startPlayerForeground(this, NOTIFICATION_ID, getString(R.string.listen_live), playing,
                NotificationPlayerBroadcastReceiver.class);
        return START_NOT_STICKY;
    }

    private void play() {
        // A repeated play while a player exists does nothing, so the stream is not restarted.
        if (mediaPlayer != null) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(getString(R.string.stream_url));
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e("StreamService", "Cannot open the stream", e);
            // Releases the half-set-up player so that the state reported next is not playing.
            stop();
        }
    }

    private void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
