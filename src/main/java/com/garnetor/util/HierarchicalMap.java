package com.garnetor.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A map whose lookups fall back to a parent map; writes and removals touch this level only.
 */
public class HierarchicalMap extends HashMap
{
    private Map parent;

    public HierarchicalMap(Map parent)
    {
        this.parent = parent;
    }

    public Object get(Object key)
    {
        Object value = super.get(key);
        // A key stored here with a null value hides the parent's value; the containsKey check
        // tells that apart from an absent key.
        if (value == null && parent != null && !super.containsKey(key)) {
            value = parent.get(key);
        }
        return value;
    }

    public boolean containsKey(Object key)
    {
        return super.containsKey(key) || (parent != null && parent.containsKey(key));
    }

    /**
     * Copies this level; the copy shares the parent.
     */
    public synchronized Object clone()
    {
        return super.clone();
    }
}
