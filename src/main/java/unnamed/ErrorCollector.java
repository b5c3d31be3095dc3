package unnamed;

import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * Collects errors reported by the Rhino parser.
 */
public final class ErrorCollector implements ErrorReporter {
    /**
     * A set, so an identical message from the same source, line and line text is stored only once.
     */
    private Set errors = new HashSet();

    public ErrorCollector() {
    }

    @Override
    public final void error(String message, String sourceName,
                      int line, String lineSource, int lineOffset) {
        errors.add(message + ": " + sourceName + "@" + line + ": " + lineSource);
    }

    @Override
    public final EvaluatorException runtimeError(String message, String sourceName,
            int line, String lineSource, int column) {
        // Records the error and returns it as the exception that the caller throws.
        error(message, sourceName, line, lineSource, column);
        return new EvaluatorException(message, sourceName, line, lineSource, column);
    }

    /** The errors reported so far. */
    public final Set getErrors() {
        return errors;
    }

    @Override
    public final void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
        // ignore
    }
}
