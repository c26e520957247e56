// Stand-in for React Native's DeviceEventManagerModule (React Native is not served): the host
// implements RCTDeviceEventEmitter to receive what modules emit.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
