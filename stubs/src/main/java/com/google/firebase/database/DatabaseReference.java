// Stand-in for the Firebase Realtime Database client: a location in the tree that can be written and run transactions on.
package com.google.firebase.database;

import java.util.Collections;
import java.util.List;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, null, false, null);
    }

    /** path may hold several keys: "a/b". */
    public DatabaseReference child(String path) {
        return new DatabaseReference(db, JsonTree.append(this.path, JsonTree.split(path)));
    }

    public DatabaseReference push() {
        return new DatabaseReference(db, JsonTree.append(path, Collections.singletonList(db.nextPushKey())));
    }

    /** null for the root. */
    public String getKey() {
        return JsonTree.lastKey(path);
    }

    /** Writes now; null deletes. Listeners hear about it on the main looper. */
    public void setValue(Object value) {
        db.write(path, JsonTree.fromObject(value));
    }

    /** Runs on the main looper over a copy of the current data, then writes a successful result. */
    public void runTransaction(final Transaction.Handler handler) {
        db.post(new Runnable() {
            @Override
            public void run() {
                MutableData data = new MutableData(new Object[]{db.read(path)}, Collections.<String>emptyList());
                Transaction.Result result = handler.doTransaction(data);
                boolean committed = result != null && result.data != null;
                if (committed) db.write(path, result.data.root());
                handler.onComplete(null, committed, new DataSnapshot(getKey(), db.read(path)));
            }
        });
    }
}
