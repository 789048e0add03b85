package com.quarotor.branded.model;

/**
 * The selected podcast as a plain object, copied out of the store so it stays readable after the
 * Realm instance it came from is closed.
 */
public class GenericPodcast {

    private final String show;
    private final String title;
    private final String podcastURL;

    /**
     * Reads every field at once, so podcast must be non-null and its realm still open; later store
     * changes do not reach the copy.
     */
    public GenericPodcast(Podcast podcast) {
        show = podcast.getShow();
        title = podcast.getTitle();
        podcastURL = podcast.getPodcastURL();
    }

    public String getShow() {
        return show;
    }

    public String getTitle() {
        return title;
    }

    public String getPodcastURL() {
        return podcastURL;
    }
}
