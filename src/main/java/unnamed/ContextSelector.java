package unnamed;

/**
 * Chooses the context a callee is analysed under, and the filter on its receiver's types.
 */
public interface ContextSelector {
    /** The callee's context for that call, or null for none. */
    Context createContext(CallGraphNode caller, CallEdge callEdge, Instruction callee, InstanceKey[] params);

    /**
     * The filter on the receiver's types for that call.
     */
    TypeFilter getType(CallGraphNode caller, CallEdge callEdge);
}
