package unnamed;

import java.util.Iterator;

/**
 * Iterates over the statements whose left-hand side is a fixed variable,
 * taken from a forward relation table.
 */
final class ForwardIterator implements Iterator {
	/** Iterates over the related variable numbers. */
	private IntIterator cursor;
	/** The operator that builds each statement. */
	private UnaryOperator equation;
	/** The fixed vertex from which edges emanate. */
	private VariableNode fixedVertex;
	
	private EquationGraph owner;

	ForwardIterator(
            EquationGraph owner, 
            UnaryOperator equation, 
            IntSet neighbors, 
            VariableNode vertex) 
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
	 * Builds a statement with the fixed vertex on the left and the related variable on the right.
	 */
	public Object next() {
		int index = cursor.next();
		VariableNode neighbor = (VariableNode) owner.statementSet.getNode(index);
		return equation.makeStatement(fixedVertex, neighbor);
	}
}
