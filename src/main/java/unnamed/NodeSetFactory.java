/*
 * Builds a NodeSet from integer ids, from one node, or empty.
 */
package unnamed;

/**
 * Creates NodeSet instances.
 */
public interface NodeSetFactory {
    NodeSet newSet(int[] ids);

    NodeSet newSet(GraphNode node);

    NodeSet newEmptySet();
}
