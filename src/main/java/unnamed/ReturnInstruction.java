/*
 * Holds the returned value number and the statement's position in its synthetic body.
 */
package unnamed;

/**
 * return value.
 */
public final class ReturnInstruction implements Statement {
    public final int index;
    public final int value;

    ReturnInstruction(int index, int value) {
        this.index = index;
        this.value = value;
    }
}
