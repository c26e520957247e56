// Stand-in for React Native's WritableMap (React Native is not served): the values in the order put.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class WritableMap {
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public HashMap<String, Object> toHashMap() {
        return new HashMap<>(values);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
