/*
 * Finds one path between two nodes of a NeighbourGraph by depth-first search with an explicit
 * stack. It records, for each pushed node, the node it was reached from, and rebuilds the path
 * backwards from those links. The result lists the nodes from start to end, or is null when the
 * end cannot be reached.
 */
package unnamed;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

public final class GraphPathFinder {
    private NeighbourGraph graph;

    public GraphPathFinder(NeighbourGraph graph) {
        this.graph = graph;
    }

    public final List findPath(Object from, Object to) {
        Map predecessor = new HashMap();
        Stack stack = new Stack();
        Set visited = new HashSet();
        stack.add(from);

        while(!stack.isEmpty()) {
            Object current;
            // The target is checked on pop, not on push; if from equals to, the result is just
            // [to].
            if (((current = stack.pop()).equals(to))) {
                return buildPath(from, to, predecessor);
            }

            visited.add(current);
            Set neighbours = graph.getNeighbours(current);
            // A null neighbour set counts as none, and visited nodes are skipped so cycles end.
            Set nodesToAdd = neighbours == null ? Collections.emptySet() : (Set)neighbours.stream().filter((node) -> {
                if (!visited.contains(node)) {
                    return true;
                }
                else {
                    return false;
                }
            }).collect(Collectors.toSet());
            nodesToAdd.forEach((node) -> {
                // A node pushed again takes the later node as predecessor; visited nodes are never
                // relinked.
                predecessor.put(node, current);
            });
            stack.addAll(nodesToAdd);
        }

        return null;
    }

    private static List buildPath(Object from, Object to, Map predecessor) {
        List path = Lists.newArrayList(to);

        // Prepends each predecessor: edges a->b->c give [c], then [b, c], then [a, b, c].
        for(Object current = to; !from.equals(current); current = predecessor.get(current)) {
            path.add(0, predecessor.get(current));
        }

        return path;
    }
}
