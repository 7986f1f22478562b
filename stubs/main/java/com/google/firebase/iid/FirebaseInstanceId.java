/*
 * Stand-in for Firebase instance id (Google's push service is not rebuilt): hands out this
 * device's push token, a random one made on first use; setToken replaces it as a refresh does
 * (null: the service can't be reached, and the task fails).
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static volatile String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public static void setToken(String newToken) {
        token = newToken;
    }

    public Task<InstanceIdResult> getInstanceId() {
        String t = token;
        if (t == null) {
            return new Task<>(null, new IOException("SERVICE_NOT_AVAILABLE"));
        }
        return new Task<>(new InstanceIdResult(t), null);
    }
}
