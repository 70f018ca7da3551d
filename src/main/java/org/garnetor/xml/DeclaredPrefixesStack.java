package org.garnetor.xml;

import java.util.Map;

/**
 * Namespace declarations of one element as parallel arrays: the prefix, the URI it is bound to
 * now, and the URI it was bound to before (null when it was unbound), so that the binding can
 * be restored when the element ends. used is the number of valid entries. The empty prefix is
 * the default namespace.
 */
public class DeclaredPrefixesStack {

    public int used;

    public String[] prefixes;

    public String[] prefixValues;

    public String[] previousPrefixValues;

    public DeclaredPrefixesStack() {
        // Room for 4 declarations at first; push grows the arrays as needed.
        this(4);
    }

    public DeclaredPrefixesStack(int size) {
        prefixes = new String[size];
        prefixValues = new String[size];
        previousPrefixValues = new String[size];
    }

    /**
     * Makes the arrays hold at least n entries, keeping the valid ones.
     */
    public void enlarge(int n) {
        if (prefixes.length >= n) {
            return;
        }
        // At least doubles, so repeated pushes copy rarely: a length of 4 with n 5 becomes 8, and
        // a length of 0 becomes n.
        int size = Math.max(n, prefixes.length * 2);
        String[] p = new String[size];
        String[] v = new String[size];
        String[] pv = new String[size];
        // Only the first used entries are valid, so only those are copied.
        System.arraycopy(prefixes, 0, p, 0, used);
        System.arraycopy(prefixValues, 0, v, 0, used);
        System.arraycopy(previousPrefixValues, 0, pv, 0, used);
        prefixes = p;
        prefixValues = v;
        previousPrefixValues = pv;
    }

    /**
     * Adds one declaration at the end.
     */
    public void push(String prefix, String value, String previousValue) {
        // Grow first, so that index used exists in all three arrays.
        enlarge(used + 1);
        prefixes[used] = prefix;
        prefixValues[used] = value;
        previousPrefixValues[used] = previousValue;
        used++;
    }

    /**
     * Binds prefix to value in prefixMap and records the declaration with the binding it
     * replaces.
     */
    public void bind(Map prefixMap, String prefix, String value) {
        // put returns the binding it replaces, null when the prefix was unbound, which restore
        // then removes.
        push(prefix, value, (String) prefixMap.put(prefix, value));
    }

    /**
     * Puts back in prefixMap the bindings these declarations replaced, the last one first.
     */
    public void restore(Map prefixMap) {
        // Last first, so that a prefix declared twice ends with its earliest previous value: with
        // a bound to X, then Y, then Z, Y is put back and then X. used is left as it is.
        for (int i = used - 1; i >= 0; i--) {
            if (previousPrefixValues[i] == null) {
                prefixMap.remove(prefixes[i]);
            } else {
                prefixMap.put(prefixes[i], previousPrefixValues[i]);
            }
        }
    }
}
