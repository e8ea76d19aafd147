package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Realtime Database (not served): the children of a location, ordered by key
 * or by a child value (missing values first, then false, true, numbers, strings, objects; ties by
 * key), filtered by equalTo/startAt and cut by limitToLast.
 */
public class Query {
    final List<String> path;
    private final String orderBy;
    private final Object start;
    private final Object equal;
    private final int limit;

    Query(List<String> path, String orderBy, Object start, Object equal, int limit) {
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.equal = equal;
        this.limit = limit;
    }

    public Query orderByChild(String childPath) {
        return new Query(path, childPath, start, equal, limit);
    }

    public Query equalTo(String value) {
        return new Query(path, orderBy, start, value, limit);
    }

    public Query equalTo(double value) {
        return new Query(path, orderBy, start, value, limit);
    }

    public Query startAt(double value) {
        return new Query(path, orderBy, value, equal, limit);
    }

    public Query limitToLast(int limit) {
        return new Query(path, orderBy, start, equal, limit);
    }

    /** The local tree is always in sync. */
    public void keepSynced(boolean keepSynced) {
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Tree.listenOnce(this, listener);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Tree.listen(this, listener);
        return listener;
    }

    /** Removes the listener from this location, whatever query it was added with. */
    public void removeEventListener(ChildEventListener listener) {
        Tree.unlisten(path, listener);
    }

    DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    /** The node this query answers with now: the location's node, or its chosen children in order. */
    @SuppressWarnings("unchecked")
    Object select() {
        Object node = Tree.at(path);
        if (orderBy == null && start == null && equal == null && limit == 0) {
            return node;
        }
        if (!(node instanceof Map)) {
            return null;
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
            Object value = orderValue(child);
            if ((equal == null || Tree.compareValues(value, equal) == 0)
                    && (start == null || Tree.compareValues(value, start) >= 0)) {
                children.add(child);
            }
        }
        Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int byValue = orderBy == null ? 0 : Tree.compareValues(orderValue(a), orderValue(b));
                return byValue != 0 ? byValue : Tree.KEY_ORDER.compare(a.getKey(), b.getKey());
            }
        });
        if (limit > 0 && children.size() > limit) {
            children = children.subList(children.size() - limit, children.size());
        }
        Map<String, Object> selected = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            selected.put(child.getKey(), child.getValue());
        }
        return selected.isEmpty() ? null : selected;
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        return orderBy == null ? child.getKey() : Tree.get(child.getValue(), Tree.split(orderBy));
    }
}
