package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config (not served): there is no server, so the values are the
 * defaults read from the app's {@code <defaultsMap>} xml resource (through the context that
 * FirebaseApp.initializeApp received). A fetch completes at once and brings no new values;
 * activateFetched reports whether a fetch was waiting to be activated.
 */
public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<String, String>();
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

    /** Replaces the defaults with the key/value entries of the given xml resource. */
    public void setDefaults(int resourceId) {
        Map<String, String> read = new HashMap<String, String>();
        XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    } else if ("value".equals(tag)) {
                        value = "";
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText().trim();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null && value != null) {
                        read.put(key, value);
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "Could not read the defaults resource " + resourceId, e);
            return;
        } finally {
            parser.close();
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(read);
        }
        Log.d(TAG, "defaults: " + read.keySet());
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
