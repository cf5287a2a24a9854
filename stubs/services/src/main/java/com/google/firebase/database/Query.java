// Stand-in for Firebase Realtime Database (firebase-database) written for this app: a location with an optional window.
package com.google.firebase.database;

import java.util.List;

/** Children are always kept in key order here, so orderByKey only marks the query as ordered. */
public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    final boolean orderByKey;
    final int limitToLast;

    Query(FirebaseDatabase database, List<String> path, boolean orderByKey, int limitToLast) {
        this.database = database;
        this.path = path;
        this.orderByKey = orderByKey;
        this.limitToLast = limitToLast;
    }

    public Query orderByKey() {
        return new Query(database, path, true, limitToLast);
    }

    /** Keeps only the last {@code limit} children in key order. */
    public Query limitToLast(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("Limit must be a positive integer");
        return new Query(database, path, orderByKey, limit);
    }

    /** Called once now with the current value and again on every change, on the main thread. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(this, listener);
    }

    boolean sameAs(Query other) {
        return database == other.database && path.equals(other.path)
                && orderByKey == other.orderByKey && limitToLast == other.limitToLast;
    }
}
