/*
 * Holds the whole database as one in-memory tree guarded by LOCK, optionally seeded from a local
 * JSON file, where Firebase keeps data in sync with its servers. Writes and transactions change
 * this tree at once, then compare each child-listener registration's previous and current
 * selection and post added, changed and removed events to the main looper; single reads post one
 * snapshot. No security rules are checked and nothing here calls onCancelled, so listeners never
 * see the permission errors that Firebase can report.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Firebase Realtime Database (not served): the JSON tree, its listeners, and the
 * conversion of values to and from Java objects. A node is null (nothing stored), a String, Long,
 * Double or Boolean, or a TreeMap of child nodes in key order. Nodes are never changed in place: a
 * write copies the maps along its path, so a snapshot can keep the node it was given.
 */
@SuppressWarnings("unchecked")
final class Tree {
    /** Keys that read as 32-bit integers come first, in numeric order, then the others as text. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = index(a);
            Integer y = index(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            return x != null ? -1 : y != null ? 1 : a.compareTo(b);
        }
    };

    private static final Object LOCK = new Object();
    private static final Map<String, Object> INFO = new TreeMap<>(KEY_ORDER);
    private static final List<Registration> registrations = new ArrayList<>();
    private static Object root;

    static {
        // The server time offset is fixed at 0.0 in this stub, where Firebase reports the measured
        // clock difference. No other .info entry is set, so .info/connected reads as null rather
        // than the true or false that Firebase gives.
        INFO.put("serverTimeOffset", 0.0);
    }

    private static final class Registration {
        final Query query;
        final ChildEventListener listener;
        Object last;
        boolean active = true;

        Registration(Query query, ChildEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    private Tree() {
    }

    static void seed(String fileName) {
        Object data = null;
        if (fileName != null && new File(fileName).isFile()) {
            try {
                String json = new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
                data = normalize(new JSONObject(json));
            } catch (Exception e) {
                throw new DatabaseException("Cannot read the database seed " + fileName, e);
            }
        }
        synchronized (LOCK) {
            root = data;
        }
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    /** The node at path, read from the tree, or from the local ".info" values. */
    static Object at(List<String> path) {
        synchronized (LOCK) {
            if (!path.isEmpty() && path.get(0).equals(".info")) {
                return get(INFO, path.subList(1, path.size()));
            }
            return get(root, path);
        }
    }

