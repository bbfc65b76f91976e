// Stand-in for Firebase instance id (push sign-up): hands out a token made on the device.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Push instance id. The token is a random UUID made once and kept for the life of the process.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private final String mToken = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    /**
     * Never null here, while Firebase returns null until its token is ready.
     */
    public String getToken() {
        return mToken;
    }
}
