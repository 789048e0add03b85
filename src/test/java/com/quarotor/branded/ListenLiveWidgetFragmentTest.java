/*
 * Checks MainActivity's listen-now bar against the player state the services leave behind. It
 * covers the bar's label, on-air text and play/pause icon, what a button click sends, the
 * analytics logged, and which screen a click on the bar opens. Each test sets up stored data and
 * player state through send before building the activity, so the bar reads that state when it is
 * created. Clicks only queue service intents; deliverStartedServices runs them before the state is
 * checked.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

public class ListenLiveWidgetFragmentTest extends AppTest {

    /**
     * Built anew in each test, after that test's setup.
     */
    private MainActivity activity;

    private Button button() {
        return activity.findViewById(R.id.listenNowButton);
    }

    /** The bar's background; the fragment tag gives the bar's root view its own id. */
    private View bar() {
        // The button's parent is the view expected to react to a click on the bar.
        return (View) button().getParent();
    }

    private String onAirText() {
        return ((TextView) activity.findViewById(R.id.onAirTextView)).getText().toString();
    }

    /** The play triangle fills the icon's middle, where the pause icon has its gap between the bars. */
    private boolean showsPauseIcon() {
        // Index 2 is the end compound drawable, the play/pause icon.
        Bitmap icon = ((BitmapDrawable) button().getCompoundDrawables()[2]).getBitmap();
        // A transparent centre pixel means the pause icon is shown.
        return Color.alpha(icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2)) == 0;
    }

    private View openScreen() {
        ViewGroup screenContainer = activity.findViewById(R.id.screenContainer);
        // Null when nothing is open; any count other than one also gives null.
        return screenContainer.getChildCount() == 1 ? screenContainer.getChildAt(0) : null;
    }

    @Test
    public void withNothingPlayedTheBarOffersTheOnAirShowAndOpensListenLive() {
        store(new OnAir("Morning Drive"));
        activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("Listen now", button().getText().toString());
        // The on-air name is expected upper-cased.
        assertEquals("MORNING DRIVE", onAirText());
        assertTrue(!showsPauseIcon());
        button().performClick();
        assertEquals(R.id.listenLiveScreen, openScreen().getId());
    }

    @Test
    public void withTheStreamPlayingTheButtonStopsIt() throws Exception {
        store(new OnAir("Morning Drive"));
        // The stream is playing before the activity exists, so the bar must start as "Now playing"
        // with the pause icon.
        send(StreamService.class, PLAY);
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Now playing", button().getText().toString());
        assertEquals("MORNING DRIVE", onAirText());
        assertTrue(showsPauseIcon());

        button().performClick();
        // The click only queued an intent; delivering it runs STOP, which releases the stream's
        // player.
        List<Intent> started = deliverStartedServices();
        assertEquals(StreamService.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(STOP, started.get(0).getAction());
        assertTrue(!app().isPlaying());
        // The icon must follow the new state without the activity being recreated.
        assertTrue(!showsPauseIcon());
        // With the stream as the last player, clicking the bar opens the listen-live screen.
        bar().performClick();
        assertEquals(R.id.listenLiveScreen, openScreen().getId());
    }

    @Test
    public void withAPodcastCurrentTheButtonPausesAndPlaysItAndTheBarOpensPodcasts() throws Exception {
        storePodcast("Tech Talk");
        app().setSelectedPodcastURL(PODCAST_URL);
        send(PodcastService.class, PLAY);
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Now playing", button().getText().toString());
        // For a podcast, the bar shows show and title joined by a colon, upper-cased.
        assertEquals("TECH TALK: ONE", onAirText());

        button().performClick();
        assertEquals(STOP, deliverStartedServices().get(0).getAction());
        // A pause keeps the podcast's player loaded, so the MediaPlayer itself is checked.
        assertTrue(!player(PodcastService.class).isPlaying());
        assertTrue(!showsPauseIcon());
        button().performClick();
        assertEquals(PLAY, deliverStartedServices().get(0).getAction());
        assertTrue(player(PodcastService.class).isPlaying());
        // Each press is expected to log two events: podcast with its action, then the player event
        // with source "listen now bar".
        assertEquals(Arrays.asList("podcast Bundle[{action=pause, show=Tech Talk, title=One}]",
                "audio_pause Bundle[{source=listen now bar, show=Tech Talk, title=One}]",
                "podcast Bundle[{action=play, show=Tech Talk, title=One}]",
                "audio_playback Bundle[{source=listen now bar, show=Tech Talk, title=One}]"), analyticsEvents());

        bar().performClick();
        // With PODCASTS as the current player, clicking the bar opens the podcasts screen.
        assertEquals(R.id.podcastsScreen, openScreen().getId());
    }

    @Test
    public void withNoPodcastSelectedTheButtonDoesNothing() throws Exception {
        storePodcast("");
        app().setSelectedPodcastURL(PODCAST_URL);
        send(PodcastService.class, PLAY);
        activity = Robolectric.setupActivity(MainActivity.class);
        // With an empty show, only the title is shown, without the colon.
        assertEquals("ONE", onAirText());

        // No stored podcast has this URL, so getSelectedPodcast returns null while the earlier
        // podcast still plays.
        app().setSelectedPodcastURL("http://127.0.0.1:8000/gone.mp3");
        button().performClick();
        assertTrue(deliverStartedServices().isEmpty());
        // Nothing was sent, so the pause icon stays.
        assertTrue(showsPauseIcon());
        assertTrue(analyticsEvents().isEmpty());
    }

    @Test
    public void anUnknownDeepLinkOpensNothing() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // The unknown link must leave the container empty; the known link that follows shows the
        // container does get filled.
        Utility.deepLink("app://unknown", "", activity, null);
        assertNull(openScreen());
        Utility.deepLink("app://podcasts", "", activity, null);
        assertNotNull(openScreen());
    }
}
