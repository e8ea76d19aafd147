package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Realtime Database (not served): a location in the local tree. Writes land
 * at once, raise the listeners below them on the main thread, and return a completed Task.
 */
public class DatabaseReference extends Query {
    DatabaseReference(List<String> path) {
        super(path, null, null, null, 0);
    }

    /** The path may hold several segments, as in "a/b". */
    public DatabaseReference child(String path) {
        List<String> childPath = new ArrayList<>(this.path);
        childPath.addAll(Tree.split(path));
        return new DatabaseReference(childPath);
    }

    /** The last path segment, or null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** A POJO is stored as a map of its public fields and getters; null removes the value. */
    public Task<Void> setValue(Object value) {
        Tree.write(Collections.singletonMap(path, value));
        return Tasks.forResult(null);
    }

    /** Each key is a path below this location; all the values are written as one change. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> writes = new HashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            writes.put(child(entry.getKey()).path, entry.getValue());
        }
        Tree.write(writes);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void runTransaction(Transaction.Handler handler) {
        Tree.transaction(this, handler);
    }

    public static void goOnline() {
    }

    public static void goOffline() {
    }
}
