/*
 * Stands in for Play Services: stores two geofences, points the sync url at a local server that
 * prints each posted body, and registers itself on the default EventBus to print every TSLocation
 * and GeofenceEvent posted. handle builds a fixed location and a GeofencingEvent for the given
 * ids, starts a background task and passes both to GeofenceHandler, returning that task's wake
 * lock. The first call enters both stored geofences and waits for the wake lock to be released and
 * the locations table to empty; the second exits an id that was never stored, after a still
 * activity.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDatabase;
import com.dorbefen.locationmanager.e.GeofenceHandler;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

/** Does Play Services' part: hands geofencing events to the geofence handler. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceExample {
    @Subscribe
    public void onLocation(TSLocation location) {
        System.out.println("posted TSLocation " + location);
    }

    /**
     * Prints the identifier, transition code and location of each GeofenceEvent posted on the
     * default bus.
     */
    @Subscribe
    public void onGeofence(GeofenceEvent event) {
        System.out.println("posted GeofenceEvent " + event.getGeofence().getIdentifier() + " transition "
                + event.getTransition() + " " + event.getLocation());
    }

    @Test
    public void geofences() throws Exception {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Prints each request body and answers 200 with length -1, which in HttpServer means no
        // response body.
        server.createContext("/locations", exchange -> {
            System.out.println("server received " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // Sync posts to this url; apply updates the in-memory preferences at once, so later reads
        // see it.
        TSConfig.getInstance(context).edit()
                .putString("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/locations").apply();
        // Inserted with CONFLICT_REPLACE, so running again replaces rows with the same identifier
        // instead of failing.
        GeofenceDAO.getInstance(context).insert(new TSGeofence("home", 52.52, 13.405, 200));
        GeofenceDAO.getInstance(context).insert(new TSGeofence("office", 52.5, 13.45, 150));
        EventBus.getDefault().register(this);

        System.out.println("== enter home and office");
        PowerManager.WakeLock task = handle(Geofence.GEOFENCE_TRANSITION_ENTER, "home", "office");
        // Up to 100 rounds, each sleeping 50 ms of real time and advancing the looper 1 s, until
        // the wake lock is released and no locations remain; after about 5 s of sleeping it gives
        // up.
        for (int i = 0; i < 100 && (task.isHeld() || !LocationDatabase.getInstance(context).all().isEmpty()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // One more pause and looper advance, so callbacks posted after the loop ended still run
        // before the printout.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("background task ended: " + !task.isHeld() + ", records left: " + LocationDatabase.getInstance(context).all().size());

        System.out.println("== still detected, then exit park (unknown)");
        ActivityRecognitionService.onActivityDetected("still");
        // park was never inserted, so GeofenceDAO.find returns null for it.
        handle(Geofence.GEOFENCE_TRANSITION_EXIT, "park");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        EventBus.getDefault().unregister(this);
        server.stop(0);
    }

    private PowerManager.WakeLock handle(int transition, String... ids) {
        Context context = RuntimeEnvironment.getApplication();
        Location location = new Location("fused");
        location.setLatitude(52.51);
        location.setLongitude(13.42);
        location.setAccuracy(12);
        location.setTime(1_700_000_000_000L);
        List<Geofence> geofences = new ArrayList<>();
        for (String id : ids) {
            // Each geofence is a lambda returning its id.
            geofences.add(() -> id);
        }
        // The wake lock most recently created through the shadow PowerManager is taken as this
        // task's, so this must follow startBackgroundTask directly.
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        PowerManager.WakeLock task = ShadowPowerManager.getLatestWakeLock();
        // The constructor does the handling; the object is not kept.
        new GeofenceHandler(context, new GeofencingEvent(transition, geofences, location), taskId);
        return task;
    }
}
