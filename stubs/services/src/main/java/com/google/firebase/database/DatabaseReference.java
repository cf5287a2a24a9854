// Stand-in for Firebase Realtime Database (firebase-database) written for this app: a path in the tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.List;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int[] lastRandom = new int[12];
    private static long lastTime;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, false, 0);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, Values.append(path, pathString));
    }

    /** A child with a new unique key; keys made later sort after keys made earlier. */
    public DatabaseReference push() {
        return new DatabaseReference(database, Values.append(path, nextPushKey()));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Replaces the data here; null removes it. Maps, lists, leaves and objects (by getters/fields). */
    public Task<Void> setValue(Object value) {
        database.write(path, value);
        return Tasks.forResult(null);
    }

    /** 8 characters of time in milliseconds, then 12 random ones, counted up within one millisecond. */
    private static synchronized String nextPushKey() {
        long now = Math.max(System.currentTimeMillis(), lastTime);
        if (now == lastTime) {
            int i = lastRandom.length - 1;
            while (i >= 0 && lastRandom[i] == PUSH_CHARS.length() - 1) lastRandom[i--] = 0;
            if (i >= 0) lastRandom[i]++;
            else now = ++lastTime;
        } else {
            lastTime = now;
            for (int i = 0; i < lastRandom.length; i++) lastRandom[i] = RANDOM.nextInt(PUSH_CHARS.length());
        }
        char[] key = new char[8 + lastRandom.length];
        long time = now;
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (time % PUSH_CHARS.length()));
            time /= PUSH_CHARS.length();
        }
        for (int i = 0; i < lastRandom.length; i++) key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(key);
    }
}
