// Stand-in for Firebase Cloud Messaging's RemoteMessage (the SDK needs Google Play services and Google's
// servers): reads a push's fields from the key/value pairs that its Builder collects, as FCM delivers them.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> values;

    private RemoteMessage(Map<String, String> values) {
        this.values = values;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from") && !key.equals("message_type")) {
                data.put(key, entry.getValue());
            }
        }
        return data;
    }

    public String getMessageId() {
        return values.get("google.message_id");
    }

    public long getSentTime() {
        // A value that is not a number throws here, where Firebase returns 0.
        return Long.parseLong(values.getOrDefault("google.sent_time", "0"));
    }

    public String getSenderId() {
        return values.get("google.c.sender.id");
    }

    public String getMessageType() {
        return values.get("message_type");
    }

    public String getFrom() {
        return values.get("from");
    }

    public String getTo() {
        return values.get("google.to");
    }

    /** 1 for "high", 2 for "normal", 0 when the push names no priority. */
    public int getPriority() {
        String priority = values.get("google.priority");
        return "high".equals(priority) ? 1 : "normal".equals(priority) ? 2 : 0;
    }

    public int getTtl() {
        // A value that is not a number throws here, where Firebase returns 0.
        return Integer.parseInt(values.getOrDefault("google.ttl", "0"));
    }

    public Notification getNotification() {
        return values.containsKey("gcm.notification.e") ? new Notification() : null;
    }

    public class Notification {
        public String getTitle() {
            return values.get("gcm.notification.title");
        }

        public String getBody() {
            return values.get("gcm.notification.body");
        }

        public String getChannelId() {
            return values.get("gcm.notification.android_channel_id");
        }
    }

    public static class Builder {
        private final Map<String, String> values = new HashMap<>();

        public Builder(String to) {
            values.put("google.to", to);
        }

        public Builder addData(String key, String value) {
            values.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(new HashMap<>(values));
        }
    }
}
