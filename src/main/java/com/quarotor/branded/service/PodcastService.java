/*
 * Each start command first reads the selected podcast from the application, then acts on the
 * MediaPlayer. Afterwards it publishes playing as the application's player state and reposts the
 * foreground notification, titled with that podcast or the podcasts string. The player is prepared
 * asynchronously. prepared marks when it may be started, paused or seeked, while playing records
 * the wanted state, so a play or stop sent before preparation ends is honoured by the prepared
 * listener. release resets both flags and drops the player, and the static helpers turn stored
 * playlists and podcasts into Android Auto browse items.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.util.Log;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.List;

/**
 * Plays the selected podcast: ACTION_PLAYER_PLAY resumes it (or starts it when none is loaded),
 * ACTION_PLAYER_PLAY_REMOTE starts the podcast just selected, ACTION_PLAYER_STOP pauses, and
 * ACTION_PLAYER_BACKWARD / ACTION_PLAYER_FORWARD move 30 seconds. After each the application's
 * player state and the foreground notification follow. It also builds Android Auto's podcast lists.
 */
public class PodcastService extends Service {

    /**
     * Differs from StreamService's id 1, so the two services post separate foreground
     * notifications.
     */
    private static final int NOTIFICATION_ID = 2;
    private static final int JUMP_MILLISECONDS = 30000;

    /**
     * Null when nothing is loaded or after a failed open; ACTION_PLAYER_PLAY uses this to choose
     * between starting and resuming.
     */
    private MediaPlayer mediaPlayer;
    /**
     * True only from the prepared callback until the next release; start, pause,
     * getCurrentPosition and seekTo are called only while it is set.
     */
    private boolean prepared;
    /**
     * The wanted state, reported as the application's playing flag; it can be true while
     * preparation is still under way.
     */
    private boolean playing;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read before the action runs, so PLAY_REMOTE right after a new selection starts the newly
        // selected podcast.
        GenericPodcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        switch (intent.getAction()) {
            case "com.quarotor.kool1079.ACTION_PLAYER_PLAY":
                // With no player loaded, play behaves like PLAY_REMOTE; with one loaded, it
                // resumes that podcast even if the selection has changed since.
                if (mediaPlayer == null) {
                    start(podcast);
                } else {
                    playing = true;
                    // Before preparation ends, only the flag is set, and the prepared listener
                    // starts playback.
                    if (prepared) {
                        mediaPlayer.start();
                    }
                }
                break;
            case "com.quarotor.kool1079.ACTION_PLAYER_PLAY_REMOTE":
                start(podcast);
                break;
            case "com.quarotor.kool1079.ACTION_PLAYER_STOP":
                // A stop before preparation ends leaves the listener seeing false, so the player
                // is prepared but never started.
                playing = false;
                if (prepared) {
                    mediaPlayer.pause();
                }
                break;
            case "com.quarotor.kool1079.ACTION_PLAYER_BACKWARD":
                // Before preparation, jump does nothing; afterwards see the clamping example in
                // jump.
                jump(-JUMP_MILLISECONDS);
                break;
            case "com.quarotor.kool1079.ACTION_PLAYER_FORWARD":
                jump(JUMP_MILLISECONDS);
                break;
        }
        // Runs for every action, so even an action not handled above reports PODCASTS with the
        // current flag.
        BrandedApplication.getContext().setPlayerState(BrandedApplication.PlayerType.PODCASTS, playing);
        Utility.startPlayerForeground(this, NOTIFICATION_ID,
                podcast != null ? podcast.getTitle() : getString(R.string.podcasts), playing,
                NotificationPodcastPlayerBroadcastReceiver.class);
        return START_NOT_STICKY;
    }

    private void start(GenericPodcast podcast) {
        // Any earlier player is released first, so there is never more than one; with a null
        // podcast, nothing stays loaded and playing stays false.
        release();
        if (podcast == null) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        // Set before prepareAsync so that the prepared listener starts playback.
        playing = true;
        try {
            mediaPlayer.setDataSource(podcast.getPodcastURL());
            mediaPlayer.setOnPreparedListener(player -> {
                prepared = true;
                // playing is read when preparation completes, which may be after a STOP has
                // cleared it.
                if (playing) {
                    player.start();
                }
            });
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e("PodcastService", "Cannot open " + podcast.getPodcastURL(), e);
            // After a failed open, mediaPlayer is null and playing false, so the next PLAY tries
            // start again.
            release();
        }
    }

    private void jump(int milliseconds) {
        if (prepared) {
            int position = mediaPlayer.getCurrentPosition() + milliseconds;
            // Clamped to the track: at 10 000 ms, backward gives -20 000 and seeks to 0; at 40 000
            // ms of a 50 000 ms podcast, forward gives 70 000 and seeks to 50 000.
            mediaPlayer.seekTo(Math.max(0, Math.min(position, mediaPlayer.getDuration())));
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        // Clearing playing here is why a start with a null podcast reports stopped.
        playing = false;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound; returning null refuses binding.
        return null;
    }

    /**
     * Android Auto's Podcasts list: one browsable item for each playlist, in the order given, opened
     * by its playlist id. Sends the result and closes the realm.
     */
    public static void generateAndroidAutoPlaylistItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result,
                                                        Realm realm, RealmResults<PodcastPlaylist> playlists,
                                                        List<MediaBrowserCompat.MediaItem> items, Context context) {
        // Items are appended to the list passed in, after anything it already holds, in the order
        // the results iterate.
        for (PodcastPlaylist playlist : playlists) {
            items.add(mediaItem(playlist.getPlaylistId(), playlist.getTitle(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        // Closed before sendResult; the items hold only the strings read above.
        realm.close();
        result.sendResult(items);
    }

    /**
     * Android Auto's list of one playlist: one playable item for each of its podcasts, played by its
     * podcast id. Sends the result and closes the realm.
     */
    public static void generateAndroidAutoPodcastItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result,
                                                       Realm realm, String parentId,
                                                       List<MediaBrowserCompat.MediaItem> items, Context context) {
        // Podcasts whose playlistId equals the browsed parent id; an unknown id gives an empty
        // list.
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", parentId).findAll()) {
            items.add(mediaItem(podcast.getPodcastId(), podcast.getTitle(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(items);
    }

    /**
     * The description carries only id and title; the flag tells Android Auto whether the item
     * opens a further list or plays.
     */
    private static MediaBrowserCompat.MediaItem mediaItem(String mediaId, String title, int flags) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setTitle(title)
                .build();
        return new MediaBrowserCompat.MediaItem(description, flags);
    }
}
