/*
 * Stores the graph as an insertion-ordered map from each node to its insertion-ordered successor
 * set, so iteration and toString follow the order in which nodes were first added, with the fake
 * root first.
 */
package unnamed;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Nodes and the calls between them, from a fake root that calls the entry points.
 */
public class CallGraph implements Iterable<CallGraphNode> {
    private final Map<CallGraphNode, Set<CallGraphNode>> successors = new LinkedHashMap<>();
    private final CallGraphNode fakeRoot;

    public CallGraph(CallGraphNode fakeRoot) {
        this.fakeRoot = fakeRoot;
        // Added at once, so a fresh graph already counts one node.
        addNode(fakeRoot);
    }

    public CallGraphNode getFakeRoot() {
        return fakeRoot;
    }

    public void addNode(CallGraphNode node) {
        // putIfAbsent keeps an existing successor set, so adding a node again loses none of its
        // edges.
        successors.putIfAbsent(node, new LinkedHashSet<>());
    }

    public void addEdge(CallGraphNode from, CallGraphNode to) {
        // Both ends become nodes first; the set drops a repeated edge.
        addNode(from);
        addNode(to);
        successors.get(from).add(to);
    }

    public Set<CallGraphNode> getSuccNodes(CallGraphNode node) {
        return successors.getOrDefault(node, Collections.emptySet());
    }

    public int getNumberOfNodes() {
        return successors.size();
    }

    @Override
    public Iterator<CallGraphNode> iterator() {
        return successors.keySet().iterator();
    }

    /** The nodes' texts, one a line. */
    @Override
    public String toString() {
        return successors.keySet().stream().map(CallGraphNode::toString).collect(Collectors.joining("\n"));
    }
}
