package unnamed;

/**
 * A context on the object a method is called on: answers the receiver's key with it.
 */
public final class InstanceContext implements Context {
    public final InstanceKey key;

    public InstanceContext(InstanceKey key) {
        this.key = key;
    }

    @Override
    public ContextItem resolve(ContextKey meta) {
        // Answers only the receiver's key. The identity test holds because ContextKey has only its
        // fixed constants.
        return meta == ContextKey.PARAMETERS[0] ? key : null;
    }

    @Override
    public String toString() {
        return "InstanceContext<" + key + ">";
    }
}
