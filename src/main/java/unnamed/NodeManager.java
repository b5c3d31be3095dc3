package unnamed;

import java.util.Iterator;

/** Holds a graph's nodes and gives each a number. */
public interface NodeManager {
    /** Adds the node under the next free number. */
    void addNode(Object node);

    /**
     * After removal getNumber gives -1, which SparseEdgeManager treats as a node with no edges.
     */
    void removeNode(Object node);

    boolean containsNode(Object node);

    /** The node's number, or -1 when it is not held. */
    int getNumber(Object node);

    /** The node with this number, or null. */
    Object getNode(int number);

    int getNumberOfNodes();

    /** Iterates over the nodes in the order added. */
    Iterator iterator();
}
