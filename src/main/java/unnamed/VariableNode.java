package unnamed;

/** A named variable; equal only to itself. */
public class VariableNode implements Variable, GraphNode {
    /**
     * Without an equals override, two nodes with one name stay distinct.
     */
    private final String name;
    /** The number given by the graph's node manager; -1 until the variable is added. */
    int number = -1;
    /**
     * -1 until setOrderNumber is called.
     */
    private int orderNumber = -1;

    public VariableNode(String name) {
        this.name = name;
    }

    public int getGraphNodeId() {
        return number;
    }

    public void setGraphNodeId(int number) {
        this.number = number;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    @Override
    public String toString() {
        // Name only, so distinct nodes can print alike.
        return name;
    }
}
