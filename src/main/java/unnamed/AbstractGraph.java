package unnamed;

import java.util.Iterator;

/** A directed graph whose nodes are held by a {@link NodeManager} and edges by an {@link EdgeManager}. */
public abstract class AbstractGraph {

    protected abstract NodeManager getNodeManager();

    protected abstract EdgeManager getEdgeManager();

    /** Iterates over the nodes in the order added. */
    public Iterator iterator() {
        return getNodeManager().iterator();
    }

    public int getNumberOfNodes() {
        return getNodeManager().getNumberOfNodes();
    }

    public boolean containsNode(Object node) {
        return getNodeManager().containsNode(node);
    }

    /** The node with this number, or null. */
    public Object getNode(int number) {
        return getNodeManager().getNode(number);
    }

    public void addNode(Object node) {
        getNodeManager().addNode(node);
    }

    /** Removes the node and its edges. */
    public void removeNode(Object node) {
        removeNodeAndEdges(node);
    }

    public void removeNodeAndEdges(Object node) {
        // Edges go first, so no edge is left naming a node the node manager no longer holds.
        removeAllIncidentEdges(node);
        getNodeManager().removeNode(node);
    }

    public void removeAllIncidentEdges(Object node) {
        getEdgeManager().removeAllIncidentEdges(node);
    }

    /** Adds the edge from y to x. */
    public void connect(Object x, Object y) {
        // The arguments are reversed: connect(x, y) makes y a predecessor of x, and x a successor
        // of y.
        getEdgeManager().addEdge(y, x);
    }

    public Iterator getPredNodes(Object node) {
        return getEdgeManager().getPredNodes(node);
    }

    public int getPredNodeCount(Object node) {
        return getEdgeManager().getPredNodeCount(node);
    }

    public Iterator getSuccNodes(Object node) {
        return getEdgeManager().getSuccNodes(node);
    }
}
