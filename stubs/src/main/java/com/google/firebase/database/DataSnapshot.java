// Stand-in for the Firebase Realtime Database client: an immutable copy of the data at a location.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** Maps, Lists, String, Long, Double or Boolean; null when there is no data. */
    public Object getValue() {
        return JsonTree.deepCopy(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return JsonTree.toObject(value, valueType);
    }

    public long getChildrenCount() {
        return JsonTree.children(value).size();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> child : JsonTree.children(value).entrySet()) {
            children.add(new DataSnapshot(child.getKey(), child.getValue()));
        }
        return children;
    }
}
