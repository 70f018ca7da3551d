package org.garnetor.xml;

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
        int size = Math.max(n, prefixes.length * 2);
        String[] p = new String[size];
        String[] v = new String[size];
        String[] pv = new String[size];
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
        enlarge(used + 1);
        prefixes[used] = prefix;
        prefixValues[used] = value;
        previousPrefixValues[used] = previousValue;
        used++;
    }
}
