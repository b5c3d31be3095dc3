package unnamed;

import java.util.Iterator;

/** A set of statements over variables, with the statements that read each variable. */
public interface EquationSystem {
    void addStatement(Statement statement);

    /**
     * Takes a statement out of the system.
     */
    void removeStatement(Statement statement);

    boolean contains(Statement statement);

    /** Iterates over every statement of the system. */
    Iterator getStatements();

    /** Iterates over the statements that have v on their right-hand side. */
    Iterator getAdjacentStatements(Variable v);

    /** Numbers the variables so that each comes before the variables it is computed from. */
    void reorder();
}
