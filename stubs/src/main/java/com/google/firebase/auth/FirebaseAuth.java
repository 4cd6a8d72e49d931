// Stand-in for Firebase Auth's FirebaseAuth (the sign-in service): signs in with a phone credential at
// once. The signed-in user belongs to the default FirebaseApp, so each new app (each test) starts
// signed out.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.concurrent.Callable;

public class FirebaseAuth {
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        final FirebaseApp app = FirebaseApp.getInstance();
        return app.getOrCreate(FirebaseAuth.class, new Callable<FirebaseAuth>() {
            @Override
            public FirebaseAuth call() {
                return new FirebaseAuth();
            }
        });
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        currentUser = new FirebaseUser(credential.phoneNumber);
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
