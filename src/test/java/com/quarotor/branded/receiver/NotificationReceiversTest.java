package com.quarotor.branded.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quarotor.branded.AppTest;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class NotificationReceiversTest extends AppTest {

    /** Presses the notification's one action, as the lock screen does. */
    private void pressNotificationAction(Class<? extends android.app.Service> serviceClass) throws Exception {
        notificationAction(serviceClass).actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamNotificationStopsAndPlaysTheStreamAndLogsLockScreenEvents() throws Exception {
        playable(app().getString(R.string.stream_url), 3600000);
        app().startService(new Intent(app(), StreamService.class).setAction(PLAY));
        deliverStartedServices();

        pressNotificationAction(StreamService.class);
        List<Intent> started = deliverStartedServices();
        assertEquals(StreamService.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(STOP, started.get(0).getAction());
        assertTrue(!app().isPlaying());

        pressNotificationAction(StreamService.class);
        assertEquals(PLAY, deliverStartedServices().get(0).getAction());
        assertTrue(app().isPlaying());
        assertEquals(Arrays.asList("streaming_player Bundle[{action=pause, source=lock screen}]",
                "streaming_player Bundle[{action=play, source=lock screen}]"), analyticsEvents());
    }

    @Test
    public void podcastNotificationPausesAndPlaysTheSelectedPodcastAndLogsTwoEventsEach() throws Exception {
        store(new Podcast("p1", "l1", "http://127.0.0.1:8000/p1.mp3", "Tech Talk", "Episode one"));
        playable("http://127.0.0.1:8000/p1.mp3", 60000);
        app().setSelectedPodcastURL("http://127.0.0.1:8000/p1.mp3");
        app().startService(new Intent(app(), PodcastService.class).setAction(PLAY));
        deliverStartedServices();

        pressNotificationAction(PodcastService.class);
        List<Intent> started = deliverStartedServices();
        assertEquals(PodcastService.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(STOP, started.get(0).getAction());
        assertTrue(!app().isPodcastPlaying());

        pressNotificationAction(PodcastService.class);
        assertEquals(PLAY, deliverStartedServices().get(0).getAction());
        assertTrue(app().isPodcastPlaying());
        assertEquals(Arrays.asList(
                "podcast Bundle[{action=pause, show=Tech Talk, title=Episode one}]",
                "audio_pause Bundle[{source=lock screen, show=Tech Talk, title=Episode one}]",
                "podcast Bundle[{action=play, show=Tech Talk, title=Episode one}]",
                "audio_playback Bundle[{source=lock screen, show=Tech Talk, title=Episode one}]"), analyticsEvents());
    }

    @Test
    public void podcastReceiverDropsBothBroadcastsWithNoPodcastSelected() throws Exception {
        for (String action : new String[] {"com.quarotor.kool1079.BROADCAST_PLAYER_STOP", "com.quarotor.kool1079.BROADCAST_PLAYER_PLAY"}) {
            app().sendBroadcast(new Intent(app(), NotificationPodcastPlayerBroadcastReceiver.class).setAction(action));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(deliverStartedServices().isEmpty());
        assertTrue(analyticsEvents().isEmpty());
        assertEquals(null, BrandedApplication.getContext().getCurrentPlayer());
    }
}
