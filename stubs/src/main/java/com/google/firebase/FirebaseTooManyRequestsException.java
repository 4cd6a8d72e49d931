// Stand-in for Firebase's FirebaseTooManyRequestsException: raised when a backend quota is exceeded.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
