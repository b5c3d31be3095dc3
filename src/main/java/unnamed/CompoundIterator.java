package unnamed;

import java.util.Iterator;

/** Iterates over the elements of one iterator, then those of another. */
public class CompoundIterator implements Iterator {
    private final Iterator first;
    private final Iterator second;

    public CompoundIterator(Iterator first, Iterator second) {
        this.first = first;
        this.second = second;
    }

    public boolean hasNext() {
        return first.hasNext() || second.hasNext();
    }

    public Object next() {
        // Drains first before touching second. When both are empty, second's next() decides what
        // is thrown.
        return first.hasNext() ? first.next() : second.next();
    }
}
