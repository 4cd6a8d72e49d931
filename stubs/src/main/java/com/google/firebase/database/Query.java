// Stand-in for the Firebase Realtime Database client: reads, value listeners (added and removed), with orderByChild(..).equalTo(..) filtering.
package com.google.firebase.database;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final String orderByChild;
    private final boolean filtered;
    private final String equalTo;

    Query(FirebaseDatabase db, List<String> path, String orderByChild, boolean filtered, String equalTo) {
        this.db = db;
        this.path = path;
        this.orderByChild = orderByChild;
        this.filtered = filtered;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String path) {
        return new Query(db, this.path, path, false, null);
    }

    /** Keeps the children whose orderByChild value, as a string, equals value (null: children without it). */
    public Query equalTo(String value) {
        return new Query(db, path, orderByChild, true, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addListener(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.removeListener(listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.deliver(this, listener);
    }

    /** The data as it is now, filtered; children stay in key order. */
    DataSnapshot snapshot() {
        Object value = db.read(path);
        if (filtered) {
            Map<String, Object> matches = new TreeMap<>(JsonTree.KEY_ORDER);
            List<String> childPath = orderByChild == null ? Collections.<String>emptyList() : JsonTree.split(orderByChild);
            for (Map.Entry<String, Object> child : JsonTree.children(value).entrySet()) {
                Object v = JsonTree.get(child.getValue(), childPath);
                if (v == null ? equalTo == null : String.valueOf(v).equals(equalTo)) {
                    matches.put(child.getKey(), child.getValue());
                }
            }
            value = matches.isEmpty() ? null : matches;
        }
        return new DataSnapshot(JsonTree.lastKey(path), value);
    }
}
