package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database (not served): the value a transaction reads and replaces;
 * what setValue leaves here is written to the tree when the transaction succeeds.
 */
public class MutableData {
    Object node;

    MutableData(Object node) {
        this.node = node;
    }

    public <T> T getValue(Class<T> valueType) {
        return Tree.toObject(node, valueType);
    }

    public void setValue(Object value) {
        node = Tree.normalize(value);
    }
}
