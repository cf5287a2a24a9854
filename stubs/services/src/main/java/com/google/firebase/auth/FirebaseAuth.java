// Stand-in for Firebase Authentication (firebase-auth) written for this app: anonymous sign-in kept on the device.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final Map<FirebaseApp, FirebaseAuth> INSTANCES = new IdentityHashMap<>();

    private final FirebaseApp app;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseAuth getInstance(FirebaseApp app) {
        synchronized (INSTANCES) {
            FirebaseAuth auth = INSTANCES.get(app);
            if (auth == null) {
                auth = new FirebaseAuth(app);
                INSTANCES.put(app, auth);
            }
            return auth;
        }
    }

    /** Signs in as the anonymous user of this install, making one with a new uid the first time. */
    public synchronized Task<AuthResult> signInAnonymously() {
        SharedPreferences prefs = app.getApplicationContext()
                .getSharedPreferences("firebase_auth_" + app.getName(), Context.MODE_PRIVATE);
        String uid = prefs.getString("anonymous_uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
            prefs.edit().putString("anonymous_uid", uid).apply();
        }
        FirebaseUser user = new FirebaseUser(uid);
        return Tasks.forResult(() -> user);
    }
}
