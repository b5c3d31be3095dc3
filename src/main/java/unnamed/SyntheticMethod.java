package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A method body being built by an interpreter, statement by statement.
 */
public class SyntheticMethod {
    /**
     * Statements in the order they were added, which is the body's straight-line order.
     */
    public final List<Statement> statements = new ArrayList<>();

    /**
     * The interpreter building it, the method and class it stands for and its flags; the body
     * kept is only its statements.
     */
    public SyntheticMethod(ContextInterpreter interpreter, Instruction method, SourceModule declaringClass, boolean isStatic, boolean isFactory) {
    }

    /** Appends a statement; type is the class it allocates and allocates says it is one. */
    public void addStatement(RecordKey type, Statement statement, boolean allocates) {
        // type and allocates are not kept; only the statement is appended.
        statements.add(statement);
    }
}
