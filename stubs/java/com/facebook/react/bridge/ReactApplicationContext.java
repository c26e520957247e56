// Stand-in for React Native's ReactApplicationContext (React Native is not served): the host that
// creates it gives it the current activity and the event emitter that receives what modules emit.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactApplicationContext extends ContextWrapper {
    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter;
    private Activity currentActivity;

    public ReactApplicationContext(Context base, DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
        super(base);
        this.emitter = emitter;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public <T> T getJSModule(Class<T> type) {
        return type.cast(emitter);
    }
}
