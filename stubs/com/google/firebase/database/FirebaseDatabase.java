// Stand-in for Firebase's FirebaseDatabase: one in-memory tree per process, started from the classpath resource seed.json.
package com.google.firebase.database;

import com.google.firebase.auth.FirebaseAuth;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

/**
 * Writes apply at once; continuous value listeners whose result changed are then called synchronously on
 * the writing thread (a listener's first call happens on the registering thread), so tests are deterministic.
 */
public class FirebaseDatabase {
    private static final String SEED = "seed.json";
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private volatile Node root = loadSeed();
    private final CopyOnWriteArrayList<Listening> listenings = new CopyOnWriteArrayList<>();
    private long lastPushTime;
    private long pushCount;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Node.join("", path));
    }

    /** Test seam: drops all listeners, reloads seed.json into a fresh tree and signs the seed user back in. */
    public static void resetForTests() {
        INSTANCE.listenings.clear();
        INSTANCE.root = loadSeed();
        FirebaseAuth.resetForTests();
    }

    private static Node loadSeed() {
        try (InputStream in = FirebaseDatabase.class.getClassLoader().getResourceAsStream(SEED)) {
            return in == null ? Node.EMPTY : Node.fromJson(Node.MAPPER.readTree(in));
        } catch (IOException e) {
            throw new DatabaseException("Cannot read " + SEED, e);
        }
    }

    Node root() {
        return root;
    }

    /** Applies one atomic change to the tree, then calls the continuous listeners whose data changed. */
    void write(UnaryOperator<Node> change) {
        synchronized (this) {
            root = change.apply(root);
        }
        for (Listening l : listenings) l.check(false);
    }

    void listen(Query query, ValueEventListener listener) {
        Listening l = new Listening(query, listener);
        listenings.add(l);
        l.check(true);
    }

    void unlisten(String path, ValueEventListener listener) {
        listenings.removeIf(l -> {
            boolean match = l.listener == listener && l.query.path.equals(path);
            if (match) l.active = false;
            return match;
        });
    }

    /** Firebase-like push ids: 8 chars of time then 12 of a counter, so ids are unique and sort by creation. */
    synchronized String nextPushKey() {
        lastPushTime = Math.max(System.currentTimeMillis(), lastPushTime);
        return encode(lastPushTime, 8) + encode(pushCount++, 12);
    }

    private static String encode(long v, int len) {
        char[] c = new char[len];
        for (int i = len - 1; i >= 0; i--, v >>>= 6) c[i] = PUSH_CHARS.charAt((int) (v & 63));
        return new String(c);
    }

    private final class Listening {
        final Query query;
        final ValueEventListener listener;
        volatile boolean active = true;
        Node location; // the node at the query's path when last seen: unchanged reference, unchanged data
        Node last;

        Listening(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }

        /** Calls the listener on its first check, later only when the result changed. */
        void check(boolean first) {
            Node r = root, now;
            synchronized (this) {
                if (!active || !first && r.child(query.path) == location) return;
                location = r.child(query.path);
                now = query.eval(r);
                if (!first && now.equals(last)) return;
                last = now;
            }
            listener.onDataChange(new DataSnapshot(query.getRef(), now));
        }
    }
}
