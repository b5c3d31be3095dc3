package unnamed;

/**
 * A value number's known constant.
 */
public final class ConstantValue {
    /**
     * Compared by identity, since no equals is defined.
     */
    public final Object value;

    public ConstantValue(Object value) {
        this.value = value;
    }
}
