package unnamed;

/**
 * How reflective calls are followed while building a call graph.
 */
public enum ReflectionMode {
    /**
     * This is the only mode there is.
     */
    NONE
}
