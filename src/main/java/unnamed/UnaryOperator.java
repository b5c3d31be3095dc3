package unnamed;

/** An operator with one argument. */
public class UnaryOperator extends Operator {
    /**
     * Only a name is stored; the operator's identity comes from Operator.
     */
    public UnaryOperator(String name) {
        super(name);
    }

    /** The statement lhs := this(rhs). */
    public UnaryStatement makeStatement(Variable lhs, Variable rhs) {
        // Statement equality rests on this operator's equals and on which variable objects are
        // passed.
        return new UnaryStatement(lhs, this, rhs);
    }
}
