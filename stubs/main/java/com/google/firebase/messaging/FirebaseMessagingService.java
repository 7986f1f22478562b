/*
 * Stand-in for Firebase messaging's service base class (Google's push service is not rebuilt):
 * a plain Service whose onMessageReceived / onNewToken the push service delivers to.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
