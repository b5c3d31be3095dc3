package unnamed;

/** Thrown by code that must never run or that is not supported. */
public class UnimplementedError extends Error {
    /**
     * An Error, not an Exception, so catch (Exception) blocks do not stop it.
     */
    public UnimplementedError() {
        super();
    }

    public UnimplementedError(String message) {
        super(message);
    }
}
