// Stand-in for Firebase's DatabaseReference: a location in the in-memory tree and the writes to it.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

/** Writes apply synchronously and return completed tasks; null deletes, beans are stored as Firebase would. */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(db, Node.join(this.path, path));
    }

    public DatabaseReference push() {
        return child(db.nextPushKey());
    }

    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(db, path.substring(0, Math.max(path.lastIndexOf('/'), 0)));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Replaces the data here (and its priority). */
    public Task<Void> setValue(Object value) {
        Node node = Node.of(value);
        db.write(root -> root.with(path, node));
        return Tasks.forResult(null);
    }

    public Task<Void> setValue(Object value, Object priority) {
        Node node = Node.of(value).withPriority(priority);
        db.write(root -> root.with(path, node));
        return Tasks.forResult(null);
    }

    /** Keys may be deep paths ("a/b"); all of them are written in one change. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Node> nodes = new LinkedHashMap<>();
        update.forEach((k, v) -> nodes.put(Node.join(path, k), Node.of(v)));
        db.write(root -> {
            for (Map.Entry<String, Node> e : nodes.entrySet()) root = root.with(e.getKey(), e.getValue());
            return root;
        });
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Has no effect where there is no data. */
    public Task<Void> setPriority(Object priority) {
        Object p = Node.priority(priority);
        db.write(root -> root.with(path, root.child(path).withPriority(p)));
        return Tasks.forResult(null);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseReference && ((DatabaseReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "https://stand-in.firebaseio.com/" + path;
    }
}
