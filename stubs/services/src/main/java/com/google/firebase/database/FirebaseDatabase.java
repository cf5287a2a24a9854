// Stand-in for Firebase Realtime Database (firebase-database) written for this app: one in-process tree per FirebaseApp.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Holds the tree of one app. A node is null (no data), a String, Long, Double or Boolean leaf, or a
 * TreeMap of children in key order. Writes apply at once; every listener whose value changed gets
 * the new value on the main Looper.
 */
public class FirebaseDatabase {
    private static final Map<FirebaseApp, FirebaseDatabase> INSTANCES = new IdentityHashMap<>();

    private final Object lock = new Object();
    private final List<Registration> registrations = new ArrayList<>();
    private Object root;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance(FirebaseApp app) {
        synchronized (INSTANCES) {
            FirebaseDatabase database = INSTANCES.get(app);
            if (database == null) {
                database = new FirebaseDatabase();
                INSTANCES.put(app, database);
            }
            return database;
        }
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Values.parsePath(path));
    }

    void write(List<String> path, Object value) {
        Object node = Values.toNode(value);
        synchronized (lock) {
            root = put(root, path, 0, node);
            for (Registration registration : registrations) {
                Object current = read(registration.query);
                if (!Objects.equals(current, registration.last)) {
                    registration.last = current;
                    post(registration, read(registration.query));
                }
            }
        }
    }

    void addListener(Query query, ValueEventListener listener, boolean once) {
        synchronized (lock) {
            Registration registration = new Registration(query, listener, once);
            registration.last = read(query);
            if (!once) registrations.add(registration);
            post(registration, read(query));
        }
    }

    void removeListener(Query query, ValueEventListener listener) {
        synchronized (lock) {
            Iterator<Registration> it = registrations.iterator();
            while (it.hasNext()) {
                Registration registration = it.next();
                if (registration.listener == listener && registration.query.sameAs(query)) {
                    registration.active = false;
                    it.remove();
                }
            }
        }
    }

    private void post(Registration registration, Object value) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (registration.active) {
                if (registration.once) registration.active = false;
                // No path in this stub ever calls onCancelled, whereas the real client calls it
                // when the server refuses or cancels a listener, for example on a permission
                // failure.
                registration.listener.onDataChange(new DataSnapshot(value));
            }
        });
    }

    /** The plain value (HashMap, ArrayList or leaf) that the query sees now. */
    private Object read(Query query) {
        Object node = root;
        for (String key : query.path) {
            node = node instanceof TreeMap ? ((TreeMap<?, ?>) node).get(key) : null;
        }
        if (query.limitToLast > 0 && node instanceof TreeMap) {
            TreeMap<String, Object> window = new TreeMap<>(Values.KEY_ORDER);
            for (Map.Entry<String, Object> entry : ((TreeMap<String, Object>) node).descendingMap().entrySet()) {
                if (window.size() == query.limitToLast) break;
                window.put(entry.getKey(), entry.getValue());
            }
            node = window;
        }
        return Values.toPlain(node);
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        TreeMap<String, Object> children = node instanceof TreeMap
                ? (TreeMap<String, Object>) node : new TreeMap<>(Values.KEY_ORDER);
        String key = path.get(index);
        Object child = put(children.get(key), path, index + 1, value);
        if (child == null) children.remove(key);
        else children.put(key, child);
        return children.isEmpty() ? null : children;
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean once;
        volatile boolean active = true;
        Object last;

        Registration(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }
}
