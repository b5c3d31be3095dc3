package unnamed;

/**
 * An object known to be one constant value (such as the method a reflective object stands for).
 */
public final class ConstantKey implements InstanceKey {
    public final Object value;

    public ConstantKey(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Text only: with no equals, keys compare by identity.
        return "Constant:" + value;
    }
}
