/*
 * Keeps process-wide player state in the one application instance, which getContext returns once
 * onCreate has set it. After each command, the two player services write currentPlayer and playing
 * through setPlayerState, and readers combine the two, as isPodcastPlaying does. The selected
 * podcast is held only as a URL and is looked up in Realm on each getSelectedPodcast call. That
 * lookup relies on Realm.init having run in onCreate.
 */
package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * The running application: opens the store and holds the player state that StreamService and
 * PodcastService set, the selected podcast and the media session shared with Android Auto.
 */
public class BrandedApplication extends Application {

    public enum PlayerType { LISTENLIVE, PODCASTS }

    /**
     * Null until onCreate runs, so getContext is usable only after the application has been
     * created.
     */
    private static BrandedApplication context;

    private PlayerType currentPlayer;
    private boolean playing;
    private String selectedPodcastURL;
    private MediaSessionCompat mSession;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // Must come before every Realm.getDefaultInstance call, such as the one in
        // getSelectedPodcast.
        Realm.init(this);
    }

    public static BrandedApplication getContext() {
        return context;
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isPodcastPlaying() {
        return currentPlayer == PlayerType.PODCASTS && playing;
    }

    public void setPlayerState(PlayerType currentPlayer, boolean playing) {
        this.currentPlayer = currentPlayer;
        this.playing = playing;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    public GenericPodcast getSelectedPodcast() {
        Realm realm = Realm.getDefaultInstance();
        // Gives null when no URL was selected or no stored podcast has that URL; if several match,
        // findFirst takes the first.
        Podcast podcast = realm.where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
        // The copy is made before realm.close, so the caller never touches the managed Podcast
        // after its realm has closed.
        GenericPodcast selected = podcast != null ? new GenericPodcast(podcast) : null;
        realm.close();
        return selected;
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }
}
