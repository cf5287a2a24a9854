// Stand-in for Firebase Cloud Messaging (firebase-messaging) written for this app: the service that receives messages and new tokens.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles MESSAGING_EVENT intents off the main thread: one with a new token goes to onNewToken, any
 * other is read as a RemoteMessage (see {@link RemoteMessage#RemoteMessage(android.os.Bundle)}).
 */
public class FirebaseMessagingService extends Service {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !FirebaseMessaging.ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        worker.execute(() -> {
            String token = intent.getStringExtra(FirebaseMessaging.EXTRA_NEW_TOKEN);
            if (token != null) onNewToken(token);
            else if (intent.getExtras() != null) onMessageReceived(new RemoteMessage(intent.getExtras()));
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
