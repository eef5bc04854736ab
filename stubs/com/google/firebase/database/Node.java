// Stand-in for Firebase's internal data nodes and bean mapper (CustomClassMapper): immutable nodes plus Jackson.
package com.google.firebase.database;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Pattern;

/** A node never changes once built: a write builds new nodes along its path, so snapshots share the tree. */
final class Node {
    static final Node EMPTY = new Node(null, null, null);
    private static final Pattern INT_KEY = Pattern.compile("0|-?[1-9]\\d{0,8}");
    private static final Pattern BAD_KEY = Pattern.compile(".*[.#$\\[\\]/\\x00-\\x1F\\x7F].*");

    /** Firebase's key order: keys that are 32-bit integers first, numerically, then the others as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        boolean ia = INT_KEY.matcher(a).matches(), ib = INT_KEY.matcher(b).matches();
        if (ia && ib) return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
        return ia ? -1 : ib ? 1 : a.compareTo(b);
    };

    /**
     * Unknown enum names are read as null here, while Firebase's own bean mapper throws a
     * DatabaseException for them.
     */
    static final ObjectMapper MAPPER = JsonMapper.builder()
            .annotationIntrospector(new Introspector())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .serializationInclusion(JsonInclude.Include.NON_NULL)
            .build();

    final Object value;               // leaf: String, Long, Double or Boolean
    final Map<String, Node> children; // branch: non-empty, in key order (query results: in query order)
    final Object priority;            // null, Double or String

    Node(Object value, Map<String, Node> children, Object priority) {
        this.value = value;
        this.children = children;
        this.priority = priority;
    }

    boolean isEmpty() {
        return value == null && children == null;
    }

    /** EMPTY when missing. */
    Node child(String path) {
        Node n = this;
        for (String seg : split(path)) {
            Node c = n.children == null ? null : n.children.get(seg);
            if (c == null) return EMPTY;
            n = c;
        }
        return n;
    }

    /** Empty nodes disappear, and so do parents left empty. */
    Node with(String path, Node node) {
        return with(split(path), 0, node);
    }

    private Node with(String[] segs, int i, Node node) {
        if (i == segs.length) return node;
        Node old = child(segs[i]);
        Node now = old.with(segs, i + 1, node);
        if (now == old) return this;
        TreeMap<String, Node> m = new TreeMap<>(KEYS);
        if (children != null) m.putAll(children);
        if (now.isEmpty()) m.remove(segs[i]);
        else m.put(segs[i], now);
        return m.isEmpty() ? EMPTY : new Node(null, m, priority);
    }

    /** An empty node carries no priority. */
    Node withPriority(Object p) {
        return isEmpty() ? this : new Node(value, children, priority(p));
    }

    /** Firebase's getValue(): leaves as is, array-like branches as Lists, other branches as Maps. */
    Object toPlain() {
        if (children == null) return value;
        int max = -1;
        for (String k : children.keySet()) {
            if (!INT_KEY.matcher(k).matches() || k.startsWith("-")) { max = Integer.MAX_VALUE; break; }
            max = Math.max(max, Integer.parseInt(k));
        }
        if (max < 2 * children.size()) {
            List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            children.forEach((k, c) -> list.set(Integer.parseInt(k), c.toPlain()));
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        children.forEach((k, c) -> map.put(k, c.toPlain()));
        return map;
    }

    <T> T to(Class<T> type) {
        Object plain = toPlain();
        try {
            // Jackson's default coercion turns a stored number into a String when String is asked
            // for, whereas Firebase's mapper throws a DatabaseException instead.
            return plain == null ? null : MAPPER.convertValue(plain, type);
        } catch (IllegalArgumentException e) {
            throw new DatabaseException("Failed to convert value to " + type.getName(), e);
        }
    }

    /** Beans, Maps and Lists become branches, numbers Long (or Double), null nothing. */
    static Node of(Object value) {
        if (value == null) return EMPTY;
        try {
            return fromJson(MAPPER.valueToTree(value));
        } catch (IllegalArgumentException e) {
            throw new DatabaseException("Failed to convert " + value.getClass().getName(), e);
        }
    }

    /** JSON as in a Firebase export: ".priority" and ".value" keys are understood. */
    static Node fromJson(JsonNode j) {
        if (j == null || j.isNull() || j.isMissingNode()) return EMPTY;
        if (j.isTextual()) return leaf(j.textValue());
        if (j.isBoolean()) return leaf(j.booleanValue());
        if (j.isNumber()) {
            if (j.isIntegralNumber() && j.canConvertToLong()) return leaf(j.longValue());
            double d = j.doubleValue();
            return leaf(d == Math.rint(d) && Math.abs(d) < 9e18 ? (Object) (long) d : (Object) d);
        }
        if (!j.isContainerNode()) throw new DatabaseException("Cannot store " + j.getNodeType());
        if (j.has(".value")) return fromJson(j.get(".value")).withPriority(plainPriority(j));
        TreeMap<String, Node> m = new TreeMap<>(KEYS);
        if (j.isArray()) {
            for (int i = 0; i < j.size(); i++) put(m, String.valueOf(i), j.get(i));
        } else {
            j.properties().forEach(e -> {
                if (!e.getKey().equals(".priority")) put(m, checkKey(e.getKey()), e.getValue());
            });
        }
        return m.isEmpty() ? EMPTY : new Node(null, m, plainPriority(j));
    }

    private static void put(Map<String, Node> m, String key, JsonNode j) {
        Node c = fromJson(j);
        if (!c.isEmpty()) m.put(key, c);
    }

    private static Object plainPriority(JsonNode j) {
        JsonNode p = j.get(".priority");
        return p == null || p.isNull() ? null : p.isNumber() ? (Object) p.doubleValue() : p.asText();
    }

    private static Node leaf(Object v) {
        return new Node(v, null, null);
    }

    static Object priority(Object p) {
        if (p == null || p instanceof String) return p;
        if (p instanceof Number) return ((Number) p).doubleValue();
        throw new DatabaseException("Invalid priority: " + p);
    }

    static String checkKey(String key) {
        if (key.isEmpty() || BAD_KEY.matcher(key).matches())
            throw new DatabaseException("Invalid Firebase Database path or key: " + key);
        return key;
    }

    /** Normalized path: segments joined by '/', no leading or doubled '/'; "" is the root. */
    static String join(String base, String path) {
        StringBuilder sb = new StringBuilder(base);
        for (String seg : path.split("/")) {
            if (seg.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(checkKey(seg));
        }
        return sb.toString();
    }

    private static String[] split(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    /** Firebase's value order: null, false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (ra == 3) {
            if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ra == 4 ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        return v instanceof String ? 4 : 5;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Node)) return false;
        Node n = (Node) o;
        return Objects.equals(value, n.value) && Objects.equals(priority, n.priority)
                && Objects.equals(children, n.children);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, children, priority);
    }

    /** Firebase's @Exclude, besides Jackson's own annotations. */
    private static final class Introspector extends JacksonAnnotationIntrospector {
        @Override
        public boolean hasIgnoreMarker(AnnotatedMember m) {
            return m.hasAnnotation(Exclude.class) || super.hasIgnoreMarker(m);
        }
    }
}
