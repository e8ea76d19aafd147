package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * Stand-in for Firebase Auth's AuthCredential (not served): a credential that
 * FirebaseAuth.signInWithCredential turns into the user it names.
 */
public abstract class AuthCredential {
    AuthCredential() {
    }

    /** The user this credential names, or a FirebaseException when it names none. */
    abstract FirebaseUser toUser() throws FirebaseException;
}
