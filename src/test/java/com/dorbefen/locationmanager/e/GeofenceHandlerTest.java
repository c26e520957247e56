/*
 * Robolectric tests that hand geofence enter events to GeofenceHandler and check three things:
 * which events reach EventBus subscribers, which records stay in LocationDatabase, and what a
 * local HTTP server receives as sync requests. setUp points the config url at that server and
 * stores home as the only known geofence. Each test triggers through enter and waits on the
 * background task's wake lock through ended before asserting. The server answers with the status
 * field, so a test can make the sync fail.
 */
package com.dorbefen.locationmanager.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDatabase;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeofenceHandlerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> posted = new ArrayList<>();
    /**
     * The server thread appends request bodies while the test thread reads them, hence a
     * copy-on-write list.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Read by the server on each request, so a test sets it before calling enter.
     */
    private int status = 200;
    private HttpServer server;

    @Subscribe
    public void on(TSLocation location) {
        posted.add(location);
    }

    @Subscribe
    public void on(GeofenceEvent event) {
        posted.add(event.getGeofence().getIdentifier());
    }

    public static class Persister {
        final List<PersistEvent> got = new ArrayList<>();

        @Subscribe
        public void on(PersistEvent event) {
            got.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes()));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        config().putString("url", "http://127.0.0.1:" + server.getAddress().getPort()).apply();
        GeofenceDAO.getInstance(context).insert(new TSGeofence("home", 1, 2, 100));
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // The default bus is shared by the whole process, so unregistering keeps later tests'
        // events away from this instance.
        EventBus.getDefault().unregister(this);
        server.stop(0);
        LocationDatabase.getInstance(context).close();
    }

    private android.content.SharedPreferences.Editor config() {
        return TSConfig.getInstance(context).edit();
    }

    /** Hands an enter event to the handler; gives its background task. */
    private PowerManager.WakeLock enter(String... ids) {
        List<Geofence> geofences = new ArrayList<>();
        for (String id : ids) {
            geofences.add(() -> id);
        }
        Location location = new Location("fused");
        location.setLatitude(1);
        int task = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        // This is the latest wake lock, taken just after the task started; ended watches it to
        // tell when the task is over.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        new GeofenceHandler(context, new GeofencingEvent(Geofence.GEOFENCE_TRANSITION_ENTER, geofences, location), task);
        return lock;
    }

    /** Waits until the task ends (5 s at most); true when it did. */
    private static boolean ended(PowerManager.WakeLock lock) throws InterruptedException {
        // Each round advances the main looper by one second of virtual time. While the lock is
        // still held it then sleeps 50 ms of real time so background threads can progress, and 100
        // rounds bound the wait.
        for (int i = 0; i < 100 && lock.isHeld(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(lock.isHeld() ? 50 : 0);
        }
        return !lock.isHeld();
    }

    private boolean logged(int level, String text) {
        // An empty text matches every message at that level.
        return ShadowLog.getLogsForTag("TSLocationManager").stream().anyMatch(l -> l.type == level && l.msg.contains(text));
    }

    @Test
    public void postsPersistsAndSyncsKnownGeofencesOnly() throws Exception {
        // nowhere is not a stored geofence, so it gets an error log and no event, while home is
        // posted after the location.
        assertTrue(ended(enter("home", "nowhere")));
        assertEquals(2, posted.size());
        assertTrue(posted.get(0) instanceof TSLocation);
        assertEquals("home", posted.get(1));
        assertTrue(logged(Log.ERROR, "nowhere"));
        assertEquals(1, received.size());
        JSONArray body = new JSONArray(received.get(0));
        assertEquals(1, body.length());
        // The one synced record carries the latitude of 1 that enter set.
        assertEquals(1.0, body.getJSONObject(0).getJSONObject("coords").getDouble("latitude"), 0);
        // A 200 answer to the sync leaves the database empty.
        assertTrue(LocationDatabase.getInstance(context).all().isEmpty());
    }

    @Test
    public void syncFailureOrNoAutoSyncKeepsRecords() throws Exception {
        // With a 500 answer the request is still sent, but the record stays in the database.
        status = 500;
        assertTrue(ended(enter("home")));
        assertEquals(1, received.size());
        assertEquals(1, LocationDatabase.getInstance(context).all().size());
        // With autoSync off, the second record is stored beside the first and no new request goes
        // out.
        config().putBoolean("autoSync", false).apply();
        assertTrue(ended(enter("home")));
        assertEquals(1, received.size());
        assertEquals(2, LocationDatabase.getInstance(context).all().size());
    }

    @Test
    public void storesNothingWithoutRecordsOrPersist() throws Exception {
        config().putInt("maxRecordsToPersist", 0).apply();
        // The task is not waited for, so the next check sees only what was posted before enter
        // returned.
        enter("home");
        assertEquals(1, posted.size());
        config().putInt("maxRecordsToPersist", -1).putBoolean("persist", false).apply();
        assertTrue(ended(enter("home")));
        // Index 2 is the third object posted over both calls.
        assertEquals("home", posted.get(2));
        assertTrue(LocationDatabase.getInstance(context).all().isEmpty());
        assertTrue(received.isEmpty());
    }

    @Test
    public void refusingGateHandsNothingToPersistSubscriber() throws Exception {
        Persister persister = new Persister();
        EventBus.getDefault().register(persister);
        try {
            assertTrue(ended(enter("home")));
        } finally {
            // Unregistered in finally so that a failed wait cannot leave it subscribed during
            // later tests.
            EventBus.getDefault().unregister(persister);
        }
        // An empty text matches any warning, so this only requires that some warning was logged.
        assertTrue(logged(Log.WARN, ""));
        assertTrue(persister.got.isEmpty());
        assertTrue(LocationDatabase.getInstance(context).all().isEmpty());
        assertTrue(received.isEmpty());
    }
}
