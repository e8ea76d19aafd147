package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database (not served): receives the children of a location or
 * query as they are added, changed, removed or moved, on the main thread. previousChildName is the
 * key of the child just before this one in the query order, or null for the first. A child whose
 * place in the order changes is reported through onChildChanged; onChildMoved is not raised.
 */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
