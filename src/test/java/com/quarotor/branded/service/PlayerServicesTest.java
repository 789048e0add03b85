package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quarotor.branded.AppTest;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

public class PlayerServicesTest extends AppTest {

    private void send(Class<? extends android.app.Service> serviceClass, String action) throws Exception {
        app().startService(new Intent(app(), serviceClass).setAction(action));
        deliverStartedServices();
    }

    /** The broadcast the service's notification action sends, and to which receiver. */
    private String notificationBroadcast(Class<? extends android.app.Service> serviceClass) {
        Intent broadcast = shadowOf(notificationAction(serviceClass).actionIntent).getSavedIntent();
        return broadcast.getComponent().getShortClassName() + " " + broadcast.getAction();
    }

    private int position() {
        return player(PodcastService.class).getCurrentPosition();
    }

    @Test
    public void streamServicePlaysAndStopsTheStationStream() throws Exception {
        playable(app().getString(R.string.stream_url), 3600000);
        send(StreamService.class, PLAY);
        assertTrue(player(StreamService.class).isPlaying());
        assertEquals(DataSource.toDataSource(app().getString(R.string.stream_url)), shadowOf(player(StreamService.class)).getDataSource());
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, app().getCurrentPlayer());
        assertTrue(app().isPlaying());
        assertEquals(".receiver." + NotificationPlayerBroadcastReceiver.class.getSimpleName()
                + " com.quarotor.kool1079.BROADCAST_PLAYER_STOP", notificationBroadcast(StreamService.class));

        send(StreamService.class, STOP);
        assertEquals(null, player(StreamService.class));
        assertTrue(!app().isPlaying());
        assertEquals(".receiver." + NotificationPlayerBroadcastReceiver.class.getSimpleName()
                + " com.quarotor.kool1079.BROADCAST_PLAYER_PLAY", notificationBroadcast(StreamService.class));
    }

    @Test
    public void podcastServicePausesResumesAndPlaysANewlySelectedPodcastFromTheStart() throws Exception {
        store(new Podcast("p1", "l1", "http://127.0.0.1:8000/p1.mp3", "Tech Talk", "Episode one"),
                new Podcast("p2", "l1", "http://127.0.0.1:8000/p2.mp3", "Tech Talk", "Episode two"));
        playable("http://127.0.0.1:8000/p1.mp3", 60000);
        playable("http://127.0.0.1:8000/p2.mp3", 60000);
        app().setSelectedPodcastURL("http://127.0.0.1:8000/p1.mp3");
        send(PodcastService.class, PLAY);
        assertTrue(player(PodcastService.class).isPlaying());
        assertTrue(app().isPodcastPlaying());

        send(PodcastService.class, "com.quarotor.kool1079.ACTION_PLAYER_FORWARD");
        send(PodcastService.class, STOP);
        assertTrue(!player(PodcastService.class).isPlaying());
        assertTrue(!app().isPodcastPlaying());
        assertEquals(".receiver." + NotificationPodcastPlayerBroadcastReceiver.class.getSimpleName()
                + " com.quarotor.kool1079.BROADCAST_PLAYER_PLAY", notificationBroadcast(PodcastService.class));
        send(PodcastService.class, PLAY);
        assertTrue(player(PodcastService.class).isPlaying());
        assertEquals(30000, position());
        assertEquals(BrandedApplication.PlayerType.PODCASTS, app().getCurrentPlayer());

        app().setSelectedPodcastURL("http://127.0.0.1:8000/p2.mp3");
        send(PodcastService.class, "com.quarotor.kool1079.ACTION_PLAYER_PLAY_REMOTE");
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8000/p2.mp3"), shadowOf(player(PodcastService.class)).getDataSource());
        assertEquals(0, position());
        assertTrue(player(PodcastService.class).isPlaying());
    }

    @Test
    public void podcastServiceJumpsThirtySecondsWithinThePodcast() throws Exception {
        store(new Podcast("p1", "l1", "http://127.0.0.1:8000/p1.mp3", "Tech Talk", "Episode one"));
        playable("http://127.0.0.1:8000/p1.mp3", 50000);
        app().setSelectedPodcastURL("http://127.0.0.1:8000/p1.mp3");
        send(PodcastService.class, PLAY);
        send(PodcastService.class, STOP);

        send(PodcastService.class, "com.quarotor.kool1079.ACTION_PLAYER_FORWARD");
        assertEquals(30000, position());
        send(PodcastService.class, "com.quarotor.kool1079.ACTION_PLAYER_FORWARD");
        assertEquals(50000, position());
        send(PodcastService.class, "com.quarotor.kool1079.ACTION_PLAYER_BACKWARD");
        assertEquals(20000, position());
        send(PodcastService.class, "com.quarotor.kool1079.ACTION_PLAYER_BACKWARD");
        assertEquals(0, position());
    }
}
