/*
 * Stand-in for Firebase's FirebaseMessagingService: Google's push service cannot be had here.
 * Delivery is what FCM does on the device: the service is started with an intent, whose extras
 * become a RemoteMessage handed to onMessageReceived (see RemoteMessage for the layout of the
 * extras).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onMessageReceived(new RemoteMessage(intent.getExtras()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
