/*
 * Provides a single shared iterator that yields nothing, with no allocation per use.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** An iterator with no elements. */
public final class EmptyIterator implements Iterator {
    private static final EmptyIterator INSTANCE = new EmptyIterator();

    /**
     * Private, so instance() returns the one shared object every time.
     */
    private EmptyIterator() {
    }

    public static EmptyIterator instance() {
        return INSTANCE;
    }

    public boolean hasNext() {
        return false;
    }

    public Object next() {
        throw new NoSuchElementException();
    }
}
