/*
 * Plain stand-in for Firebase Cloud Messaging's service
 * (com.google.firebase.messaging.FirebaseMessagingService). On a phone, Google Play services starts
 * the app's subclass for each message and calls onMessageReceived. Here there is no push service:
 * whoever delivers a message (the example host's push line, a test) starts the service and calls it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    /** Called for each message that arrives for this app. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
