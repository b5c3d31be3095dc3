package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Keeps edges as relations between node numbers, one for successors and one for predecessors. */
public class SparseEdgeManager implements EdgeManager {
    private final NodeManager nodes;
    private final IntRelation successors;
    private final IntRelation predecessors;

    /** normalCase is the number of edges a node usually has; the marker is passed to the tables. */
    public SparseEdgeManager(NodeManager nodes, int normalCase, byte marker) {
        this.nodes = nodes;
        // Each relation gets its own new table, so the two share no storage.
        this.successors = new BasicIntRelation(new byte[normalCase], marker);
        this.predecessors = new BasicIntRelation(new byte[normalCase], marker);
    }

    public void addEdge(Object from, Object to) {
        // Both nodes must already be in nodes. Otherwise getNumber gives -1, and the relations
        // hold only non-negative numbers.
        int x = nodes.getNumber(from);
        int y = nodes.getNumber(to);
        successors.add(x, y);
        // Kept in step with successors so that each edge is stored both ways.
        predecessors.add(y, x);
    }

    public Iterator getPredNodes(Object node) {
        return related(predecessors, node).iterator();
    }

    public int getPredNodeCount(Object node) {
        return related(predecessors, node).size();
    }

    public Iterator getSuccNodes(Object node) {
        return related(successors, node).iterator();
    }

    /** The nodes the relation gives for node, copied so the caller may change the graph. */
    private List related(IntRelation relation, Object node) {
        List result = new ArrayList();
        int number = nodes.getNumber(node);
        // An unknown node has no row and gives an empty list.
        IntSet row = number == -1 ? null : relation.getRelated(number);
        if (row != null) {
            for (IntIterator it = row.intIterator(); it.hasNext(); ) {
                result.add(nodes.getNode(it.next()));
            }
        }
        return result;
    }

    public void removeAllIncidentEdges(Object node) {
        int number = nodes.getNumber(node);
        if (number == -1) {
            return;
        }
        // Out-edges are removed first: the node is dropped from each successor's predecessor row,
        // and then its own successor row goes. A self-loop is then already gone when in-edges are
        // handled.
        unlink(successors, predecessors, number);
        unlink(predecessors, successors, number);
    }

    /** Removes number's row from relation and the matching pairs from its inverse. */
    private static void unlink(IntRelation relation, IntRelation inverse, int number) {
        IntSet row = relation.getRelated(number);
        if (row != null) {
            // This walks a snapshot of relation's row while only inverse changes.
            for (IntIterator it = row.intIterator(); it.hasNext(); ) {
                inverse.remove(it.next(), number);
            }
        }
        // Clears the row only after its pairs are removed from inverse, because the row lists
        // them.
        relation.removeAll(number);
    }
}
