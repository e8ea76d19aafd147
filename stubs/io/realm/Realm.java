package io.realm;

import android.content.Context;

/**
 * Stand-in for Realm (not served): a small object store kept in the app's files.
 */
public final class Realm {
    private static Context appContext;
    private static RealmConfiguration defaultConfiguration;

    private Realm() {
    }

    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }
}
