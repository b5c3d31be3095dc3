package unnamed;

/**
 * A key a context is asked for: the type, or one of a call's parameters (receiver first).
 */
public final class ContextKey {
    public static final ContextKey TYPE = new ContextKey("TYPE");
    /**
     * PARAMETER0 to PARAMETER7, receiver at 0. An index from 8 up is out of bounds.
     */
    public static final ContextKey[] PARAMETERS = new ContextKey[8];

    static {
        for (int i = 0; i < PARAMETERS.length; i++) {
            PARAMETERS[i] = new ContextKey("PARAMETER" + i);
        }
    }

    private final String name;

    /**
     * Private, so the constants are the only keys and can be compared with ==.
     */
    private ContextKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
