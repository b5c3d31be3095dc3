package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents the vertex set of an {@link EquationGraph}.
 *
 * It uses the {@link StatementSet} of the graph as backing datastructure.
 *  */
final class VertexSet extends AbstractGraph {
	
	EquationGraph owner;
	
	private VertexSet(EquationGraph owner) { 
		this.owner=owner; 
	}

	VertexSet(EquationGraph owner, byte marker) {
		this(owner);
	}
	
	/** Iterates over the variables in this set. */
    @Override
    public Iterator iterator() {
        return AstParser.filterByType(owner.statementSet.iterator(), VariableNode.class);
    }

	@Override
	public int getNumberOfNodes() {
		// Counts distinct variables added; statement nodes are not included.
		return owner.statementSet.variableAdds;
	}

	@Override
	protected NodeManager getNodeManager() {
		return owner.vertices;
	}

	@Override
	protected EdgeManager getEdgeManager() {
		throw new UnimplementedError();
	}

	@Override
	public boolean containsNode(Object v) {
        return owner.statementSet.containsNode((VariableNode) v);
	}

	/**
	 * Counts statements ending at the variable that have a non-null left-hand side, the same
	 * elements getPredNodes yields.
	 */
	@Override
	public int getPredNodeCount(Object v) {
        int sum = 0;
        VariableNode variable = (VariableNode) v;
        Iterator e = IterableUtil.toIterable(owner.getNeighbors(variable)).iterator();
        while (e.hasNext()) {
            AbstractStatement next = (AbstractStatement) e.next();
            if (next.getLhs() != null) {
                sum++;
            }
        }
        return sum;
	}

	/** 
	 * Gets an iterator over the left-hand sides of the statements returned by
	 * {@link EquationGraph#getNeighbors} that are not <code>null</code>. */
	@Override
	public Iterator getPredNodes(Object v) {
		VariableNode variable = (VariableNode) v;
        Iterator statements = owner.getNeighbors(variable);
        return new NonNullIterator(statements);
	}

	@Override
	public void removeNodeAndEdges(Object v) {
		throw new UnimplementedError();
	}

	@Override
	public void addNode(Object v) {
		throw new UnimplementedError();
	}

	@Override
	public void removeNode(Object v) {
		throw new UnimplementedError();
	}
	
	/** Iterates over the successor variables of a variable. */    
	@Override
	public Iterator getSuccNodes(Object o) {
		VariableNode v = (VariableNode) o;
		
		Iterator iterator;
		if (v==null)
			throw new IllegalArgumentException("v is null");

        int idx =  v.number;
        // An unregistered variable still goes through NeighborIterator, over an empty iterator.
        if (idx == -1) {
        	//variable not in graph: return empty iterator
        	 iterator = EmptyIterator.instance();
        }
        else {
        	// statements adjacent to v in the statement set
             Iterator iter = owner.statementSet.getSuccNodes(v);    	
             // unary statements found through the forward relation tables
             for (int mapIdx=0; mapIdx<owner.forwardMap.size(); mapIdx++) {
             	UnaryOperator equation = (UnaryOperator)owner.forwardMap.getKey(mapIdx);
             	IntSet vertIter = 
                    ((IntRelation) owner.forwardMap.getValue(mapIdx)).getRelated(idx);
             	if (vertIter != null) {
                     iter = new CompoundIterator(
                     		new ForwardIterator(
                                    owner, equation, vertIter, v), 
                         	iter);
                 }
             }
			// Copied into a list so NeighborIterator walks a fixed snapshot.
			List list = new ArrayList();
	        while (iter.hasNext()) {
	        	list.add( (AbstractStatement) iter.next() );
	        }
	        iterator = list.iterator();
        }
        return new NeighborIterator(this, iterator);
	}

	@Override
	public void removeAllIncidentEdges(Object v) {
		throw new UnimplementedError();
	}

	@Override
	public void connect(Object x, Object y) {
		throw new UnimplementedError();
	}

}
