package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Remote Config (not served): there is no server and the app reads no
 * value, so it keeps the settings that the app gives it. A fetch completes at once and brings no
 * new values; activateFetched reports whether a fetch was waiting to be activated.
 */
public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig instance;

    private boolean fetchWaiting;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** A null settings object leaves the current settings in force. */
    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        if (settings != null) {
            this.settings = settings;
        }
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        final FirebaseRemoteConfigSettings current = settings;
        return new FirebaseRemoteConfigInfo() {
            @Override
            public FirebaseRemoteConfigSettings getConfigSettings() {
                return current;
            }
        };
    }

    /** The app reads no value, so the defaults resource is only noted. */
    public void setDefaults(int resourceId) {
        Log.d(TAG, "defaults: " + resourceId);
    }

    /** Completes at once: there is no server, so nothing new is fetched. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        synchronized (this) {
            fetchWaiting = true;
        }
        return Tasks.forResult(null);
    }

    /** True when a fetch was waiting; the values stay the defaults. */
    public synchronized boolean activateFetched() {
        boolean activated = fetchWaiting;
        fetchWaiting = false;
        return activated;
    }
}
