package unnamed;

/**
 * How a call is dispatched.
 */
public enum DispatchKind {
    /**
     * GraphBuilder looks for subtype implementations only for VIRTUAL and INTERFACE.
     */
    STATIC,
    SPECIAL,
    VIRTUAL,
    INTERFACE
}
