// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which needs Google Play services
// on the device and Google's servers: a Service that hands each intent it is started with to handleIntent.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs handleIntent on the calling thread; Firebase uses a background thread.
        handleIntent(intent);
        return START_NOT_STICKY;
    }

    /** Firebase turns the intent into a RemoteMessage here; NotificationService overrides it and does that itself. */
    public void handleIntent(Intent intent) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
