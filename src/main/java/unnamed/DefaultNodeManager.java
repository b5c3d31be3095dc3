package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Numbers nodes 0, 1, 2, ... in the order added; a removed node's number is not reused. A
 * {@link GraphNode} is also told its number.
 */
public class DefaultNodeManager implements NodeManager {
    /** Nodes by number; null where a node was removed. */
    private final List nodes = new ArrayList();
    /**
     * Node to number, in insertion order, so iterator() yields live nodes in numbering order.
     */
    private final Map<Object, Integer> numbers = new LinkedHashMap<>();

    public void addNode(Object node) {
        // Adding a node twice gives it a new number, and its old slot still holds it.
        numbers.put(node, nodes.size());
        if (node instanceof GraphNode) {
            ((GraphNode) node).setGraphNodeId(nodes.size());
        }
        nodes.add(node);
    }

    public void removeNode(Object node) {
        Integer number = numbers.remove(node);
        if (number != null) {
            // The slot is nulled, not removed, so later nodes keep their numbers. For example,
            // removing 1 of 0, 1, 2 leaves 2 at 2.
            nodes.set(number, null);
            if (node instanceof GraphNode) {
                ((GraphNode) node).setGraphNodeId(-1);
            }
        }
    }

    public boolean containsNode(Object node) {
        return numbers.containsKey(node);
    }

    public int getNumber(Object node) {
        Integer number = numbers.get(node);
        // -1 for a node not held.
        return number == null ? -1 : number;
    }

    public Object getNode(int number) {
        // Null for a removed number. A number past the end throws.
        return nodes.get(number);
    }

    public int getNumberOfNodes() {
        // Counts live nodes only, so it can be less than the highest number plus one.
        return numbers.size();
    }

    public Iterator iterator() {
        return numbers.keySet().iterator();
    }
}
