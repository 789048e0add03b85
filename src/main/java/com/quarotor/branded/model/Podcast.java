package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A stored podcast episode of a playlist. It is selected by its URL and played in Android Auto by
 * its podcastId.
 */
public class Podcast extends RealmObject {

    private String podcastId;
    /**
     * Matched against PodcastPlaylist.playlistId when Android Auto lists a playlist's podcasts.
     */
    private String playlistId;
    /**
     * getSelectedPodcast finds the episode by this value.
     */
    private String podcastURL;
    private String show;
    private String title;

    /**
     * Realm needs this no-argument constructor.
     */
    public Podcast() {
    }

    public Podcast(String podcastId, String playlistId, String podcastURL, String show, String title) {
        this.podcastId = podcastId;
        this.playlistId = playlistId;
        this.podcastURL = podcastURL;
        this.show = show;
        this.title = title;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public String getPodcastURL() {
        return podcastURL;
    }

    public String getShow() {
        return show;
    }

    public String getTitle() {
        return title;
    }
}
