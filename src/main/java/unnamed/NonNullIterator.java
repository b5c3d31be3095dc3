package unnamed;

import java.util.Iterator;

/** Iterates over the left-hand sides of statements, skipping <code>null</code> values. */
final class NonNullIterator implements Iterator {
	/** The encapsulated statement iterator. */
	private final Iterator source;
	/** The next non-<code>null</code> left-hand side. */
	private VariableNode next;

	/**
	 * Creates an iterator over the non-<code>null</code>
	 * left-hand sides of <code>statements</code>.
	 */
	NonNullIterator(Iterator statements) {
		this.source = statements;
		advance();
	}

	public boolean hasNext() {
		return next != null;
	}

    /**
     * Statements with a null left-hand side are skipped, so next is null only when the source is
     * used up.
     */
    private void advance() {
        next = null;
        while (source.hasNext() && next == null) {
            next = (VariableNode) ((AbstractStatement) source.next()).getLhs();
        }
    }

	public void remove() {
		throw new UnimplementedError();
	}

	/**
	 * The value is taken before advance, which already loads the next element.
	 */
	public Object next() {
		Object result = next;
		advance();
		return result;
	}
}
