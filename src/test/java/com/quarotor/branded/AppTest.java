/*
 * Base class for the app tests. Its helpers store objects in the default Realm, tell Robolectric's
 * media player which URLs it can play and for how long, and drive the services. Under Robolectric,
 * startService only queues intents, so deliverStartedServices drains that queue. It runs each
 * intent on one ServiceController per service class, created on first use and kept for the whole
 * test. Later helpers read that running service's fields, its last foreground notification and the
 * analytics log lines.
 */
package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;

import com.quarotor.branded.model.Podcast;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.realm.Realm;
import io.realm.RealmObject;

/**
 * Runs the app under Robolectric and joins its parts as Android does: each service intent the app
 * starts is handed to one running instance of that service.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The same action strings that both services compare against.
     */
    protected static final String PLAY = "com.quarotor.kool1079.ACTION_PLAYER_PLAY";
    protected static final String STOP = "com.quarotor.kool1079.ACTION_PLAYER_STOP";
    /**
     * The URL that storePodcast stores and registers as playable.
     */
    protected static final String PODCAST_URL = "http://127.0.0.1:8000/p1.mp3";

    /**
     * Keyed by class name; the instance kept here receives every later intent for its class, so
     * its MediaPlayer survives between commands.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    protected static BrandedApplication app() {
        return BrandedApplication.getContext();
    }

    protected static void store(RealmObject... objects) {
        Realm realm = Realm.getDefaultInstance();
        // One transaction for all objects; copyToRealm stores each of them in the realm.
        realm.executeTransaction(r -> {
            for (RealmObject object : objects) {
                r.copyToRealm(object);
            }
        });
        realm.close();
    }

    /** The device's player stand-in plays only the addresses it is told of. */
    protected static void playable(String url, int durationMilliseconds) {
        // The MediaInfo arguments are the duration in milliseconds and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMilliseconds, 0));
    }

    @Before
    public void streamIsPlayable() {
        // Runs before each test so StreamService can play: one hour is 3 600 000 ms.
        playable(app().getString(R.string.stream_url), 3600000);
    }

    /** Stores podcast p1, "One" of playlist l1, 50 seconds long at PODCAST_URL. */
    protected static void storePodcast(String show) {
        store(new Podcast("p1", "l1", PODCAST_URL, show, "One"));
        playable(PODCAST_URL, 50000);
    }

    protected void send(Class<? extends Service> serviceClass, String action) throws ClassNotFoundException {
        // The intent is only queued by startService; delivering at once lets a test check service
        // state right after send.
        app().startService(new Intent(app(), serviceClass).setAction(action));
        deliverStartedServices();
    }

    /** Hands every service intent started since the last call to its service; returns them. */
    @SuppressWarnings("unchecked")
    protected List<Intent> deliverStartedServices() throws ClassNotFoundException {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        // Loops until the queue is empty, so it also runs intents queued while an earlier one was
        // handled.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // create runs only for the first intent of a class; later intents reuse that
            // controller.
            services.computeIfAbsent(serviceClass.getName(), name -> Robolectric.buildService(serviceClass).create())
                    .withIntent(intent).startCommand(0, started.size());
            started.add(intent);
        }
        return started;
    }

    protected Service service(Class<? extends Service> serviceClass) {
        // Valid only for a class that has already received an intent through this base class.
        return services.get(serviceClass.getName()).get();
    }

    protected MediaPlayer player(Class<? extends Service> serviceClass) {
        // Reads the private mediaPlayer field by reflection; both services use that name.
        return ReflectionHelpers.getField(service(serviceClass), "mediaPlayer");
    }

    protected Notification.Action notificationAction(Class<? extends Service> serviceClass) {
        // Index 0 is the single play/stop action that startPlayerForeground adds.
        return shadowOf(service(serviceClass)).getLastForegroundNotification().actions[0];
    }

    protected static List<String> analyticsEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // Tests compare each message as the event name followed by its Bundle.
            events.add(item.msg);
        }
        return events;
    }
}
