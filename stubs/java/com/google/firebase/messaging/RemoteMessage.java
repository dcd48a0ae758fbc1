// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging; served only as
// an AAR, and the push servers are not rebuilt): one push, made from the data it carries and the body
// of its notification part (null when it has none).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, String notificationBody) {
        this.data = Collections.unmodifiableMap(new HashMap<String, String>(data));
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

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
