/*
 * Records one checked cast as an immutable statement; its fields are set once at construction and
 * read directly.
 */
package unnamed;

/**
 * result = (type) value.
 */
public final class CheckCastInstruction implements Statement {
    public final int index;
    public final int result;
    public final int value;
    public final RecordKey type;

    /**
     * Only code in this package can construct one.
     */
    CheckCastInstruction(int index, int result, int value, RecordKey type) {
        this.index = index;
        this.result = result;
        this.value = value;
        this.type = type;
    }
}
