package unnamed;

import java.util.Iterator;

/**
 * Iterates over the statements whose right-hand side is a fixed variable,
 * taken from a backward relation table.
 */
final class BackwardIterator implements Iterator {
	/** Iterates over the related variable numbers. */
	private IntIterator cursor;
	/** The operator that builds each statement. */
	private UnaryOperator equation;
	/** The fixed vertex from which edges emanate. */
	private VariableNode fixedVertex;
	
	private EquationGraph owner;

	BackwardIterator(
            EquationGraph owner, 
            UnaryOperator equation, 
            VariableNode vertex, 
            IntSet neighbors) 
    {
		this.owner = owner;
		this.equation = equation;
		this.fixedVertex = vertex;
		this.cursor = neighbors.intIterator();
	}
	
	public boolean hasNext() {
		return cursor.hasNext();
	}

	public void remove() {
		throw new UnimplementedError();
	}

	/**
	 * Builds a statement with the related variable on the left and the fixed vertex on the right,
	 * the reverse of ForwardIterator.
	 */
	public Object next() {
		int index = cursor.next();
		VariableNode neighbor = (VariableNode) owner.statementSet.getNode(index);
		return equation.makeStatement(neighbor, fixedVertex);
	}
}
