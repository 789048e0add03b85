/*
 * Robolectric tests that drive StreamService and PodcastService with action intents and then check
 * their media players, the app's playing state and their notifications. The notification's single
 * action broadcasts stop while playing and play while stopped. The podcast tests cover pausing and
 * resuming at the same position, 30-second jumps bounded by the podcast's start and end, and
 * restarting from zero when a different podcast is selected.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.quarotor.branded.AppTest;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

public class PlayerServicesTest extends AppTest {

    /** The receiver and broadcast of the service notification's one action. */
    private String notificationBroadcast(Class<? extends Service> serviceClass) {
        // The action's PendingIntent is unwrapped through its shadow to read the broadcast intent
        // it would send.
        Intent broadcast = shadowOf(notificationAction(serviceClass).actionIntent).getSavedIntent();
        return broadcast.getComponent().getShortClassName() + " " + broadcast.getAction();
    }

    private int position() {
        return player(PodcastService.class).getCurrentPosition();
    }

    @Test
    public void streamServicePlaysAndStopsTheStationStream() throws Exception {
        send(StreamService.class, PLAY);
        assertTrue(player(StreamService.class).isPlaying());
        assertEquals(DataSource.toDataSource(app().getString(R.string.stream_url)), shadowOf(player(StreamService.class)).getDataSource());
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, app().getCurrentPlayer());
        assertTrue(app().isPlaying());
        assertEquals(".receiver.NotificationPlayerBroadcastReceiver com.quarotor.kool1079.BROADCAST_PLAYER_STOP",
                notificationBroadcast(StreamService.class));

        send(StreamService.class, STOP);
        // StreamService keeps no player after STOP, whereas PodcastService keeps its player,
        // paused.
        assertNull(player(StreamService.class));
        assertTrue(!app().isPlaying());
        assertEquals(".receiver.NotificationPlayerBroadcastReceiver com.quarotor.kool1079.BROADCAST_PLAYER_PLAY",
                notificationBroadcast(StreamService.class));
    }

    @Test
    public void podcastServicePausesResumesAndPlaysANewlySelectedPodcastFromTheStart() throws Exception {
        storePodcast("Tech Talk");
        app().setSelectedPodcastURL(PODCAST_URL);
        send(PodcastService.class, PLAY);
        assertTrue(player(PodcastService.class).isPlaying());
        assertTrue(app().isPodcastPlaying());

        // A forward jump while playing moves the position to 30000 before the pause.
        send(PodcastService.class, "com.quarotor.kool1079.ACTION_PLAYER_FORWARD");
        send(PodcastService.class, STOP);
        assertTrue(!player(PodcastService.class).isPlaying());
        assertTrue(!app().isPodcastPlaying());
        assertEquals(".receiver.NotificationPodcastPlayerBroadcastReceiver com.quarotor.kool1079.BROADCAST_PLAYER_PLAY",
                notificationBroadcast(PodcastService.class));
        send(PodcastService.class, PLAY);
        assertTrue(player(PodcastService.class).isPlaying());
        // Resuming continues from 30000, so PLAY after STOP does not restart the podcast.
        assertEquals(30000, position());

        store(new Podcast("p2", "l1", "http://127.0.0.1:8000/p2.mp3", "Tech Talk", "Two"));
        playable("http://127.0.0.1:8000/p2.mp3", 50000);
        app().setSelectedPodcastURL("http://127.0.0.1:8000/p2.mp3");
        // Remote play with a different URL selected loads that URL and starts at 0 rather than at
        // the 30000 reached earlier.
        send(PodcastService.class, "com.quarotor.kool1079.ACTION_PLAYER_PLAY_REMOTE");
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8000/p2.mp3"), shadowOf(player(PodcastService.class)).getDataSource());
        assertEquals(0, position());
        assertTrue(player(PodcastService.class).isPlaying());
    }

    @Test
    public void podcastServiceJumpsThirtySecondsWithinThePodcast() throws Exception {
        storePodcast("Tech Talk");
        app().setSelectedPodcastURL(PODCAST_URL);
        send(PodcastService.class, PLAY);
        // Playing and stopping leaves a paused player at 0, so each jump below is measured from a
        // known start.
        send(PodcastService.class, STOP);

        // Forward from 30000 gives 50000 rather than 60000, so a jump stops at the podcast's end;
        // backward from 20000 gives 0 rather than -10000.
        int[] expected = {30000, 50000, 20000, 0};
        String[] jumps = {"FORWARD", "FORWARD", "BACKWARD", "BACKWARD"};
        for (int i = 0; i < jumps.length; i++) {
            send(PodcastService.class, "com.quarotor.kool1079.ACTION_PLAYER_" + jumps[i]);
            assertEquals(expected[i], position());
        }
    }
}
