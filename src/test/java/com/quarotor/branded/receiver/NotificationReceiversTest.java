/*
 * Checks that pressing the single action on a service's foreground notification reaches that
 * service through its broadcast receiver. The command arrives as the opposite of the current
 * state, flips the application's player state and logs analytics with source "lock screen". Each
 * press idles the main looper so the broadcast is received, then delivers the service intent the
 * receiver started. The last test sends both broadcasts with no podcast selected and expects no
 * service start, no event and no player state.
 */
package com.quarotor.branded.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.quarotor.branded.AppTest;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import org.junit.Test;

import java.util.Arrays;

public class NotificationReceiversTest extends AppTest {

    /** Presses the service notification's one action, as the lock screen does; returns the service command it led to. */
    private String pressNotificationAction(Class<? extends Service> serviceClass) throws Exception {
        // Sending the PendingIntent posts the broadcast; idling the main looper runs the receiver.
        notificationAction(serviceClass).actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // get(0) fails the test if the receiver started no service.
        Intent started = deliverStartedServices().get(0);
        // The short class name is relative to the package, e.g. ".service.StreamService".
        return started.getComponent().getShortClassName() + " " + started.getAction();
    }

    @Test
    public void streamNotificationStopsAndPlaysTheStreamAndLogsLockScreenEvents() throws Exception {
        send(StreamService.class, PLAY);

        // The stream is playing, so the notification offers STOP.
        assertEquals(".service.StreamService " + STOP, pressNotificationAction(StreamService.class));
        assertTrue(!app().isPlaying());
        // After stop, the notification was reposted with the Play action, so the second press
        // sends PLAY.
        assertEquals(".service.StreamService " + PLAY, pressNotificationAction(StreamService.class));
        assertTrue(app().isPlaying());
        // The stream receiver is expected to log one streaming_player event per press.
        assertEquals(Arrays.asList("streaming_player Bundle[{action=pause, source=lock screen}]",
                "streaming_player Bundle[{action=play, source=lock screen}]"), analyticsEvents());
    }

    @Test
    public void podcastNotificationPausesAndPlaysTheSelectedPodcastAndLogsTwoEventsEach() throws Exception {
        storePodcast("Tech Talk");
        app().setSelectedPodcastURL(PODCAST_URL);
        send(PodcastService.class, PLAY);

        assertEquals(".service.PodcastService " + STOP, pressNotificationAction(PodcastService.class));
        // isPodcastPlaying needs both the PODCASTS player type and the playing flag.
        assertTrue(!app().isPodcastPlaying());
        assertEquals(".service.PodcastService " + PLAY, pressNotificationAction(PodcastService.class));
        assertTrue(app().isPodcastPlaying());
        assertEquals(Arrays.asList("podcast Bundle[{action=pause, show=Tech Talk, title=One}]",
                "audio_pause Bundle[{source=lock screen, show=Tech Talk, title=One}]",
                "podcast Bundle[{action=play, show=Tech Talk, title=One}]",
                "audio_playback Bundle[{source=lock screen, show=Tech Talk, title=One}]"), analyticsEvents());
    }

    @Test
    public void podcastReceiverDropsBothBroadcastsWithNoPodcastSelected() throws Exception {
        for (String action : new String[] {"com.quarotor.kool1079.BROADCAST_PLAYER_STOP", "com.quarotor.kool1079.BROADCAST_PLAYER_PLAY"}) {
            // Sent straight to the receiver; no podcast was ever selected, so the selected URL is
            // still null.
            app().sendBroadcast(new Intent(app(), NotificationPodcastPlayerBroadcastReceiver.class).setAction(action));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(deliverStartedServices().isEmpty());
        assertTrue(analyticsEvents().isEmpty());
        // No service ran setPlayerState, so the application's current player is still null.
        assertNull(app().getCurrentPlayer());
    }
}
