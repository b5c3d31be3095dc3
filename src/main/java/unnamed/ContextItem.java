package unnamed;

/**
 * What a context answers for a key.
 */
public interface ContextItem {
}
