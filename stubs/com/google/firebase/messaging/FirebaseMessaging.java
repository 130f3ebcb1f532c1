/*
 * Stand-in for Firebase Cloud Messaging's client (no messaging service here): one device token
 * for the process, and the topics this device is subscribed to, kept in memory.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    /**
     * A new random token is made at each process start, whereas the real token persists across
     * launches until it is rotated.
     */
    private final String token = UUID.randomUUID().toString();
    private final Set<String> topics = new TreeSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return Task.forResult(token);
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Task.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Task.forResult(null);
    }
}
