package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A playlist of podcasts. Android Auto lists the playlists by title and opens one by its id.
 */
public class PodcastPlaylist extends RealmObject {

    /**
     * Podcasts belong to the playlist whose playlistId equals this value.
     */
    private String playlistId;
    private String title;

    /**
     * Realm needs this no-argument constructor.
     */
    public PodcastPlaylist() {
    }

    public PodcastPlaylist(String playlistId, String title) {
        this.playlistId = playlistId;
        this.title = title;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public String getTitle() {
        return title;
    }
}
