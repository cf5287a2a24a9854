// Stand-in for Firebase Cloud Messaging (firebase-messaging) written for this app: one received message.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String FROM = "from", SENT_TIME = "sent_time", DATA = "data";
    private static final String TITLE = "notification.title", BODY = "notification.body";

    private final Bundle bundle;

    /** Reads a message laid out as {@link Builder} writes it: from, sent_time, a data Bundle, notification.title/body. */
    public RemoteMessage(Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        Bundle extras = bundle.getBundle(DATA);
        if (extras != null) {
            for (String key : extras.keySet()) data.put(key, extras.getString(key));
        }
        return data;
    }

    /** Null for a data-only message. */
    public Notification getNotification() {
        if (!bundle.containsKey(TITLE) && !bundle.containsKey(BODY)) return null;
        return new Notification(bundle.getString(TITLE), bundle.getString(BODY));
    }

    public String getFrom() {
        return bundle.getString(FROM);
    }

    public long getSentTime() {
        return bundle.getLong(SENT_TIME);
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        @Override
        public String toString() {
            return "Notification{title=" + title + ", body=" + body + "}";
        }
    }

    /** Builds a message to hand to a FirebaseMessagingService, e.g. in a test. */
    public static class Builder {
        private final Bundle bundle = new Bundle();
        private final Bundle data = new Bundle();

        /** {@code from} is the sender the message will report, e.g. "/topics/maintenance". */
        public Builder(String from) {
            bundle.putString(FROM, from);
        }

        public Builder addData(String key, String value) {
            data.putString(key, value);
            return this;
        }

        public Builder setData(Map<String, String> values) {
            data.clear();
            for (Map.Entry<String, String> entry : values.entrySet()) data.putString(entry.getKey(), entry.getValue());
            return this;
        }

        public Builder setNotification(String title, String body) {
            bundle.putString(TITLE, title);
            bundle.putString(BODY, body);
            return this;
        }

        public RemoteMessage build() {
            Bundle message = new Bundle(bundle);
            message.putBundle(DATA, new Bundle(data));
            message.putLong(SENT_TIME, System.currentTimeMillis());
            return new RemoteMessage(message);
        }
    }
}
