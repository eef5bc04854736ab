// Stand-in for Firebase's DataSnapshot: an unchanging view of a location (or query result) of the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Node node;

    DataSnapshot(DatabaseReference ref, Node node) {
        this.ref = ref;
        this.node = node;
    }

    /** For a query: true when any child matches. */
    public boolean exists() {
        return !node.isEmpty();
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** String, Long, Double, Boolean, Map or List (array-like children), or null. */
    public Object getValue() {
        return node.toPlain();
    }

    /** Numbers convert to the requested type; beans are read through their setters or fields. */
    public <T> T getValue(Class<T> valueType) {
        return node.to(valueType);
    }

    public Object getPriority() {
        return node.priority;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), node.child(Node.join("", path)));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    /** In key order, or in the query's order for a query result. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> list = new ArrayList<>();
        if (node.children != null) node.children.forEach((k, c) -> list.add(new DataSnapshot(ref.child(k), c)));
        return list;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
