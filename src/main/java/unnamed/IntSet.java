package unnamed;

import java.util.Arrays;

/** A set of ints kept as a sorted array. */
public final class IntSet {
    private int[] elements;
    private int size;

    /** Creates an empty set with room for capacity elements before it grows. */
    public IntSet(int capacity) {
        // The size is at least 1 so that the doubling in add always grows the array. A capacity of
        // 0 would copy to length 0.
        elements = new int[Math.max(capacity, 1)];
    }

    public boolean contains(int i) {
        return Arrays.binarySearch(elements, 0, size, i) >= 0;
    }

    /** Returns whether the set changed. */
    public boolean add(int i) {
        int at = Arrays.binarySearch(elements, 0, size, i);
        if (at >= 0) {
            return false;
        }
        // This turns binarySearch's -(insertion point) - 1 into the insertion point, so -3 becomes
        // 2.
        at = -at - 1;
        if (size == elements.length) {
            elements = Arrays.copyOf(elements, size * 2);
        }
        // Shifts the tail right by one so the array stays sorted.
        System.arraycopy(elements, at, elements, at + 1, size - at);
        elements[at] = i;
        size++;
        return true;
    }

    /** Returns whether the set changed. */
    public boolean remove(int i) {
        int at = Arrays.binarySearch(elements, 0, size, i);
        if (at < 0) {
            return false;
        }
        // Shifts the tail left over the removed slot. The last old slot lies beyond size and is
        // never read.
        System.arraycopy(elements, at + 1, elements, at, size - at - 1);
        size--;
        return true;
    }

    public int size() {
        return size;
    }

    /** Iterates in ascending order over the elements as they are now. */
    public IntIterator intIterator() {
        // This copy lets adds and removes during iteration, as done by SparseEdgeManager.unlink,
        // leave the walk undisturbed.
        int[] snapshot = Arrays.copyOf(elements, size);
        return new IntIterator() {
            private int next = 0;

            public boolean hasNext() {
                return next < snapshot.length;
            }

            public int next() {
                return snapshot[next++];
            }
        };
    }
}
