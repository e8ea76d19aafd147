package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.UUID;

/**
 * Stand-in for Firebase Auth (not served): sign-in happens locally and the signed-in user is kept
 * for the process. Anonymous sign-in makes a user with a new random uid (kept while that user
 * stays signed in); a Google credential signs in the user it names. The returned tasks are
 * already complete.
 */
public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        synchronized (this) {
            if (currentUser == null || !currentUser.isAnonymous()) {
                String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
                currentUser = new FirebaseUser(uid, true, null, null, null);
            }
            return Tasks.forResult(resultFor(currentUser));
        }
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user;
        try {
            user = credential.toUser();
        } catch (FirebaseException e) {
            return Tasks.forException(e);
        }
        synchronized (this) {
            currentUser = user;
        }
        return Tasks.forResult(resultFor(user));
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private static AuthResult resultFor(final FirebaseUser user) {
        return new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        };
    }
}
