/*
 * Finds a shortest chain of calls from one call graph node to the nearest node a predicate
 * accepts, by breadth-first search over the graph's successors.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A shortest call path from a node to the first node the predicate accepts.
 */
public class NodeHeadPathExtractor {
    private final CallGraph graph;
    private final CallGraphNode node;
    private final Predicate predicate;

    public NodeHeadPathExtractor(CallGraph graph, CallGraphNode node, Predicate predicate) {
        this.graph = graph;
        this.node = node;
        this.predicate = predicate;
    }

    /** The path, this node first, walked breadth first along calls; empty when none is accepted. */
    public List extractPaths() {
        // Maps each reached node to the node it was first reached from; the start maps to null,
        // which ends the walk back along the path.
        Map<CallGraphNode, CallGraphNode> callers = new HashMap<>();
        Deque<CallGraphNode> queue = new ArrayDeque<>();
        callers.put(node, null);
        queue.add(node);
        while (!queue.isEmpty()) {
            CallGraphNode current = queue.poll();
            // The start node is tested first, so an accepted start gives a path of just that node.
            if (predicate.test(current)) {
                LinkedList<CallGraphNode> path = new LinkedList<>();
                for (CallGraphNode n = current; n != null; n = callers.get(n)) {
                    path.addFirst(n);
                }
                return path;
            }
            for (CallGraphNode next : graph.getSuccNodes(current)) {
                // Marking a node when it is queued keeps each node queued once, so cycles in the
                // graph still end the search.
                if (!callers.containsKey(next)) {
                    callers.put(next, current);
                    queue.add(next);
                }
            }
        }
        return new LinkedList<>();
    }
}
