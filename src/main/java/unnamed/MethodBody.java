package unnamed;

import java.util.Iterator;

/**
 * The body of a method: its statements, the calls and the allocation sites among them.
 */
public interface MethodBody extends BodyValue {
    Statement[] getStatements();

    Iterator<CallEdge> edgeIterator();

    /**
     * Yields AllocationSites. SyntheticBody gives them in statement order, like the calls of
     * edgeIterator.
     */
    Iterator<AllocationSite> reverseEdgeIterator();
}
