package unnamed;

import java.util.Iterator;

/**
 * Iterates over the {@link UnaryStatement}s stored in the forward relation
 * tables of an {@link EquationGraph}.
 */
final class EdgeIterator implements Iterator {
	/** An iterator over the keys in {@link EquationGraph#forwardMap}. */
	private final Iterator keys;
	/** Iterates over the entries of the current relation table. */
	private Iterator entries;
	/** The operator of the current relation table. */
	private UnaryOperator currentKey;
	private EquationGraph owner;

	/** Creates an iterator over all the edges in <code>graph</code>. */
	EdgeIterator(EquationGraph graph) {
		owner = graph;
		keys = owner.forwardMap.keySet().iterator();
		// Moves to the first non-empty table so that hasNext is correct before the first call to
		// next.
		advance();
	}

    /**
     * Empty tables are skipped, so entries is non-null only while a pair is left to return.
     */
    private void advance() {
        entries = null;
        while (keys.hasNext()) {
            currentKey = (UnaryOperator)keys.next();
            IntRelation table = (IntRelation)owner.forwardMap.get(currentKey);
            Iterator iterator = table.iterator();
            if (iterator.hasNext()) {
                entries = iterator;
                break;
            }
        }
    }

	public boolean hasNext() {
		return entries != null;
	}

	public void remove() {
		throw new UnimplementedError();
	}

	public Object next() {
		IntPair entry = (IntPair)entries.next();
		int lhsIndex = entry.x;
		int rhsIndex = entry.y;

		// A table pair holds (lhs, rhs) variable numbers, and each number is mapped back to its
		// node.
		VariableNode lhs = (VariableNode) owner.statementSet.getNode(lhsIndex);
		VariableNode rhs = (VariableNode) owner.statementSet.getNode(rhsIndex);
		Object next = currentKey.makeStatement(lhs, rhs);
		// Moves ahead after taking an entry so that hasNext drops to false right after the last
		// pair.
		if (!entries.hasNext()) {
			advance();
		}
		return next;
	}
}
