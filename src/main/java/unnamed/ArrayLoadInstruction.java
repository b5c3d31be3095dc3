/*
 * Immutable record of one array load; all five fields are final and set once.
 */
package unnamed;

/**
 * result = array[arrayIndex], an element of elementType.
 */
public final class ArrayLoadInstruction implements Statement {
    public final int index;
    public final int result;
    public final int array;
    public final int arrayIndex;
    public final RecordKey elementType;

    /**
     * Package-private, so only classes in this package can create one; the constructor checks
     * nothing.
     */
    ArrayLoadInstruction(int index, int result, int array, int arrayIndex, RecordKey elementType) {
        this.index = index;
        this.result = result;
        this.array = array;
        this.arrayIndex = arrayIndex;
        this.elementType = elementType;
    }
}
