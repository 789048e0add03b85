package com.quarotor.branded.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;

public class Utility {

    /**
     * Both player services share this channel; their notifications are told apart by
     * notificationId.
     */
    private static final String PLAYER_CHANNEL_ID = "player";

    public static int pixelsFromDP(Context context, int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.625 is 26.25, returned as 26.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Opens the screen an app:// link names in the main activity; a link it does not know opens
     * nothing.
     */
    public static void deepLink(String url, String title, MainActivity activity, Bundle extras) {
        if (url.equals("app://listenlive")) {
            activity.showScreen(R.layout.screen_listen_live);
        } else if (url.equals("app://podcasts")) {
            activity.showScreen(R.layout.screen_podcasts);
        }
    }

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /**
     * Keeps a player service in the foreground with a lock-screen notification whose one action
     * sends the receiver BROADCAST_PLAYER_STOP while playing and BROADCAST_PLAYER_PLAY while stopped.
     */
    public static void startPlayerForeground(Service service, int notificationId, String title, boolean playing,
                                             Class<? extends BroadcastReceiver> receiver) {
        // Notification channels exist only from Android O; this runs on every call, and Android
        // accepts creating a channel whose id already exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = service.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(PLAYER_CHANNEL_ID,
                    service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Intent actionIntent = new Intent(service, receiver);
        // Each action sends the opposite of the current state, so one button toggles playback:
        // while playing it sends STOP, while stopped PLAY.
        actionIntent.setAction(playing ? "com.quarotor.kool1079.BROADCAST_PLAYER_STOP" : "com.quarotor.kool1079.BROADCAST_PLAYER_PLAY");
        PendingIntent action = PendingIntent.getBroadcast(service, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(service, PLAYER_CHANNEL_ID)
                .setSmallIcon(R.drawable.listen_live_player_play)
                .setContentTitle(title)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(playing ? R.drawable.listen_live_player_pause : R.drawable.listen_live_player_play,
                        playing ? "Pause" : "Play", action)
                .build();
        // Called after every command, stop included, so the service stays in the foreground
        // showing Play even while nothing plays; a repeated call with the same id replaces the
        // notification.
        service.startForeground(notificationId, notification);
    }
}
