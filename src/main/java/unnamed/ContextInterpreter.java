package unnamed;

import java.util.Iterator;

/**
 * Gives the body of the call graph nodes it handles: its statements, calls and allocations.
 */
public interface ContextInterpreter {
    /**
     * Whether this interpreter gives the body of that node.
     */
    boolean handles(CallGraphNode callGraphNode);

    /** Whether the node may treat that class as reachable without analysing it. */
    boolean isAllowed(CallGraphNode callGraphNode, SourceModule sourceModule);

    /** The calls of the node's body. */
    Iterator iterateEdges(CallGraphNode callGraphNode);

    /** The allocation sites of the node's body. */
    Iterator iterateReverseEdges(CallGraphNode callGraphNode);

    /**
     * The body views below are for a node this interpreter handles.
     */
    MethodBody getFunction(CallGraphNode callGraphNode);

    BodyValue getValue(CallGraphNode callGraphNode);

    BodyReference getReference(CallGraphNode callGraphNode);
}
