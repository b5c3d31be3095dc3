package unnamed;

/** The copy lhs := rhs; every instance is equal. */
public class AssignOperator extends UnaryOperator {
    /**
     * Each instance passes the same name, assign, to UnaryOperator.
     */
    public AssignOperator() {
        super("assign");
    }
}
