// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid; served only as an AAR, and the
// servers are not rebuilt): this app instance's id. Its token is a random id made once per process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
