package unnamed;

/**
 * A call graph could not be built.
 */
public class CallGraphException extends Exception {
    /**
     * Checked, so every caller must handle or declare a failed build.
     */
    public CallGraphException(String message) {
        super(message);
    }
}
