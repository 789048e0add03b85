/*
 * A compact "listen now" bar that mirrors the app-wide player state held in BrandedApplication. On
 * every resume, setupButtonState reads the current player type and picks one of three setups:
 * nothing played yet, where both the button and the background open the live screen; live stream,
 * where the button toggles StreamService; or podcasts, where the button toggles PodcastService and
 * logs analytics. Each setup rewrites the label, the tinted play/pause icon, the scrolling title
 * and both click listeners. The views must therefore be found in onCreateView before onResume
 * runs. Playing state is never stored here; it is read from BrandedApplication.isPlaying() at each
 * tap.
 */
package com.quarotor.branded;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;

public class ListenLiveWidgetFragment extends Fragment {

    /**
     * Views cached in onCreateView and reconfigured by the setup methods on each resume; they are
     * only usable while the fragment's view exists.
     */
    private View parentView;
    private TextView onAirTextView;
    private Button listenNowButton;
    private RelativeLayout listenLiveWidgetView;

    /**
     * The body is empty and does not call super, so this fragment writes nothing into outState.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        parentView = inflater.inflate(R.layout.fragment_listen_live_widget, container, false);
        listenNowButton = parentView.findViewById(R.id.listenNowButton);
        onAirTextView = parentView.findViewById(R.id.onAirTextView);
        // A TextView only scrolls a marquee while it is selected, so this lets long titles scroll
        // if the layout sets marquee ellipsizing.
        onAirTextView.setSelected(true);
        listenLiveWidgetView = parentView.findViewById(R.id.listenLiveWidgetView);
        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs here rather than in onCreateView so playback started or stopped on another
        // screen is shown when the user returns.
        setupButtonState();
    }

    private void setupButtonState() {
        // A null player type means nothing has been played yet; any type other than PODCASTS is
        // treated as the live stream.
        if (BrandedApplication.getContext().getCurrentPlayer() != null) {
            if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
                setupPodcastsButton();
            } else {
                setupListenLiveButton();
            }
        } else {
            setupDefaultButton();
        }
    }

    /**
     * The default state only navigates: tapping either the button or the background opens the live
     * screen instead of starting playback.
     */
    private void setupDefaultButton() {
        listenNowButton.setText(getString(R.string.listen_now));
        setPlayImage();

        // onAir text
        Realm realm = Realm.getDefaultInstance();
        OnAir onAir = realm.where(OnAir.class).findFirst();
        // isValid guards against an OnAir row that was deleted. If no row exists, the title keeps
        // whatever text it already had.
        if (onAir != null && onAir.isValid()) {
            onAirTextView.setText(onAir.getName().toUpperCase());
        }

        listenNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goListenLive();
            }
        });

        // The name was copied into the TextView as a plain string, so closing the Realm here does
        // not affect the listeners, which never touch it.
        realm.close();

        // Widget background layout
        listenLiveWidgetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goListenLive();
            }
        });
    }

    /**
     * In live mode the button plays or stops the stream in place, while a tap on the background
     * still opens the live screen.
     */
    private void setupListenLiveButton() {
        listenNowButton.setText(getString(R.string.now_playing));
        if (BrandedApplication.getContext().isPlaying()) {
            setPauseImage();
        } else {
            setPlayImage();
        }

        // onAir text
        Realm realm = Realm.getDefaultInstance();
        OnAir onAir = realm.where(OnAir.class).findFirst();
        if (onAir != null && onAir.isValid()) {
            onAirTextView.setText(onAir.getName().toUpperCase());
        }

        listenNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPauseListenLive();
            }
        });

        realm.close();

        // Widget background layout
        listenLiveWidgetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goListenLive();
            }
        });
    }

    /**
     * Podcast mode takes its title from the selected podcast rather than from Realm, so no Realm
     * instance is opened here.
     */
    private void setupPodcastsButton() {
        listenNowButton.setText(getString(R.string.now_playing));
        if (BrandedApplication.getContext().isPlaying()) {
            setPauseImage();
        } else {
            setPlayImage();
        }

        // Set podcast text
        GenericPodcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        if (podcast != null) {
            String title;

            // Example: show "Morning" and title "Ep 5" give "MORNING: EP 5"; an empty show gives
            // just "EP 5". A null podcast leaves the previous text in place.
            if (!podcast.getShow().isEmpty()) {
                title = podcast.getShow() + ": " + podcast.getTitle();
            } else {
                title = podcast.getTitle();
            }
            onAirTextView.setText(title.toUpperCase());
        }

        listenNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPausePodcasts();
            }
        });

        // Widget background layout
        listenLiveWidgetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPodcasts();
            }
        });
    }

    /**
     * Loads the play bitmap, scales it to 10×12 dp, tints it link_color and places it right of the
     * label with 6 dp padding. The cast requires the resource to be a bitmap drawable; any other
     * drawable type throws ClassCastException.
     */
    private void setPlayImage() {
        Bitmap b = ((BitmapDrawable)getResources().getDrawable(R.drawable.listen_live_player_play)).getBitmap();
        Drawable resizeImageBlue = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(b, Utility.pixelsFromDP(getActivity(), 10), Utility.pixelsFromDP(getActivity(), 12), true));

        // Both branches paint link_color over the icon's opaque pixels. API 21+ uses a SRC_IN
        // color filter, and older versions use a DrawableCompat tint wrapper.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            resizeImageBlue.setColorFilter(getResources().getColor(R.color.link_color), PorterDuff.Mode.SRC_IN);
            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, resizeImageBlue, null);
        } else {
            Drawable wrapped = DrawableCompat.wrap(resizeImageBlue);
            DrawableCompat.setTint(wrapped, getResources().getColor(R.color.link_color));
            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, wrapped, null);
        }
        listenNowButton.setCompoundDrawablePadding(Utility.pixelsFromDP(getActivity(), 6));
    }

    /**
     * Mirrors setPlayImage with the pause bitmap. Size, tint and padding must stay in step so the
     * icon does not jump when toggled.
     */
    private void setPauseImage() {
        Bitmap b = ((BitmapDrawable)getResources().getDrawable(R.drawable.listen_live_player_pause)).getBitmap();
        Drawable resizeImageBlue = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(b, Utility.pixelsFromDP(getActivity(), 10), Utility.pixelsFromDP(getActivity(), 12), true));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            resizeImageBlue.setColorFilter(getResources().getColor(R.color.link_color), PorterDuff.Mode.SRC_IN);
            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, resizeImageBlue, null);
        } else {
            Drawable wrapped = DrawableCompat.wrap(resizeImageBlue);
            DrawableCompat.setTint(wrapped, getResources().getColor(R.color.link_color));
            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, wrapped, null);
        }
        listenNowButton.setCompoundDrawablePadding(Utility.pixelsFromDP(getActivity(), 6));
    }

    private void goListenLive() {
        // The cast means this throws ClassCastException if the fragment is hosted by any activity
        // other than MainActivity.
        Utility.deepLink("app://listenlive", "", (MainActivity) getActivity(), null);
    }

    private void goPodcasts() {
        Utility.deepLink("app://podcasts", "", (MainActivity) getActivity(), null);
    }

    /**
     * The icon is switched from isPlaying at the moment of the tap, before the service has acted.
     * The next onResume resyncs it from the application state.
     */
    private void playPauseListenLive() {
        if (BrandedApplication.getContext().isPlaying()) {
            stopStreamService();
            setPlayImage();
        } else {
            startStreamService();
            setPauseImage();
        }
    }

    /**
     * Every action is skipped when no podcast is selected, so a tap then does nothing. Each toggle
     * logs two analytics events, both after the service intent is sent, and the player event is
     * tagged "listen now bar".
     */
    private void playPausePodcasts() {
        if (BrandedApplication.getContext().isPlaying()) {
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                stopPodcastService();
                setPlayImage();

                Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
                Analytics.getInstance(getActivity()).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "listen now bar", BrandedApplication.getContext().getSelectedPodcast(), getActivity());
            }
        } else {
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                startPodcastService();
                setPauseImage();

                Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
                Analytics.getInstance(getActivity()).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "listen now bar", BrandedApplication.getContext().getSelectedPodcast(), getActivity());
            }
        }
    }

    // StreamService actions

    private void startStreamService() {
        Intent playerIntent = new Intent(getActivity(), StreamService.class);
        playerIntent.setAction("com.quarotor.kool1079.ACTION_PLAYER_PLAY");
        // ContextCompat calls startForegroundService on API 26+ and startService below that. The
        // stop request below reaches the service the same way and differs only in its action.
        ContextCompat.startForegroundService(getActivity(), playerIntent);
    }

    private void stopStreamService() {
        Intent playerIntent = new Intent(getActivity(), StreamService.class);
        playerIntent.setAction("com.quarotor.kool1079.ACTION_PLAYER_STOP");
        ContextCompat.startForegroundService(getActivity(), playerIntent);
    }

    // PodcastService actions

    private void startPodcastService() {
        Intent podcastIntent = new Intent(getActivity(), PodcastService.class);
        // The podcast intents reuse the stream's action strings. Only the target service class
        // tells the two players apart.
        podcastIntent.setAction("com.quarotor.kool1079.ACTION_PLAYER_PLAY");
        ContextCompat.startForegroundService(getActivity(), podcastIntent);
    }

    private void stopPodcastService() {
        Intent podcastIntent = new Intent(getActivity(), PodcastService.class);
        podcastIntent.setAction("com.quarotor.kool1079.ACTION_PLAYER_STOP");
        ContextCompat.startForegroundService(getActivity(), podcastIntent);
    }
}
