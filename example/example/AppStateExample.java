/*
 * Runs AppStateModule against a Robolectric activity, with a ReactApplicationContext whose emitter
 * prints each event name and payload. One module starts with no current activity; a second, made
 * after setCurrentActivity, is monitored through focus loss and regain, a pause, a resume with
 * focus, and a pause and stop before stopMonitoring.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.sellafen.AppStateModule;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does React Native's part for AppStateModule: the host context gets the current activity and
 * prints each event that the module emits.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStateExample {

    @Test
    public void run() {
        // The second argument is the emitter: every event the module sends reaches this lambda and
        // is printed.
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication(),
                (name, data) -> System.out.println("[app state] " + name + " " + data));

        System.out.println("[app state] startMonitoring with no current activity:");
        // Made and started before setCurrentActivity, so this module sees no current activity.
        new AppStateModule(context).startMonitoring();

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        context.setCurrentActivity(controller.get());
        AppStateModule module = new AppStateModule(context);
        System.out.println("[app state] startMonitoring:");
        module.startMonitoring();
        System.out.println("[app state] window focus lost, then regained:");
        controller.windowFocusChanged(false);
        controller.windowFocusChanged(true);
        System.out.println("[app state] focus lost and activity paused:");
        controller.windowFocusChanged(false);
        controller.pause();
        // Advances the main looper 100 ms so tasks posted to it within that time run before the
        // next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println("[app state] activity resumed and focused:");
        controller.resume();
        controller.windowFocusChanged(true);
        System.out.println("[app state] activity paused and stopped:");
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println("[app state] stopMonitoring:");
        module.stopMonitoring();
    }
}
