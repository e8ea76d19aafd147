package io.realm;

/**
 * Stand-in for Realm (not served): names the store file, "default.realm" unless told otherwise.
 */
public final class RealmConfiguration {
    final String fileName;

    private RealmConfiguration(String fileName) {
        this.fileName = fileName;
    }

    public static final class Builder {
        public RealmConfiguration build() {
            return new RealmConfiguration("default.realm");
        }
    }
}
