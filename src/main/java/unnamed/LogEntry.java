package unnamed;

/**
 * One line of the run log: a message, and for errors its code and stack.
 */
public final class LogEntry {
    private final String message;
    private final ErrorCode errorCode;
    private final String stack;

    public LogEntry(String message) {
        // There is no error code here, so toString gives the message alone.
        this(message, null, null);
    }

    public LogEntry(String message, ErrorCode errorCode, String stack) {
        this.message = message;
        this.errorCode = errorCode;
        this.stack = stack;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        if (errorCode == null) {
            return message;
        }
        // A null or empty stack adds nothing, not even a trailing space.
        return errorCode + " " + message + (stack == null || stack.isEmpty() ? "" : " " + stack);
    }
}
