/*
 * Robolectric tests that drive AndroidAutoService the way Android Auto does. connect() builds the
 * service and binds a MediaBrowserCompat to it, and children() reads one level of the browse tree
 * as "id title (playable)" strings. session() pulls the service's session callback out by
 * reflection so transport controls can be fired directly, and startedService() reports which
 * player service that started. Every test calls connect() first, because children() and session()
 * use the fields it sets.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.AppTest;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AndroidAutoServiceTest extends AppTest {

    /**
     * Set by connect(), so each test gets a fresh service instance and browser.
     */
    private AndroidAutoService service;
    private MediaBrowserCompat browser;

    /** Connects a media browser to the service as Android Auto does, Robolectric handing it the service's binder. */
    private void connect() {
        service = Robolectric.buildService(AndroidAutoService.class).create().get();
        ComponentName name = new ComponentName(app(), AndroidAutoService.class);
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(name);
        // Robolectric does not bind real services, so this registers the service's own binder as
        // the answer to the browser's bind intent; without it the browser never connects.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.onBind(bind));
        // The null argument means no root hints are passed to the service.
        browser = new MediaBrowserCompat(app(), name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // The connection callback is queued on the main looper, so it must be run here before
        // isConnected() can be true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(browser.isConnected());
        // Drops any service starts recorded during setup, so startedService() reports only what
        // the test's own calls started.
        shadowOf(app()).clearStartedServices();
    }

    /**
     * Subscribes to one media id and returns its loaded children, for example "p1 Monday
     * (playable)" for a playable podcast item.
     */
    private List<String> children(String parentId) {
        List<String> items = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                for (MediaBrowserCompat.MediaItem item : children) {
                    items.add(item.getMediaId() + " " + item.getDescription().getTitle() + (item.isPlayable() ? " (playable)" : ""));
                }
            }
        });
        // Children are delivered on the main looper; without this idle the list would still be
        // empty when returned.
        shadowOf(Looper.getMainLooper()).idle();
        // The items were already collected during the idle, so the subscription is ended to keep
        // it from outliving this call.
        browser.unsubscribe(parentId);
        return items;
    }

    /**
     * The session's callback, which Android Auto's transport controls reach; Robolectric's media
     * session does not carry them across, so they are called on it directly.
     */
    private MediaSessionCompat.Callback session() {
        // The name must match the service's private field exactly; renaming that field breaks
        // every test that uses session().
        return ReflectionHelpers.getField(service, "mMediaSessionCallback");
    }

    /**
     * Looks only at the first started intent and gives "nothing" when there is none;
     * getShortClassName() keeps the leading dot for classes inside the app package.
     */
    private String startedService() throws Exception {
        List<Intent> started = deliverStartedServices();
        return started.isEmpty() ? "nothing" : started.get(0).getComponent().getShortClassName() + " " + started.get(0).getAction();
    }

    @Test
    public void browsesListenLivePlaylistsByTitleAndTheirPodcasts() {
        connect();
        // With nothing stored, the root holds only the live stream; the Podcasts entry appears
        // only once data exists.
        assertEquals(Arrays.asList("listenLiveMediaId Listen Live (playable)"), children("rootMediaId"));

        // Playlists are stored as l2 then l1, yet they are listed News before Sports, so the
        // service orders them rather than keeping insertion order.
        store(new PodcastPlaylist("l2", "Sports"), new PodcastPlaylist("l1", "News"),
                new Podcast("p1", "l1", "u1", "Daily", "Monday"),
                new Podcast("p2", "l2", "u2", "Match", "Final"),
                new Podcast("p3", "l1", "u3", "Daily", "Tuesday"));
        assertEquals(Arrays.asList("listenLiveMediaId Listen Live (playable)", "podcastsMediaId Podcasts"), children("rootMediaId"));
        assertEquals(Arrays.asList("l1 News", "l2 Sports"), children("podcastsMediaId"));
        // Only l1's podcasts are listed, each titled by its fifth constructor argument (Monday)
        // rather than its fourth (Daily).
        assertEquals(Arrays.asList("p1 Monday (playable)", "p3 Tuesday (playable)"), children("l1"));
    }

    @Test
    public void playsFromAMediaIdTheLiveStreamOrAStoredPodcast() throws Exception {
        storePodcast("Daily");
        connect();

        // Playing a stored podcast id starts PodcastService with a remote-play action and also
        // marks that podcast selected and playing.
        session().onPlayFromMediaId("p1", null);
        assertEquals(".service.PodcastService com.quarotor.kool1079.ACTION_PLAYER_PLAY_REMOTE", startedService());
        assertEquals("One", app().getSelectedPodcast().getTitle());
        assertTrue(app().isPodcastPlaying());
        session().onPlayFromMediaId("listenLiveMediaId", null);
        assertEquals(".service.StreamService " + PLAY, startedService());
        // An id that matches neither the live item nor a stored podcast starts no service.
        session().onPlayFromMediaId("unknown", null);
        assertEquals("nothing", startedService());
    }

    @Test
    public void jumpActionsReachThePodcastService() throws Exception {
        connect();
        // Both custom actions reach PodcastService even though no podcast has been stored or
        // played.
        session().onCustomAction(AndroidAutoService.CUSTOM_ACTION_JUMP_BACKWARD, null);
        assertEquals(".service.PodcastService com.quarotor.kool1079.ACTION_PLAYER_BACKWARD", startedService());
        session().onCustomAction(AndroidAutoService.CUSTOM_ACTION_JUMP_FORWARD, null);
        assertEquals(".service.PodcastService com.quarotor.kool1079.ACTION_PLAYER_FORWARD", startedService());
    }

    @Test
    public void transportControlsReachOnlyTheCurrentPlayer() throws Exception {
        storePodcast("Daily");
        connect();
        // With no player current, pause starts nothing, while play-from-search ignores its query
        // and starts the live stream.
        session().onPause();
        assertEquals("nothing", startedService());
        session().onPlayFromSearch("anything", null);
        assertEquals(".service.StreamService " + PLAY, startedService());

        session().onPlayFromMediaId("p1", null);
        // Called only to consume the start caused by playing p1, so the next assertion sees only
        // what onStop starts.
        startedService();
        session().onStop();
        assertEquals(".service.PodcastService " + STOP, startedService());
        // Pause starts nothing even while the podcast player is current.
        session().onPause();
        assertEquals("nothing", startedService());
        session().onPlay();
        assertEquals(".service.PodcastService " + PLAY, startedService());
    }

    @Test
    public void thePlayPauseMediaButtonTogglesTheCurrentPlayer() throws Exception {
        connect();
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // A true result means the session callback handled the button itself; the first press
        // starts the stream because nothing is playing, and the second stops it.
        assertTrue(session().onMediaButtonEvent(button));
        assertEquals(".service.StreamService " + PLAY, startedService());
        assertTrue(app().isPlaying());
        assertTrue(session().onMediaButtonEvent(button));
        assertEquals(".service.StreamService " + STOP, startedService());
        assertTrue(!app().isPlaying());
        // Button presses are logged with the source "lock screen", not "android auto".
        assertEquals(Arrays.asList("streaming_player Bundle[{action=play, source=lock screen}]",
                "streaming_player Bundle[{action=pause, source=lock screen}]"), analyticsEvents());
    }

    @Test
    public void logsAnalyticsOnlyInCarUiMode() throws Exception {
        connect();
        session().onPlay();
        assertTrue(analyticsEvents().isEmpty());
        // Robolectric's default UI mode is not car mode, which is why the earlier play logged
        // nothing.
        shadowOf((UiModeManager) app().getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        session().onPlay();
        assertEquals(Arrays.asList("streaming_player Bundle[{action=play, source=android auto}]"), analyticsEvents());
    }
}
