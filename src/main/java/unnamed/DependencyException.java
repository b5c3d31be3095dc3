package unnamed;

/**
 * A dependency or one of its files could not be read or resolved.
 */
public class DependencyException extends RuntimeException {
    /**
     * Unchecked, so it passes through callers that don't declare it.
     */
    public DependencyException(String message) {
        super(message);
    }
}
