/*
 * Turns the player's stop and play broadcasts into commands for StreamService and records each as
 * a streaming player event whose source is "lock screen". onReceive matches the broadcast action
 * exactly and sends the matching ACTION_PLAYER_ action to the service. It then logs "pause" or
 * "play"; any other action is ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.kool1079.BROADCAST_PLAYER_STOP")) {
                Intent pauseIntent = new Intent(context, StreamService.class);
                pauseIntent.setAction("com.quarotor.kool1079.ACTION_PLAYER_STOP");
                // ContextCompat starts the service in foreground mode on Oreo and later and falls
                // back to a plain startService on older platform versions.
                ContextCompat.startForegroundService(context, pauseIntent);
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
            } else if (intent.getAction().equals("com.quarotor.kool1079.BROADCAST_PLAYER_PLAY")) {
                Intent playIntent = new Intent(context, StreamService.class);
                playIntent.setAction("com.quarotor.kool1079.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, playIntent);
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
            }
        }
    }

}