    static Object get(Object node, List<String> path) {
        for (String segment : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    /** Writes each value at its path as one change, then raises the listeners it affects. */
    static void write(Map<List<String>, Object> writes) {
        synchronized (LOCK) {
            for (Map.Entry<List<String>, Object> entry : writes.entrySet()) {
                root = with(root, entry.getKey(), 0, normalize(entry.getValue()));
            }
            for (Registration registration : registrations) {
                Object now = registration.query.select();
                postChildChanges(registration, registration.last, now);
                registration.last = now;
            }
        }
    }

    private static Object with(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        Map<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            copy.putAll((Map<String, Object>) node);
        }
        Object child = with(copy.get(path.get(depth)), path, depth + 1, value);
        if (child == null) {
            copy.remove(path.get(depth));
        } else {
            copy.put(path.get(depth), child);
        }
        return copy.isEmpty() ? null : copy;
    }

    static void transaction(DatabaseReference ref, final Transaction.Handler handler) {
        DatabaseError error = null;
        boolean committed = false;
        final DataSnapshot snapshot;
        synchronized (LOCK) {
            try {
                // doTransaction runs exactly once, synchronously on the calling thread and against
                // the local tree, whereas Firebase may call it more than once, not on the caller's
                // thread, before the write commits.
                Transaction.Result result = handler.doTransaction(new MutableData(at(ref.path)));
                write(Collections.singletonMap(ref.path, result.data.node));
                committed = true;
            } catch (RuntimeException e) {
                error = new DatabaseError("doTransaction threw " + e);
            }
            snapshot = new DataSnapshot(ref, at(ref.path));
        }
        final DatabaseError finalError = error;
        final boolean finalCommitted = committed;
        post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(finalError, finalCommitted, snapshot);
            }
        });
    }

    static void listenOnce(Query query, final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(query.getRef(), query.select());
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    /** Keeps the listener until it is removed; its current children are posted as added. */
    static void listen(Query query, ChildEventListener listener) {
        synchronized (LOCK) {
            Registration registration = new Registration(query, listener);
            registration.last = query.select();
            registrations.add(registration);
            postChildChanges(registration, null, registration.last);
        }
    }

    static void unlisten(List<String> path, ChildEventListener listener) {
        synchronized (LOCK) {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                Registration registration = it.next();
                if (registration.listener == listener && registration.query.path.equals(path)) {
                    registration.active = false;
                    it.remove();
                }
            }
        }
    }

    /** Compares the children a query held before and holds now, and posts the events between. */
    private static void postChildChanges(Registration registration, Object before, Object now) {
        Map<String, Object> old = before instanceof Map ? (Map<String, Object>) before : Collections.<String, Object>emptyMap();
        Map<String, Object> current = now instanceof Map ? (Map<String, Object>) now : Collections.<String, Object>emptyMap();
        DatabaseReference ref = registration.query.getRef();
        for (Map.Entry<String, Object> child : old.entrySet()) {
            if (!current.containsKey(child.getKey())) {
                deliver(registration, 'r', new DataSnapshot(ref.child(child.getKey()), child.getValue()), null);
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> child : current.entrySet()) {
            DataSnapshot snapshot = new DataSnapshot(ref.child(child.getKey()), child.getValue());
            if (!old.containsKey(child.getKey())) {
                deliver(registration, 'a', snapshot, previous);
            } else if (!old.get(child.getKey()).equals(child.getValue())) {
                deliver(registration, 'c', snapshot, previous);
            }
            previous = child.getKey();
        }
    }

    /** Posts one event: 'a' child added, 'c' child changed, 'r' child removed. */
    private static void deliver(final Registration registration, final char event,
                                final DataSnapshot snapshot, final String previous) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!registration.active) {
                    return;
                }
                if (event == 'a') {
                    registration.listener.onChildAdded(snapshot, previous);
                } else if (event == 'c') {
                    registration.listener.onChildChanged(snapshot, previous);
                } else {
                    registration.listener.onChildRemoved(snapshot);
                }
            }
        });
    }

    private static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    /** Orders values as queries do: null, false, true, numbers, strings, then objects (all equal). */
    static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) {
            return rank;
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        // Two object values compare as equal in this stub, where Firebase orders object values by
        // their keys.
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object value) {
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2
                : value instanceof String ? 3 : 4;
    }

    private static Integer index(String key) {
        try {
            int index = Integer.parseInt(key);
            return String.valueOf(index).equals(key) ? index : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Turns a value given by the app or read from JSON into a node; empty maps and nulls vanish. */
    static Object normalize(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            boolean whole = number == Math.rint(number) && !Double.isInfinite(number)
                    && number >= Long.MIN_VALUE && number <= Long.MAX_VALUE;
            return whole ? (Object) (long) number : (Object) number;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        Map<String, Object> children = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                children.put(String.valueOf(i), list.get(i));
            }
        } else if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                children.put(key, json.opt(key));
            }
        } else if (value instanceof JSONArray) {
            JSONArray json = (JSONArray) value;
            for (int i = 0; i < json.length(); i++) {
                children.put(String.valueOf(i), json.opt(i));
            }
        } else {
            children = properties(value);
        }
        Map<String, Object> node = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            Object child = normalize(entry.getValue());
            if (child != null) {
                node.put(entry.getKey(), child);
            }
        }
        return node.isEmpty() ? null : node;
    }

    /** The public fields and getters (getX, isX) of an object, by property name. */
    private static Map<String, Object> properties(Object bean) {
        Map<String, Object> properties = new HashMap<>();
        try {
            for (Field field : bean.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    properties.put(field.getName(), field.get(bean));
                }
            }
            for (Method method : bean.getClass().getMethods()) {
                String name = method.getName();
                int prefix = name.startsWith("get") ? 3
                        : name.startsWith("is") && method.getReturnType() == boolean.class ? 2 : 0;
                if (prefix > 0 && name.length() > prefix && method.getParameterTypes().length == 0
                        && !Modifier.isStatic(method.getModifiers()) && method.getDeclaringClass() != Object.class) {
                    String property = Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
                    properties.put(property, method.invoke(bean));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Cannot store " + bean.getClass().getName(), e);
        }
        return properties;
    }

    /** A node as Firebase gives it: HashMap, or ArrayList when the keys are 0..n with few gaps. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> children = (Map<?, ?>) node;
        int max = -1;
        for (Object key : children.keySet()) {
            Integer index = index((String) key);
            if (index == null || index < 0) {
                max = -1;
                break;
            }
            max = Math.max(max, index);
        }
        if (max >= 0 && max < 2 * children.size()) {
            List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<?, ?> child : children.entrySet()) {
                list.set(index((String) child.getKey()), toPlain(child.getValue()));
            }
            return list;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> child : children.entrySet()) {
            map.put((String) child.getKey(), toPlain(child.getValue()));
        }
        return map;
    }

    static <T> T toObject(Object node, Class<T> type) {
        return (T) convert(toPlain(node), type);
    }

    /**
     * Converts a plain value to the given type: numbers to any number type, lists and maps by their
     * type arguments, and maps to objects through their setters or public fields. Unknown keys are
     * ignored; a value of the wrong kind throws DatabaseException.
     */
    private static Object convert(Object value, Type type) {
        if (value == null) {
            return null;
        }
        Class<?> raw = type instanceof Class ? (Class<?>) type
                : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
        if (raw == Object.class) {
            return value;
        }
        if (raw == String.class) {
            return expect(value, String.class, type);
        }
        if (raw == Boolean.class || raw == boolean.class) {
            return expect(value, Boolean.class, type);
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            Number number = (Number) expect(value, Number.class, type);
            if (raw == Integer.class || raw == int.class) {
                // There is no range check here, so a Long beyond 32 bits wraps. For example,
                // 4294967297 converts to 1, where Firebase throws DatabaseException for a value
                // outside the int range.
                return number.intValue();
            } else if (raw == Long.class || raw == long.class) {
                return number.longValue();
            } else if (raw == Double.class || raw == double.class) {
                return number.doubleValue();
            } else if (raw == Float.class || raw == float.class) {
                return number.floatValue();
            }
            throw new DatabaseException("Cannot convert a number to " + type);
        }
        if (raw.isAssignableFrom(ArrayList.class)) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) expect(value, List.class, type)) {
                list.add(convert(element, typeArgument(type, 0)));
            }
            return list;
        }
        Map<?, ?> map = (Map<?, ?>) expect(value, Map.class, type);
        if (raw.isAssignableFrom(HashMap.class)) {
            Map<String, Object> converted = new HashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                converted.put((String) entry.getKey(), convert(entry.getValue(), typeArgument(type, 1)));
            }
            return converted;
        }
        try {
            java.lang.reflect.Constructor<?> constructor = raw.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                set(bean, (String) entry.getKey(), entry.getValue());
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Cannot create " + raw.getName() + " from the database", e);
        }
    }

    private static void set(Object bean, String property, Object value) throws ReflectiveOperationException {
        String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                Object converted = convert(value, method.getGenericParameterTypes()[0]);
                if (converted != null || !method.getParameterTypes()[0].isPrimitive()) {
                    method.invoke(bean, converted);
                }
                return;
            }
        }
        Field field;
        try {
            field = bean.getClass().getField(property);
        } catch (NoSuchFieldException e) {
            return;
        }
        if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
            Object converted = convert(value, field.getGenericType());
            if (converted != null || !field.getType().isPrimitive()) {
                field.set(bean, converted);
            }
        }
    }

    private static Type typeArgument(Type type, int index) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[index] : Object.class;
    }

    private static Object expect(Object value, Class<?> kind, Type type) {
        if (!kind.isInstance(value)) {
            throw new DatabaseException("Failed to convert a value of type " + value.getClass().getName() + " to " + type);
        }
        return value;
    }
}
