/*
 * Models the statement lhs := operator(rhs), adding the right-hand variable to the left-hand side
 * and operator that the superclass holds.
 */
package unnamed;

import java.util.Objects;

/** The statement lhs := operator(rhs). */
public class UnaryStatement extends AbstractStatement {
    final Variable rhs;

    public UnaryStatement(Variable lhs, UnaryOperator operator, Variable rhs) {
        super(lhs, operator);
        this.rhs = rhs;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UnaryStatement)) {
            return false;
        }
        UnaryStatement other = (UnaryStatement) o;
        // Operators compare by equals but variables by identity, so statements over two distinct
        // variables of the same name are unequal; hashCode hashes the same three values, which
        // keeps it consistent with equals.
        return getOperator().equals(other.getOperator()) && lhs == other.lhs && rhs == other.rhs;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getOperator(), lhs, rhs);
    }

    @Override
    public String toString() {
        return lhs + " := " + getOperator() + "(" + rhs + ")";
    }
}
