// Stand-in for the Firebase Realtime Database client: callbacks for value reads.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
