package unnamed;

import java.util.Iterator;

/** Iterates over the variables reached through a list of statements of an {@link EquationGraph}. */
final class NeighborIterator implements Iterator {
	/** The associated vertices. */
	private VertexSet owner;
	/** The statements adjacent to the variable. */
	private final Iterator edges;
	/** The successors of the current statement in the statement set. */
	private Iterator pending;

	NeighborIterator(VertexSet vertexSet, Iterator edges) {
		owner = vertexSet;
		this.edges = edges;
	}

	/**
	 * pending is set to null right after its last element is returned, so a non-null pending
	 * always has an element left.
	 */
	public boolean hasNext() {
		return (edges.hasNext() || pending != null);
	}

	public void remove() {
		throw new UnimplementedError();
	}

	public Object next() {
		Object result;
		while(true) {
			// Continue with the successors of the previous statement.
			if (pending != null) {
				result = (VariableNode) pending.next();
				// Check if that was the last successor of that statement.
				if (!pending.hasNext()) {
					pending = null;
				}
				break;
			}
			// Unary statements yield their right-hand side directly.
			AbstractStatement eq = (AbstractStatement) edges.next();
			// Edge statements give their right-hand side directly, with no lookup in statementSet.
			if (EquationGraph.isEdgeStatement(eq)) {
				UnaryStatement stmt = (UnaryStatement) eq;
				result = ((VariableNode) stmt.rhs);
				break;
			}
			// Otherwise iterate over the successors of the statement.
			pending = owner.owner.statementSet.getSuccNodes(eq);
		}
		return result;
	}
}
