// Stands in for com.google.firebase.messaging.RemoteMessage (Firebase, not served): a plain stand-in. The caller,
// doing Firebase's part, builds a message from its data: new RemoteMessage(Map.of("key", "value")).
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
