package unnamed;

/** A statement lhs := operator(arguments); equal to another with the same operator and variables. */
public abstract class AbstractStatement implements Statement {
    /** May be null. */
    final Variable lhs;
    private final Operator operator;

    /**
     * Neither argument is checked; lhs may be null.
     */
    protected AbstractStatement(Variable lhs, Operator operator) {
        this.lhs = lhs;
        this.operator = operator;
    }

    public Variable getLhs() {
        return lhs;
    }

    public Operator getOperator() {
        return operator;
    }
}
