/*
 * Models an assignment whose right-hand side is an operator over an array of variables, with
 * equality by operator, left side and arguments.
 */
package unnamed;

import java.util.Arrays;
import java.util.Objects;

/** The statement lhs := operator(rhs[0], rhs[1], ...); null arguments are allowed and skipped. */
public class GeneralStatement extends AbstractStatement {
    /** Holds a VariableNode[], which EquationGraph reads it as. */
    final Variable[] rhs;

    public GeneralStatement(Variable lhs, Operator operator, VariableNode[] rhs) {
        super(lhs, operator);
        this.rhs = rhs;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GeneralStatement)) {
            return false;
        }
        GeneralStatement other = (GeneralStatement) o;
        // lhs is compared by reference, rhs element by element with Arrays.equals.
        return getOperator().equals(other.getOperator()) && lhs == other.lhs
                && Arrays.equals(rhs, other.rhs);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the parts equals compares.
        return Objects.hash(getOperator(), lhs) * 31 + Arrays.hashCode(rhs);
    }

    @Override
    public String toString() {
        String args = Arrays.toString(rhs);
        // Drops the brackets Arrays.toString adds: [a, b] becomes a, b.
        return lhs + " := " + getOperator() + "(" + args.substring(1, args.length() - 1) + ")";
    }
}
