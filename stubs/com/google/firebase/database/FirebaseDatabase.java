package com.google.firebase.database;

import java.util.Collections;

/**
 * Stand-in for Firebase Realtime Database (not served): the database is a JSON tree held in memory
 * for the run. It is seeded once, on the first getInstance(), from the Firebase JSON export named
 * by the system property {@code firebase.database.seed} (empty when unset or missing). Connection
 * and persistence calls change nothing, since there is no server to reach.
 */
public class FirebaseDatabase {
    private static final String SEED_PROPERTY = "firebase.database.seed";
    private static FirebaseDatabase instance;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            Tree.seed(System.getProperty(SEED_PROPERTY));
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public void setPersistenceEnabled(boolean enabled) {
    }

    public void goOnline() {
    }

    public void goOffline() {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    /** Path segments are split at '/'; ".info/serverTimeOffset" reads 0.0, the local clock. */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(Tree.split(path));
    }
}
