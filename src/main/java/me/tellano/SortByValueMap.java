/*
 * Adds nothing to TreeMap, so keys must be mutually Comparable and non-null, and iteration follows
 * their natural order.
 */
package me.tellano;

import java.util.TreeMap;

/**
 * The editor's saved lists: keys are list positions, and values() follows them in order. Only
 * java.util classes are inside, so UIChangerList's guarded stream can read it back.
 */
public class SortByValueMap<K, V> extends TreeMap<K, V> {
    private static final long serialVersionUID = 1L;
}
