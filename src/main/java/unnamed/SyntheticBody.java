package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A body built for a method rather than read from its class: its statements and the constants
 * of its value numbers.
 */
public final class SyntheticBody implements MethodBody {
    private final Statement[] statements;
    /** Value number (Integer) to its ConstantValue. */
    public final Map constants;

    /**
     * method, graph and options are not kept; only statements and constants are.
     */
    public SyntheticBody(Instruction method, InstructionGraph graph, Statement[] statements, BuildOptions options, Map constants) {
        this.statements = statements;
        this.constants = constants;
    }

    @Override
    public Statement[] getStatements() {
        // Returns the array itself, so changes to it show in edgeIterator and reverseEdgeIterator.
        return statements;
    }

    @Override
    public Iterator<CallEdge> edgeIterator() {
        // Rebuilt on every call in statement order, including calls whose result is dropped.
        List<CallEdge> calls = new ArrayList<>();
        for (Statement s : statements) {
            if (s instanceof InvokeInstruction) {
                calls.add(((InvokeInstruction) s).site);
            }
        }
        return calls.iterator();
    }

    @Override
    public Iterator<AllocationSite> reverseEdgeIterator() {
        List<AllocationSite> sites = new ArrayList<>();
        for (Statement s : statements) {
            if (s instanceof NewInstruction) {
                sites.add(((NewInstruction) s).site);
            }
        }
        return sites.iterator();
    }
}
