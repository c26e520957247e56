// Stands in for com.google.firebase.iid.FirebaseInstanceId (Firebase, not served): a plain stand-in. The caller,
// doing Firebase's part, sets the token with FirebaseInstanceId.getInstance().setToken("..."); with none set,
// getToken throws IOException, as Firebase does when it cannot get one.
package com.google.firebase.iid;

import java.io.IOException;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken(String senderId, String scope) throws IOException {
        if (token == null) {
            throw new IOException("No token for " + senderId + " (" + scope + ")");
        }
        return token;
    }
}
