package io.realm;

/**
 * Stand-in for Realm (not served): the base of the objects the store keeps.
 */
public abstract class RealmObject {
}
