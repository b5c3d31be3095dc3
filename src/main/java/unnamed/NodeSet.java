/*
 * A node set that is itself a GraphNode, queried and changed by integer index or by node.
 */
package unnamed;

public interface NodeSet extends GraphNode {
    boolean addIndex(int i);

    boolean containsIndex(int i);

    boolean containsNode(GraphNode iNode);

    void removeNode(GraphNode iNode);

    void addNode(GraphNode iNode);

    public boolean isSameSet(GraphNode set, GraphNode iNode);

}
