// Stand-in for Firebase Storage's FirebaseStorage: a bucket kept on local disk under the app's
// files dir ("firebase-storage/<path>"), one per default FirebaseApp.
package com.google.firebase.storage;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.util.concurrent.Callable;

public class FirebaseStorage {
    private final FirebaseApp app;

    private FirebaseStorage(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseStorage getInstance() {
        final FirebaseApp app = FirebaseApp.getInstance();
        return app.getOrCreate(FirebaseStorage.class, new Callable<FirebaseStorage>() {
            @Override
            public FirebaseStorage call() {
                return new FirebaseStorage(app);
            }
        });
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    Context context() {
        return app.getApplicationContext();
    }
}
