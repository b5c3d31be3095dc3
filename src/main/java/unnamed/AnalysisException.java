package unnamed;

/**
 * A step of the reachability analysis failed.
 */
public class AnalysisException extends RuntimeException {
    /**
     * Unchecked, so it passes through callers without a throws clause.
     */
    public AnalysisException(String message) {
        super(message);
    }
}
