// Stand-in for Firebase's Query: ordering and range filters over the in-memory tree, and value listeners.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Firebase's order (see Node.compareValues), ties by key; inclusive bounds; synchronous listeners (see FirebaseDatabase). */
public class Query {
    private enum Order { CHILD, PRIORITY }

    final FirebaseDatabase db;
    final String path;
    private final Order order;
    private final String orderPath;
    private final boolean hasStart, hasEnd;
    private final Object start, end;

    Query(FirebaseDatabase db, String path) {
        this(db, path, null, null, false, null, false, null);
    }

    private Query(FirebaseDatabase db, String path, Order order, String orderPath,
                  boolean hasStart, Object start, boolean hasEnd, Object end) {
        this.db = db;
        this.path = path;
        this.order = order;
        this.orderPath = orderPath;
        this.hasStart = hasStart;
        this.start = start;
        this.hasEnd = hasEnd;
        this.end = end;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public Query orderByChild(String path) {
        return new Query(db, this.path, Order.CHILD, Node.join("", path), hasStart, start, hasEnd, end);
    }

    public Query orderByPriority() {
        return new Query(db, path, Order.PRIORITY, null, hasStart, start, hasEnd, end);
    }

    public Query startAt(String value) { return range(true, false, value); }
    public Query endAt(String value) { return range(false, true, value); }
    public Query equalTo(String value) { return range(true, true, value); }

    private Query range(boolean s, boolean e, Object value) {
        return new Query(db, path, order, orderPath, hasStart || s, s ? value : start, hasEnd || e, e ? value : end);
    }

    /** Nothing to keep: the tree is local. */
    public void keepSynced(boolean keepSynced) {
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listener.onDataChange(new DataSnapshot(getRef(), eval(db.root())));
    }

    /** Called now, then after every write that changes this query's result, until removed. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener);
        return listener;
    }

    /** Removes this listener from every query at this location. */
    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(path, listener);
    }

    /** The location itself, or its matching children in order. */
    Node eval(Node root) {
        Node at = root.child(path);
        if (order == null && !hasStart && !hasEnd) return at;
        if (at.children == null) return at;
        List<Map.Entry<String, Node>> kept = new ArrayList<>();
        for (Map.Entry<String, Node> e : at.children.entrySet()) {
            Object v = indexed(e.getValue());
            if ((!hasStart || Node.compareValues(v, start) >= 0) && (!hasEnd || Node.compareValues(v, end) <= 0))
                kept.add(e);
        }
        kept.sort((a, b) -> {
            int c = Node.compareValues(indexed(a.getValue()), indexed(b.getValue()));
            return c != 0 ? c : Node.KEYS.compare(a.getKey(), b.getKey());
        });
        Map<String, Node> m = new LinkedHashMap<>();
        for (Map.Entry<String, Node> e : kept) m.put(e.getKey(), e.getValue());
        return m.isEmpty() ? Node.EMPTY : new Node(null, m, at.priority);
    }

    /** The value a child is ordered by; without orderBy Firebase ranges apply to priorities. */
    private Object indexed(Node child) {
        if (order != Order.CHILD) return child.priority;
        Node n = child.child(orderPath);
        return n.children != null ? n : n.value;
    }
}
