/*
 * Drives AppStateModule through a Robolectric activity's focus and lifecycle changes and records
 * every event it emits. Monitoring must be started after an activity is set as current; without
 * one, an error is emitted. Each pause is followed by 100 ms of main-looper time before the module
 * reports going to the background.
 */
package com.sellafen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStateModuleTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Each emitted map carries event, status or error; the first one present is recorded after the
     * event name.
     */
    private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication(), (name, data) -> {
        Map<String, Object> values = ((WritableMap) data).toHashMap();
        events.add(name + " " + values.getOrDefault("event", values.getOrDefault("status", values.get("error"))));
    });

    @Test
    public void reportsFocusBackgroundAndResumeAlsoAfterARestart() {
        AppStateModule module = new AppStateModule(context);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        context.setCurrentActivity(controller.get());
        module.startMonitoring();
        // Losing focus while resumed reports multitask_or_system_overlay, and regaining it reports
        // returned_from_overlay.
        controller.windowFocusChanged(false);
        controller.windowFocusChanged(true);
        controller.windowFocusChanged(false);
        controller.pause();
        // A pause after focus loss becomes went_to_background once the looper has run for 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        controller.resume();
        // After the background, resume reports activity_resumed and regained focus reports
        // returned_from_background.
        controller.windowFocusChanged(true);
        module.stopMonitoring();
        // Once monitoring stops, the pause, the focus loss and the resume below add nothing.
        controller.pause();
        controller.windowFocusChanged(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        controller.resume();
        // Monitoring restarts on the same activity and reports again.
        module.startMonitoring();
        controller.windowFocusChanged(false);
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("AppStateMonitoringStarted started",
                "RealAppStateChange multitask_or_system_overlay",
                "RealAppStateChange returned_from_overlay",
                "RealAppStateChange multitask_or_system_overlay",
                "RealAppStateChange went_to_background",
                "RealAppStateChange activity_resumed",
                "RealAppStateChange returned_from_background",
                "AppStateMonitoringStopped stopped",
                "AppStateMonitoringStarted started",
                "RealAppStateChange multitask_or_system_overlay",
                "RealAppStateChange went_to_background"), events);
    }

    @Test
    public void reportsAnErrorWithoutActivity() {
        // No current activity was set, so starting emits only the error.
        new AppStateModule(context).startMonitoring();
        assertEquals(List.of("AppStateError No current activity found"), events);
    }
}
