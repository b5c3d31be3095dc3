package unnamed;

/**
 * Base of the interpreters that build bodies of their own.
 */
public abstract class AbstractContextInterpreter implements ContextInterpreter {
}
