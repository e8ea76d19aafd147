package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database (not served): receives the value at a location or query,
 * on the main thread.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
