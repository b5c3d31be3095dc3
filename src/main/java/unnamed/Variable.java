package unnamed;

/** A variable of an {@link EquationSystem}, with the order number given by reorder. */
public interface Variable {
    /**
     * In VariableNode this is -1 until a number is set.
     */
    int getOrderNumber();

    void setOrderNumber(int orderNumber);
}
