// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: keeps this device's topic subscriptions
// for the default FirebaseApp (no server is told). getTopics() is a test hook, not real API.
package com.google.firebase.messaging;

import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

public class FirebaseMessaging {
    private final Set<String> topics = new TreeSet<>();

    public static FirebaseMessaging getInstance() {
        final FirebaseApp app = FirebaseApp.getInstance();
        return app.getOrCreate(FirebaseMessaging.class, new Callable<FirebaseMessaging>() {
            @Override
            public FirebaseMessaging call() {
                return new FirebaseMessaging();
            }
        });
    }

    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }

    public synchronized Set<String> getTopics() {
        return Collections.unmodifiableSet(new TreeSet<>(topics));
    }
}
