/*
 * Set view that reads and writes straight through to the wrapped map, so changes to the set appear
 * in the map and changes to the map appear in the set.
 */
package com.ixvara.mementofx.utils;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * A set kept as the keys of a map (such as a store map), each with the value TRUE.
 */
public class SetMapWrapper<T> extends AbstractSet<T> {
    private final Map<T, Object> map;

    public SetMapWrapper(Map<T, Object> map) {
        this.map = map;
    }

    @Override
    public Iterator<T> iterator() {
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @Override
    public boolean add(T t) {
        // Returns true when the key had no value before, which is how Set.add reports a new
        // element.
        return map.put(t, Boolean.TRUE) == null;
    }

    @Override
    public boolean remove(Object o) {
        // Counts as removed only if the key mapped to a non-null value.
        return map.remove(o) != null;
    }

    @Override
    public void clear() {
        map.clear();
    }
}
