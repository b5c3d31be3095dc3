/*
 * Keeps a system of statements over variables in two stores. Unary statements whose operator is an
 * AssignOperator or FilterOperator are held only as pairs of variable numbers, in one forward
 * table (left side to right side) and one backward table (right side to left side) per operator.
 * Every other statement is a node in statementSet, linked from each right-hand variable to the
 * statement and from the statement to its left-hand variable. Queries such as getStatements and
 * getNeighbors merge both stores, rebuilding edge statements from the tables through the
 * operator's makeStatement.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class EquationGraph implements EquationSystem {
    /**
     * Node manager that StatementSet and VertexSet both return from getNodeManager, so both views
     * share one set of nodes.
     */
    final NodeManager vertices = new DefaultNodeManager();
    /** table factory used by statementSet.*/
    final EdgeManager tableFactory = new SparseEdgeManager(vertices, 2, (byte) 0);
    final StatementSet statementSet = new StatementSet(this, (byte) 0);
    /**
     * Statements that are not stored as edges in the relation tables, i.e. those
     * whose operator is neither an {@link AssignOperator} nor a {@link FilterOperator}.
     */
    private final HashSet equations = new LinkedHashSet();
    /** Maps each operator to a relation from left-hand side to right-hand side variable numbers. */
    final IndexedMap forwardMap = new IndexedMap();
    /** Maps each operator to a relation from right-hand side to left-hand side variable numbers. */
    private final IndexedMap backwardMap = new IndexedMap();
    /** The number of statements stored in the relation tables. */
    private int size = 0;


    /**
     * Creates a table on the first request for an operator and puts it in the map, so later calls
     * with the same operator get the same table. AssignOperator tables get a two-entry byte array,
     * all others a one-entry one.
     */
    private static IntRelation getOrCreateTable(Map map, UnaryOperator u) {
        IntRelation table = (IntRelation) map.get(u);
        if (table == null) {
        	byte[] bytes;
        	if (u instanceof AssignOperator)
            	bytes = new byte[]{2,2};
        	else
        		bytes = new byte[]{2};
            table = new BasicIntRelation(bytes, (byte) 0);
            map.put(u, table);
        }
        return table;
    }

    /**
     * Links the statement to its left-hand variable and each right-hand argument to the statement.
     * A null left side or null argument is skipped, so a statement may have no successor in
     * statementSet.
     */
    private void addEquation(GeneralStatement eq) {
        if (eq == null) {
            throw new IllegalArgumentException("eq is null");
        }

        VariableNode v = (VariableNode) eq.lhs;
        statementSet.addEdge(eq);
        equations.add(eq);
        if (v!=null){
        	statementSet.addVariable(v);
        	statementSet.connect(eq, v);
        }
        for (int i = 0; i < ((VariableNode[]) eq.rhs).length; i++) {
            VariableNode arg = ((VariableNode[]) eq.rhs)[i];
            if (arg!=null){
            	statementSet.addVariable(arg);
            	statementSet.connect(arg, eq);
            }
        }
    }

    /**
     * Decides which store a statement lives in; the statement must be an AbstractStatement or the
     * cast fails.
     */
    static boolean isEdgeStatement(Statement eq) {
        Operator type = ((AbstractStatement) eq).getOperator();
        return type instanceof AssignOperator || type instanceof FilterOperator;
    }


	@Override
	public final Iterator getStatements() {
        // statementSet also holds variables, so only statement nodes are kept before the edge
        // statements are appended.
        Iterator iterators = AstParser.filterByType(statementSet.iterator(), AbstractStatement.class);
        return new CompoundIterator(iterators, new EdgeIterator(this));
	}
	

	@Override
	public final void removeStatement(Statement eq) {
        if (eq == null) {
            throw new IllegalArgumentException("eq == null");
        } else if (isEdgeStatement(eq)) {
            UnaryStatement edge = (UnaryStatement) eq;

            int vIdx = ((VariableNode) edge.lhs).number;
            int uIdx = ((VariableNode) edge.rhs).number;

            //forward edge
            IntRelation lForwardTable = EquationGraph.getOrCreateTable(forwardMap, (UnaryOperator) edge.getOperator());
            // Both directions are removed so the forward and backward tables keep mirroring each
            // other. A missing table is created empty rather than skipped.
            lForwardTable.remove(vIdx, uIdx);
            			
            //backward edge
            IntRelation lBackwardTable = EquationGraph.getOrCreateTable(backwardMap, (UnaryOperator) edge.getOperator());
            lBackwardTable.remove(uIdx, vIdx);
            size--;                        		
        } else {
            equations.remove(eq);
            statementSet.removeNode(eq);
        }
	}

    @Override
    public final void reorder() {
        // Numbers only variables, counting up from zero in the computed order; statements in the
        // order are skipped. For the order x, s, y, x gets 0 and y gets 1.
        int n = 0;
        for (Object node : AstParser.computeOrder(new VertexSet(this, (byte) 0))) {
            if (node instanceof Variable) {
                Variable vertex = (Variable) node;
                vertex.setOrderNumber(n++);
            }
        }
    }

	/** @see EquationSystem#getAdjacentStatements(Variable) */
	@Override
	public final Iterator getAdjacentStatements(Variable v) {
		return getNeighbors((VariableNode) v);
	}
	
	public final Iterator getNeighbors(VariableNode v) {
		if (v==null)
			throw new IllegalArgumentException("v is null");

        int idx =  v.number;
        //variable not in graph: return empty iterator
        if (idx == -1) {
        	 return EmptyIterator.instance();
        }
        
        // statements adjacent to v in the statement set
        Iterator neighbors = statementSet.getPredNodes(v);

        // unary statements found through the backward relation tables
        for (int mapIdx=0; mapIdx<backwardMap.size(); mapIdx++) {
        	// Each backward table that relates v to some variables adds a BackwardIterator, which
        	// rebuilds the statements with v as their right-hand side.
        	UnaryOperator equation = (UnaryOperator)backwardMap.getKey(mapIdx);
        	IntRelation table = (IntRelation)backwardMap.getValue(mapIdx);
        	IntSet vertIter = table.getRelated(idx);
        	if (vertIter != null) {
                neighbors = new CompoundIterator(
                		new BackwardIterator(this, equation, v, vertIter), 
                		neighbors);
            }
        }
		// The statements are copied into a list, so the returned iterator is not affected by later
		// changes to the tables or statementSet.
		List list = new ArrayList();
        while (neighbors.hasNext()) {
        	list.add( (AbstractStatement) neighbors.next() );
        }
        return list.iterator();
	}

	@Override
	public final boolean contains(Statement eq) {
        if (eq == null) {
            throw new IllegalArgumentException("eq == null");
        } else if (isEdgeStatement(eq)) {
            UnaryStatement edge = (UnaryStatement) eq;
            // Both variables must already be in the graph before their numbers are used as table
            // indices; otherwise the statement cannot be present.
            if (containsVariable((VariableNode) edge.lhs) 
            		&& containsVariable((VariableNode) edge.rhs)) 
            {
            	int vIdx = ((VariableNode) edge.lhs).number;
                int uIdx = ((VariableNode) edge.rhs).number;
            	UnaryOperator equation = (UnaryOperator) edge.getOperator();
                
                // Only the forward table is checked, since addStatement writes the backward pair
                // whenever the forward pair is new.
                IntRelation table = (IntRelation) forwardMap.get(equation);
				if (table != null) {
					return table.contains(vIdx,uIdx);
				} else {
					return false;
				}           
            } else {
            	return false;
            }
        } else {
            // Other statements are found by equality in the insertion-ordered set.
            return equations.contains(eq);
        }
	}

	public final boolean containsVariable(VariableNode v) {
        return statementSet.containsNode(v);
	}


	@Override
	public final void addStatement(Statement stmt) {
        if (stmt == null) {
            throw new IllegalArgumentException("statement == null");
        } else if (stmt instanceof UnaryStatement) {
            UnaryStatement edge = (UnaryStatement) stmt;
            if (edge == null) {
                throw new IllegalArgumentException("eq == null");

            } else if (isEdgeStatement(edge)) {
                // Both variables are added to the graph before their numbers are read for the
                // tables.
                statementSet.addVariable((VariableNode) edge.lhs);
                statementSet.addVariable((VariableNode) edge.rhs);
                int vIdx = ((VariableNode) edge.lhs).number;
                int uIdx = ((VariableNode) edge.rhs).number;

                //forward edge
    			UnaryOperator equation = (UnaryOperator) edge.getOperator();
    			IntRelation forwardTable = EquationGraph.getOrCreateTable(forwardMap, equation);
                // The backward pair and the size count change only when the forward pair was new.
                // A duplicate statement therefore leaves both tables and size untouched.
                boolean changed = forwardTable.add(vIdx, uIdx);
                if (changed) {
                    size++;
                    
                    //backward edge
                    IntRelation backwardTable = EquationGraph.getOrCreateTable(backwardMap, equation);
                    backwardTable.add(uIdx, vIdx);
                }
            } else {
            	//add equation to statement sets
                VariableNode lhs = (VariableNode) edge.lhs;
                VariableNode rhs = (VariableNode) edge.rhs;
                statementSet.addEdge(edge);
                equations.add(edge);
                if (lhs!=null){
                	statementSet.addVariable(lhs);
                	statementSet.connect(edge, lhs);
                }
                statementSet.addVariable(rhs);
                statementSet.connect(rhs, edge);
            }
        } else if (stmt instanceof GeneralStatement) {
        	addEquation((GeneralStatement) stmt);
        } else {
        	// Any Statement that is neither unary nor general is reported as unreachable.
        	AstParser.unreachable("unexpected: " + stmt.getClass());
        }
	}

}
