/*
 * Stand-in for Firebase's RemoteMessage: Google's push service cannot be had here. It is made from
 * a delivered intent's extras the way FCM lays a message out: "from" is the sender; the extras
 * "gcm.notification.title" / "gcm.notification.body" are the notification part; every other
 * String extra, apart from FCM's own keys ("google.*", "gcm.*", "collapse_key", "message_type"),
 * is the data map. Only the members the app calls.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final String from;
    private final Map<String, String> data = new HashMap<String, String>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        from = extras.getString("from");
        for (String key : extras.keySet()) {
            String value = extras.getString(key);
            if (value != null && !key.equals("from") && !key.equals("collapse_key") && !key.equals("message_type")
                    && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, value);
            }
        }
        notification = extras.containsKey("gcm.notification.title") || extras.containsKey("gcm.notification.body")
                ? new Notification(extras.getString("gcm.notification.body")) : null;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** The notification part, or null when the message has none. */
    public Notification getNotification() {
        return notification;
    }

    /** A message's notification part; the app reads its body. */
    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
