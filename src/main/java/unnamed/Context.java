package unnamed;

/**
 * What a call graph node's code is analysed under; answers a key with an item or null.
 */
public interface Context {
    /**
     * Returns null when the context has nothing for the key.
     */
    ContextItem resolve(ContextKey key);
}
