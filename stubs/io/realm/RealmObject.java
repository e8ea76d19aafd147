package io.realm;

/**
 * Stand-in for Realm (not served): the base of the objects the store keeps. An object read from or
 * copied into a Realm knows the Realm and the row it came from, so that it can delete that row.
 */
public abstract class RealmObject {
    transient Realm realm;
    transient String row;

    /** Removes this object's row; only inside a transaction of the Realm it came from. */
    public final void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("Only objects read from or copied into a Realm can be deleted.");
        }
        realm.delete(this);
    }
}
