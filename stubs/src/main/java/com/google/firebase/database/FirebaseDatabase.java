// Stand-in for the Firebase Realtime Database client: one in-memory JSON tree per FirebaseApp, seeded from a JSON file.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class FirebaseDatabase {
    private Object root;
    private final List<Map.Entry<Query, ValueEventListener>> listeners = new ArrayList<>();
    private long lastPushMillis;
    private long pushCounter;

    private FirebaseDatabase(Object root) {
        this.root = root;
    }

    public static FirebaseDatabase getInstance() {
        return FirebaseApp.getInstance().getOrCreate(FirebaseDatabase.class, new Callable<FirebaseDatabase>() {
            @Override
            public FirebaseDatabase call() throws IOException {
                // Reads its starting data from a local JSON file named by that system property and
                // keeps it only in memory, whereas the real client syncs with the server.
                File seed = new File(System.getProperty("firebase.database.seed", "src/main/assets/database.json"));
                if (!seed.isFile()) return new FirebaseDatabase(null);
                try (Reader reader = Files.newBufferedReader(seed.toPath(), StandardCharsets.UTF_8)) {
                    return new FirebaseDatabase(JsonTree.fromJson(JsonParser.parseReader(reader)));
                }
            }
        });
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, JsonTree.split(path));
    }

    /** A private deep copy of the data at path. */
    synchronized Object read(List<String> path) {
        return JsonTree.deepCopy(JsonTree.get(root, path));
    }

    /** Writes tree-form value at path and notifies every value listener at, above or below it. */
    synchronized void write(List<String> path, Object value) {
        root = JsonTree.set(root, path, value);
        for (Map.Entry<Query, ValueEventListener> entry : listeners) {
            List<String> at = entry.getKey().path;
            int n = Math.min(at.size(), path.size());
            if (at.subList(0, n).equals(path.subList(0, n))) deliver(entry.getKey(), entry.getValue());
        }
    }

    synchronized void addListener(Query query, ValueEventListener listener) {
        listeners.add(new AbstractMap.SimpleEntry<>(query, listener));
        deliver(query, listener);
    }

    /**
     * Drops this listener from every query it was added to, while the real removeEventListener
     * only detaches it from the query it is called on.
     */
    synchronized void removeListener(ValueEventListener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i).getValue() == listener) listeners.remove(i);
        }
    }

    /** Posts onDataChange with the query's data as it is now. */
    void deliver(Query query, final ValueEventListener listener) {
        final DataSnapshot snapshot = query.snapshot();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A key that sorts after every key pushed before it. */
    synchronized String nextPushKey() {
        lastPushMillis = Math.max(lastPushMillis, System.currentTimeMillis());
        return String.format("-%013d%06d", lastPushMillis, pushCounter++);
    }
}
