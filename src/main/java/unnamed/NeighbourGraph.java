package unnamed;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A directed graph kept as each node's set of neighbours.
 */
public class NeighbourGraph {
    /**
     * The linked map and sets keep nodes and neighbours in insertion order, so iteration repeats.
     */
    private final Map<Object, Set<Object>> neighbours = new LinkedHashMap<>();

    public void addEdge(Object from, Object to) {
        // A repeated edge is kept only once.
        neighbours.computeIfAbsent(from, k -> new LinkedHashSet<>()).add(to);
    }

    /** The nodes that node has an edge to, or null when it has none. */
    public Set getNeighbours(Object node) {
        return neighbours.get(node);
    }
}
