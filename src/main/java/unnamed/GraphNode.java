package unnamed;

/** A node that knows the number its graph gave it; -1 while it is in no graph. */
public interface GraphNode {
    int getGraphNodeId();

    /**
     * Set by the node manager: the number when added, -1 when removed.
     */
    void setGraphNodeId(int number);
}
