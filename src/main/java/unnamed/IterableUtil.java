package unnamed;

import java.util.Iterator;

/** Helpers over iterables. */
public final class IterableUtil {
    private IterableUtil() {
    }

    /** An iterable that gives the iterator once. */
    public static Iterable toIterable(Iterator iterator) {
        // Every iterator() call returns this same iterator, so only the first loop sees elements.
        return () -> iterator;
    }
}
