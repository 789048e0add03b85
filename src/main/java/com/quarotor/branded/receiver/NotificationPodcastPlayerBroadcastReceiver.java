/*
 * Turns the same stop and play broadcast actions into commands for PodcastService rather than the
 * live stream. It acts only while the application reports a selected podcast; with none selected,
 * the broadcast is dropped without starting the service or logging anything. Each handled
 * broadcast sends one foreground-service command and then records two analytics events for the
 * selected podcast: a generic podcast event and a player event tagged "lock screen".
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.kool1079.BROADCAST_PLAYER_STOP")) {
                // The podcast comes from the application singleton, not from the intent, so the
                // command applies to whatever podcast the app currently holds.
                if(BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent pauseIntent = new Intent(context, PodcastService.class);
                    pauseIntent.setAction("com.quarotor.kool1079.ACTION_PLAYER_STOP");
                    ContextCompat.startForegroundService(context, pauseIntent);
                    Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            } else if (intent.getAction().equals("com.quarotor.kool1079.BROADCAST_PLAYER_PLAY")) {
                if(BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent playIntent = new Intent(context, PodcastService.class);
                    playIntent.setAction("com.quarotor.kool1079.ACTION_PLAYER_PLAY");
                    // The service is started before the analytics calls, so the events are logged
                    // as soon as the request is sent.
                    ContextCompat.startForegroundService(context, playIntent);
                    Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }
        }
    }

}
