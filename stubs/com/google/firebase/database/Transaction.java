package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database (not served): a read-modify-write at one location. The
 * handler's doTransaction runs against the local tree under its lock, so it runs once and commits
 * unless it throws; onComplete follows on the main thread.
 */
public class Transaction {
    private Transaction() {
    }

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final MutableData data;

        Result(MutableData data) {
            this.data = data;
        }
    }

    public static Result success(MutableData data) {
        return new Result(data);
    }
}
