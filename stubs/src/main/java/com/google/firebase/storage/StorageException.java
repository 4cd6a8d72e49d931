// Stand-in for Firebase Storage's StorageException: an upload or lookup failed.
package com.google.firebase.storage;

import com.google.firebase.FirebaseException;

public class StorageException extends FirebaseException {
    public StorageException(String message) {
        super(message);
    }
}
