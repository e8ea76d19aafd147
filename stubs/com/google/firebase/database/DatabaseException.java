package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database (not served): thrown when a value cannot be converted to
 * the asked class, or when the seed file cannot be read.
 */
public class DatabaseException extends RuntimeException {
    DatabaseException(String message) {
        super(message);
    }

    DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
