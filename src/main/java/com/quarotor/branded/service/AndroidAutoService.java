/*
 * Exposes the app's audio to Android Auto and other media browser clients through a
 * MediaSessionCompat and a two-level browse tree. onCreate creates or reuses the session held by
 * BrandedApplication, publishes its token, and installs a callback. That callback turns play,
 * pause, stop, media-button and custom jump requests into foreground-service intents for
 * StreamService or PodcastService. Which service receives a resume or stop depends on the player
 * type and playing flags kept in BrandedApplication, so those services must keep that shared state
 * current. Browsing starts at the root id, which lists Listen Live and, when Realm holds
 * playlists, a Podcasts folder whose contents PodcastService builds.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {

    /**
     * Ids compared in onCustomAction; both jumps are sent to PodcastService whatever the current
     * player type is, never to the live stream.
     */
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";

    /*
     * Takes care of media button events
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");
            // Resume picks its target from the current player type, so pressing play in the car
            // after a podcast was paused resumes the podcast rather than the stream.
            resumeAndroidAuto();
            // Analytics fire only in car UI mode, but the playback command above is sent either
            // way.
            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");
            stopAndroidAuto();
            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");
            // Stop is handled exactly like pause and is also logged as "pause"; no separate stop
            // event is recorded.
            stopAndroidAuto();
            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);
            // mediaId is an id from a playable browse item: LISTEN_LIVE_MEDIA_ID or a podcast's
            // podcastId.
            playAndroidAuto(mediaId);
            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");
            // The search query is not used; a voice search only resumes whichever player is
            // current.
            resumeAndroidAuto();
            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);

            // An action matching neither id does nothing.
            if(action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                Intent backwardIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                backwardIntent.setAction("com.quarotor.kool1079.ACTION_PLAYER_BACKWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, backwardIntent);
            } else if(action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                Intent forwardIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                forwardIntent.setAction("com.quarotor.kool1079.ACTION_PLAYER_FORWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, forwardIntent);
            }

        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Without a session the event is reported as unhandled.
            if (mSession == null) {
                return false;
            }

            if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                // Only key-down is acted on, so one press, which arrives as a down and an up
                // event, triggers a single command; the up event returns false as unhandled.
                if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }

                switch (event.getKeyCode()) {

                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        stopAndroidAuto();
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        resumeAndroidAuto();
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // The toggle reads the live-stream isPlaying flag; stopAndroidAuto then
                        // routes by player type and checks the flags again itself. These events
                        // are always logged with the source "lock screen", with no car-mode check.
                        if(BrandedApplication.getContext().isPlaying()) {
                            stopAndroidAuto();
                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                        } else {
                            resumeAndroidAuto();
                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                        }
                        break;

                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        stopAndroidAuto();
                        break;

                    default:
                        return false;

                }
                // True marks the key as consumed; keys that match no case have already returned
                // false from the default branch.
                return true;
            }

            return false;
        }

    };

    /**
     * This may be the shared session from BrandedApplication rather than one this service created.
     */
    protected MediaSessionCompat mSession;
    protected MediaControllerCompat mController;

    private MediaSessionCompat.Token mSessionToken;
    /**
     * Root id returned by onGetRoot; LISTEN_LIVE is a playable item and PODCASTS a browsable
     * folder. onLoadChildren treats any other parentId as a playlist id.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";

    @Override
    public void onCreate() {
        super.onCreate();
        setupMediaSession();
    }

    /**
     * Initialize MediaSession and allow receiving callbacks through MediaSessionCallback
     */
    private void setupMediaSession() {
        // The receiver component and a broadcast PendingIntent for ACTION_MEDIA_BUTTON (request
        // code 0) are given to a new session. FLAG_UPDATE_CURRENT makes a repeated setup update
        // the same PendingIntent instead of making another.
        ComponentName compnentName = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        PendingIntent buttonReceiverIntent = PendingIntent.getBroadcast(this, 0, new Intent(Intent.ACTION_MEDIA_BUTTON), PendingIntent.FLAG_UPDATE_CURRENT);
        // One session is shared app-wide through BrandedApplication. A new one is created only
        // when none exists; onDestroy releases it and clears the shared reference.
        if(BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session", compnentName, buttonReceiverIntent);
            BrandedApplication.getContext().setmSession(mSession);
        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }
        try {
            // If the controller cannot be created, the error is printed and setup continues with
            // mController left null.
            mController = new MediaControllerCompat(this, mSession.getSessionToken());
        } catch(RemoteException e) {
            e.printStackTrace();
        }
        // Without these flags and activation the session would get no media-button or
        // transport-control callbacks.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);
        mSessionToken = mSession.getSessionToken();
        // Publishing the token lets browser clients such as Android Auto connect to this session.
        setSessionToken(mSessionToken);
        // On a reused session, this replaces whatever callback it had before.
        mSession.setCallback(mMediaSessionCallback);
    }

    @Override
    public void onDestroy() {
        // A released session can't be reused, so the shared reference is cleared; the next
        // setupMediaSession then creates a new one.
        mSession.release();
        BrandedApplication.getContext().setmSession(null);
        super.onDestroy();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client gets the same root with no extras; the package and uid are not checked.
        return new MediaBrowserServiceCompat.BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull final String parentId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {

        List<MediaBrowserCompat.MediaItem> mediaItemList = new ArrayList<>();

        // The title-sorted playlists serve two levels: at the root they only decide whether the
        // Podcasts folder appears, and for PODCASTS_MEDIA_ID they are passed on to build the list.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<PodcastPlaylist> podcastPlaylistRealmResults = realm
                .where(PodcastPlaylist.class)
                .findAll()
                .sort("title", Sort.ASCENDING);

        // Realm is closed here only in the root branch; the other two branches pass the open
        // instance and the result on to PodcastService.
        if(parentId.equals(ROOT_MEDIA_ID)) { // Homepage with Listen Live / Podcast sections

            // Generate a media item with listen live with text
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            builder.setMediaId(LISTEN_LIVE_MEDIA_ID);
            // Icons are decoded from drawables each time the root is loaded.
            Bitmap listenIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live);
            builder.setIconBitmap(listenIconBitmap);
            builder.setTitle("Listen Live");
            // Selecting Listen Live starts playback through onPlayFromMediaId.
            MediaBrowserCompat.MediaItem listenLiveMediaItem = new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
            mediaItemList.add(listenLiveMediaItem);

            // Generate a media item with podcasts icon
            if(podcastPlaylistRealmResults.size() > 0) {
                builder = new MediaDescriptionCompat.Builder();
                builder.setMediaId(PODCASTS_MEDIA_ID);
                Bitmap podcastsIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts);
                builder.setIconBitmap(podcastsIconBitmap);
                builder.setTitle("Podcasts");
                // Selecting it makes the client call onLoadChildren with PODCASTS_MEDIA_ID.
                MediaBrowserCompat.MediaItem podcastsMediaItem = new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItemList.add(podcastsMediaItem);
            }
            realm.close();
            // Provide the media items to the Result
            result.sendResult(mediaItemList);
        } else if (parentId.equals(PODCASTS_MEDIA_ID))  { // Podcast playlists list
            PodcastService.generateAndroidAutoPlaylistItems(result, realm, podcastPlaylistRealmResults, mediaItemList, AndroidAutoService.this);
        } else {// Podcasts in a specific playlist
            PodcastService.generateAndroidAutoPodcastItems(result, realm, parentId, mediaItemList, AndroidAutoService.this);
        }
    }

    private void playAndroidAuto(String mediaId) {
        // The live id starts the stream; any other id is looked up as a podcastId in Realm.
        if(mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
            // Start the live stream
            System.out.println("SHOULD PLAY LISTEN LIVE");
            Intent listenLiveIntent = new Intent(this, StreamService.class);
            listenLiveIntent.setAction("com.quarotor.kool1079.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, listenLiveIntent);
        } else { // play podcast with mediaId
            Realm realm = Realm.getDefaultInstance();
            Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();
            if(podcast != null) {
                // The podcast is selected through its URL. The play command is sent only if the
                // application then reports a selected podcast; if no Podcast matches the id,
                // nothing is played.
                BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());
                if(BrandedApplication.getContext().getSelectedPodcast() != null) {
                    // Play the podcast if there is one selected
                    System.out.println("SHOULD PLAY PODCAST");
                    Intent podcastIntent = new Intent(this, PodcastService.class);
                    // This uses ACTION_PLAYER_PLAY_REMOTE, not the ACTION_PLAYER_PLAY sent by
                    // resumeAndroidAuto.
                    podcastIntent.setAction("com.quarotor.kool1079.ACTION_PLAYER_PLAY_REMOTE");
                    ContextCompat.startForegroundService(this, podcastIntent);
                }
            }
            realm.close();
        }
    }

    private void resumeAndroidAuto() {
        // Every player type other than PODCASTS, including LISTENLIVE, resumes the live stream.
        if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) { // podcast
            Intent podcastResumeIntent = new Intent(this, PodcastService.class);
            podcastResumeIntent.setAction("com.quarotor.kool1079.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, podcastResumeIntent);
        } else { // listen live
            Intent listenLiveResumeIntent = new Intent(this, StreamService.class);
            listenLiveResumeIntent.setAction("com.quarotor.kool1079.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, listenLiveResumeIntent);
        }
    }

    private void stopAndroidAuto() {
        // An intent is sent only when the current player is also playing. For example, PODCASTS
        // with isPodcastPlaying false sends nothing, so a pause while idle starts neither service.
        if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS
                && BrandedApplication.getContext().isPodcastPlaying()) { // podcast

            Intent podcastPauseIntent = new Intent(this, PodcastService.class);
            podcastPauseIntent.setAction("com.quarotor.kool1079.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, podcastPauseIntent);
        } else if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE
                && BrandedApplication.getContext().isPlaying()) { // listen live
            Intent listenLivePauseIntent = new Intent(this, StreamService.class);
            listenLivePauseIntent.setAction("com.quarotor.kool1079.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, listenLivePauseIntent);
        }
    }

    /*
     * Receives media button broadcasts, logs the key action
     * and aborts further delivery of the broadcast
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {

        /**
         * Overwritten by each media-button broadcast.
         */
        private KeyEvent event;

        @Override
        public void onReceive(Context context, Intent intent) {

            if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                return;
            }

            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if (event == null) {
                return;
            }

            try {
                final int action = event.getAction();
                // Only the key action code is printed; the key is not passed to the session from
                // here.
                System.out.println(action);
            } catch (Exception e) {
            }

            // For an ordered media-button broadcast, this stops lower-priority receivers from
            // getting it.
            abortBroadcast();
        }
    }

    /**
     * Toggle playback state based on the state
     */
    protected void toggleMediaPlaybackState(boolean isPlaying) {
        // While playing, only STOP is advertised with STATE_PLAYING; otherwise only PLAY with
        // STATE_STOPPED, so clients show just the control that fits the state. Both use position 0
        // and normal speed 1.0.
        PlaybackStateCompat playbackstateCompat = null;
        if(isPlaying) {
            playbackstateCompat = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_STOP)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f)
                    .build();
        } else {
            playbackstateCompat = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f)
                    .build();
        }
        mSession.setPlaybackState(playbackstateCompat);
    }

}
