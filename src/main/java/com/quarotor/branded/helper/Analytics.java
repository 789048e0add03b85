/*
 * Builds a Bundle for each tracked event and logs it through FirebaseAnalytics. Streaming and
 * podcast events use fixed names, and podcast player events use the enum constant's name in lower
 * case. Podcast events start from the show and title that podcastParams reads, then add action or
 * source, so they need a non-null podcast. getInstance creates one shared instance on first use.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.GenericPodcast;

/**
 * Sends the app's player events to Firebase Analytics, one event for each call with its parameters.
 */
public class Analytics {

    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    private static Analytics instance;

    /**
     * Synchronized, so two concurrent first calls still create a single instance.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", params);
    }

    public void trackFirebasePodcastEvent(String action, GenericPodcast podcast, Bundle extras, Context context) {
        Bundle params = podcastParams(podcast);
        params.putString("action", action);
        FirebaseAnalytics.getInstance(context).logEvent("podcast", params);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, GenericPodcast podcast, Context context) {
        Bundle params = podcastParams(podcast);
        params.putString("source", source);
        // AUDIO_PLAYBACK is logged as "audio_playback" and AUDIO_PAUSE as "audio_pause".
        FirebaseAnalytics.getInstance(context).logEvent(event.name().toLowerCase(), params);
    }

    /**
     * Shared by both podcast methods, so every podcast event carries show and title first, and the
     * caller's key is added after them.
     */
    private static Bundle podcastParams(GenericPodcast podcast) {
        Bundle params = new Bundle();
        params.putString("show", podcast.getShow());
        params.putString("title", podcast.getTitle());
        return params;
    }
}
