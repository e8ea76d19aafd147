package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database (not served): the error handed to a transaction's
 * onComplete when its doTransaction throws. The local tree has no server, so nothing else fails.
 */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
