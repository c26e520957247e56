/*
 * Reports app focus and visibility changes to JavaScript as React Native device events. A
 * window-focus listener on the monitored activity's decor view, and application-wide activity
 * lifecycle callbacks filtered to that activity, update three shared flags. From them, focus
 * changes and pauses are classified into the RealAppStateChange event kinds. startMonitoring must
 * run before anything is reported; stopMonitoring removes the listener and callbacks.
 */
package com.sellafen;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class AppStateModule extends ReactContextBaseJavaModule implements Application.ActivityLifecycleCallbacks {
    private static final String MODULE_NAME = "AppStateModule";

    /**
     * Kept so the same listener instance can be removed later; a new one replaces it on each
     * start.
     */
    private ViewTreeObserver.OnWindowFocusChangeListener focusChangeListener;
    private Activity currentActivity;
    /**
     * Starts true and is updated by every focus change, including those while the activity is
     * hidden.
     */
    private boolean hasWindowFocus = true;
    private boolean isActivityVisible = true;
    /**
     * Set only by the delayed check after a pause, and cleared only when focus returns while
     * visible.
     */
    private boolean isInBackground = false;
    /**
     * Main-looper handler for the delayed background check after a pause.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public AppStateModule(ReactApplicationContext reactContext) {
        super(reactContext);

        // Register activity lifecycle callbacks
        if (reactContext.getCurrentActivity() != null) {
            // Without an activity at construction, callbacks are registered only by
            // startMonitoring.
            Application app = reactContext.getCurrentActivity().getApplication();
            app.registerActivityLifecycleCallbacks(this);
        }
    }

    @ReactMethod
    public void startMonitoring() {
        Activity activity = getCurrentActivity();
        // With no activity, only an AppStateError event is sent and the monitoring state is left
        // unchanged.
        if (activity == null) {
            WritableMap error = Arguments.createMap();
            error.putString("error", "No current activity found");
            sendEvent("AppStateError", error);
            return;
        }

        // A second start replaces the listener it added before.
        if (currentActivity != null && focusChangeListener != null) {
            currentActivity.getWindow().getDecorView().getViewTreeObserver().removeOnWindowFocusChangeListener(focusChangeListener);
        }
        currentActivity = activity;
        setupWindowFocusListener(activity);
        // Registered here, once: the constructor registers only when an activity already exists,
        // and stopMonitoring unregisters them.
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        activity.getApplication().registerActivityLifecycleCallbacks(this);

        WritableMap response = Arguments.createMap();
        response.putString("status", "started");
        sendEvent("AppStateMonitoringStarted", response);
    }

    @ReactMethod
    public void stopMonitoring() {
        // Clearing currentActivity makes every lifecycle callback ignore later activities, since
        // none of them can equal null. The three flags are left as they are for a later start.
        if (currentActivity != null && focusChangeListener != null) {
            View decorView = currentActivity.getWindow().getDecorView();
            ViewTreeObserver observer = decorView.getViewTreeObserver();
            observer.removeOnWindowFocusChangeListener(focusChangeListener);
        }
        currentActivity = null;
        focusChangeListener = null;

        // The callbacks stay registered if there is no current activity at this moment.
        if (getCurrentActivity() != null) {
            Application app = getCurrentActivity().getApplication();
            app.unregisterActivityLifecycleCallbacks(this);
        }

        WritableMap response = Arguments.createMap();
        response.putString("status", "stopped");
        sendEvent("AppStateMonitoringStopped", response);
    }

    private void setupWindowFocusListener(Activity activity) {
        focusChangeListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                handleWindowFocusChange(hasFocus);
            }
        };

        View decorView = activity.getWindow().getDecorView();
        ViewTreeObserver observer = decorView.getViewTreeObserver();
        observer.addOnWindowFocusChangeListener(focusChangeListener);
    }

    /**
     * Worked case: a visible activity that loses focus reports multitask_or_system_overlay. When
     * focus returns while it is visible, it reports returned_from_background if the pause check
     * had set isInBackground, and otherwise returned_from_overlay. While hidden, no event is sent.
     */
    private void handleWindowFocusChange(boolean hasFocus) {
        hasWindowFocus = hasFocus;

        WritableMap params = Arguments.createMap();
        params.putBoolean("hasWindowFocus", hasFocus);
        params.putBoolean("isActivityVisible", isActivityVisible);
        params.putString("reason", hasFocus ? "focus_gained" : "focus_lost");

        // Only send event if activity is visible (not in background)
        if (!hasFocus && isActivityVisible) {
            params.putString("event", "multitask_or_system_overlay");
            sendEvent("RealAppStateChange", params);
        } else if (hasFocus && isActivityVisible) {
            // Focus returned - check if it was from background
            if (isInBackground) {
                params.putString("event", "returned_from_background");
                sendEvent("RealAppStateChange", params);
                // Cleared so a later return without a new background pause counts as an overlay
                // return.
                isInBackground = false;
            } else {
                params.putString("event", "returned_from_overlay");
                sendEvent("RealAppStateChange", params);
            }
        }
    }

    // Activity lifecycle callbacks
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // This is called when an activity is created
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // This is called when an activity becomes visible
        if (activity == currentActivity) {
            isActivityVisible = true;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // This is called when an activity is resumed (foreground)
        if (activity == currentActivity) {
            isActivityVisible = true;

            // Send resume event
            WritableMap params = Arguments.createMap();
            // Reports the last known focus value, which may still be false when resume arrives
            // before focus returns.
            params.putBoolean("hasWindowFocus", hasWindowFocus);
            params.putBoolean("isActivityVisible", true);
            params.putString("event", "activity_resumed");
            params.putString("reason", "activity_lifecycle");
            sendEvent("RealAppStateChange", params);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // This is called when an activity is paused
        if (activity == currentActivity) {
            isActivityVisible = false;
            // Report background only if still hidden and unfocused after a short delay
            handler.postDelayed(() -> {
                // Both flags are read when the check runs, so a resume or focus gain within the
                // 100 ms suppresses the background event.
                if (!isActivityVisible && !hasWindowFocus) {
                    isInBackground = true;

                    WritableMap params = Arguments.createMap();
                    params.putBoolean("hasWindowFocus", false);
                    params.putBoolean("isActivityVisible", false);
                    params.putString("event", "went_to_background");
                    params.putString("reason", "activity_lifecycle");
                    sendEvent("RealAppStateChange", params);
                }
            }, 100);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // This is called when an activity becomes invisible
        if (activity == currentActivity) {
            // Only hides the activity; the background event comes solely from the pause check.
            isActivityVisible = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // This is called when activity needs to save its state
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // This is called when an activity is destroyed
    }

    private void sendEvent(String eventName, WritableMap params) {
        // Emits through the JavaScript device event emitter under eventName, so listeners
        // subscribe by that string.
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @Override
    public String getName() {
        // This is the name under which JavaScript finds the module among the native modules.
        return MODULE_NAME;
    }
}
