// Stand-in for React Native's Arguments (React Native is not served).
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableMap();
    }
}
