package unnamed;

import java.util.Iterator;

/** Holds a graph's directed edges between the nodes of a {@link NodeManager}. */
public interface EdgeManager {
    void addEdge(Object from, Object to);

    /** The nodes with an edge to node. */
    Iterator getPredNodes(Object node);

    int getPredNodeCount(Object node);

    /** The nodes that node has an edge to. */
    Iterator getSuccNodes(Object node);

    /**
     * Removes every edge into or out of node.
     */
    void removeAllIncidentEdges(Object node);
}
