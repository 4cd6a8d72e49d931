// Stand-in for the Firebase Realtime Database client: the data a transaction reads and changes; children are views into it.
package com.google.firebase.database;

import java.util.Collections;
import java.util.List;

public class MutableData {
    private final Object[] box; // box[0]: the root of the transaction's private tree
    private final List<String> path;

    MutableData(Object[] box, List<String> path) {
        this.box = box;
        this.path = path;
    }

    Object root() {
        return box[0];
    }

    public MutableData child(String path) {
        return new MutableData(box, JsonTree.append(this.path, JsonTree.split(path)));
    }

    public Object getValue() {
        return JsonTree.deepCopy(JsonTree.get(box[0], path));
    }

    public <T> T getValue(Class<T> valueType) {
        return JsonTree.toObject(JsonTree.get(box[0], path), valueType);
    }

    public void setValue(Object value) {
        box[0] = JsonTree.set(box[0], path, JsonTree.fromObject(value));
    }
}
