package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A node of a call graph: a piece of code under a context, and the calls written in it.
 */
public class CallGraphNode {
    private final Instruction instruction;
    private final Context context;
    /**
     * Kept in the order added, and edges() yields them in that order.
     */
    private final List<CallEdge> edges = new ArrayList<>();

    public CallGraphNode(Instruction instruction, Context context) {
        this.instruction = instruction;
        this.context = context;
    }

    /**
     * The node's code as an Entity: the same object getInstruction() returns.
     */
    public Entity getEntity() {
        return instruction;
    }

    public Instruction getInstruction() {
        return instruction;
    }

    public Context getContext() {
        return context;
    }

    public void addEdge(CallEdge edge) {
        edges.add(edge);
    }

    /** The calls written in this node's code. */
    public Iterator<CallEdge> edges() {
        return edges.iterator();
    }

    @Override
    public String toString() {
        // A null context is left out of the text, so the fake root prints only its code.
        return "Node: " + instruction + (context == null ? "" : " Context: " + context);
    }
}
