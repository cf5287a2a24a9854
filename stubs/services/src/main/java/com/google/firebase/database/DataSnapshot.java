// Stand-in for Firebase Realtime Database (firebase-database) written for this app: the value seen by a listener.
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** Null when there is no data; a HashMap for children (an ArrayList when keyed 0, 1, 2...), else a leaf. */
    public Object getValue() {
        return value;
    }
}
