package unnamed;

/**
 * A reference to a method body.
 */
public final class BodyReference {
    public final MethodBody body;

    /**
     * Holds the given body itself; null is not rejected.
     */
    public BodyReference(MethodBody body) {
        this.body = body;
    }
}
