package unnamed;

/**
 * The first and last line of a declaration.
 */
public final class LineRange {
    public final int start;
    public final int end;

    /**
     * Both values are stored as given; nothing checks that start <= end.
     */
    public LineRange(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
