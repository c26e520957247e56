// Stand-in for React Native's ReactContextBaseJavaModule (React Native is not served).
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    /**
     * A null context is returned as is in this stub, unlike React Native, which throws.
     */
    protected final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }

    protected final Activity getCurrentActivity() {
        return reactContext.getCurrentActivity();
    }

    public abstract String getName();
}
