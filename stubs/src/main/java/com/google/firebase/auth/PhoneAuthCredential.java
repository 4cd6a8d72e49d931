// Stand-in for Firebase Auth's PhoneAuthCredential: proof that a phone number was verified.
package com.google.firebase.auth;

public class PhoneAuthCredential {
    final String phoneNumber;

    PhoneAuthCredential(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String toString() {
        return "PhoneAuthCredential(" + phoneNumber + ")";
    }
}
