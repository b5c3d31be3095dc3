package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** An {@link IntRelation} kept as one {@link IntSet} row per x. */
public class BasicIntRelation implements IntRelation {
    /** Rows indexed by x; null where x has no pairs yet. */
    private final List<IntSet> rows = new ArrayList<>();
    private final int rowCapacity;

    /**
     * Each row starts with room for as many elements as rowSlots has entries; the marker is
     * unused, like StatementSet's.
     */
    public BasicIntRelation(byte[] rowSlots, byte marker) {
        // Only the length of rowSlots is used.
        this.rowCapacity = rowSlots.length;
    }

    public boolean add(int x, int y) {
        // Pads with null rows up to x; x must be non-negative, or the get below throws.
        while (rows.size() <= x) {
            rows.add(null);
        }
        IntSet row = rows.get(x);
        if (row == null) {
            row = new IntSet(rowCapacity);
            rows.set(x, row);
        }
        return row.add(y);
    }

    public void remove(int x, int y) {
        IntSet row = getRelated(x);
        if (row != null) {
            row.remove(y);
        }
    }

    public void removeAll(int x) {
        if (x < rows.size()) {
            // Drops the row without shrinking the list, so other rows keep their indices.
            rows.set(x, null);
        }
    }

    public boolean contains(int x, int y) {
        IntSet row = getRelated(x);
        return row != null && row.contains(y);
    }

    public IntSet getRelated(int x) {
        IntSet row = x < rows.size() ? rows.get(x) : null;
        // An empty row counts as absent, so callers never get an empty set and need only check for
        // null.
        return row == null || row.size() == 0 ? null : row;
    }

    public Iterator iterator() {
        // A snapshot, ordered by x and then by each row's order; later changes are not seen by
        // this iterator.
        List<IntPair> pairs = new ArrayList<>();
        for (int x = 0; x < rows.size(); x++) {
            IntSet row = getRelated(x);
            if (row != null) {
                for (IntIterator ys = row.intIterator(); ys.hasNext(); ) {
                    pairs.add(new IntPair(x, ys.next()));
                }
            }
        }
        return pairs.iterator();
    }
}
