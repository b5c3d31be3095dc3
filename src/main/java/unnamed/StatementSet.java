package unnamed;

/**
 * Graph whose nodes are the variables and the statements of an
 * {@link EquationGraph} that are not stored in its relation tables.
 */
final class StatementSet extends AbstractGraph {
    /** Number of times addEdge has been called. */
    private int statementAdds = 0;
    /** Number of variables added by addVariable. */
    int variableAdds = 0;

    private EquationGraph owner;
    
	/** Creates an empty statement set. */
	private StatementSet(EquationGraph owner) {
		super();
        this.owner = owner;
    }

	StatementSet(EquationGraph owner, byte marker) {
		this(owner);
	}

	/**
	 * Counts every statement added; unlike addVariable there is no duplicate check beyond the
	 * assertion.
	 */
	public void addEdge(AbstractStatement stmt) {
		assert !owner.contains(stmt);
		statementAdds++;
		super.addNode(stmt);
	}

    /**
     * Counts a variable only once, so variableAdds is the number of distinct variables added.
     */
    public void addVariable(VariableNode variable) {
        if (!owner.containsVariable(variable)) {
        	variableAdds++;
        	super.addNode(variable);
        }
    }

	@Override
	protected NodeManager getNodeManager() {
		return owner.vertices;
	}

	@Override
	protected EdgeManager getEdgeManager() {
		return owner.tableFactory;
	}

	@Override
	public void addNode(Object variable) {
		AstParser.unreachable("Don't call me");
	}

}
