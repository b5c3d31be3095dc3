package unnamed;

/** Iterates over ints without boxing them. */
public interface IntIterator {
    boolean hasNext();

    /**
     * Call this only while hasNext is true. The IntSet iterator indexes past its snapshot
     * otherwise.
     */
    int next();
}
