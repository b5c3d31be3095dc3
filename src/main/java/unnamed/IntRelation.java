package unnamed;

import java.util.Iterator;

/** A relation between non-negative ints: a set of pairs (x, y). */
public interface IntRelation {
    /** Returns whether the relation changed. */
    boolean add(int x, int y);

    /**
     * Removes only this one pair. removeAll is the call that drops every y for x.
     */
    void remove(int x, int y);

    /** Removes every pair (x, y) for this x. */
    void removeAll(int x);

    boolean contains(int x, int y);

    /** The y related to x, or null when there are none. */
    IntSet getRelated(int x);

    /** Iterates over the pairs as {@link IntPair}s, by ascending x then y. */
    Iterator iterator();
}
