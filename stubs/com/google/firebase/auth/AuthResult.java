package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's AuthResult (not served): the result of a sign-in, naming the user
 * that is now signed in.
 */
public interface AuthResult {
    FirebaseUser getUser();
}
