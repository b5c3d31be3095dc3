/*
 * ContextSelector that creates no context for any call, returning null, and applies
 * TypeFilters.NONE to every node and edge.
 */
package unnamed;

public final class NullProvider implements ContextSelector
{
    @Override
    public final Context createContext(CallGraphNode callGraphNode, CallEdge callEdge, Instruction instruction, InstanceKey[] params)
    {
        return null;
    }

    @Override
    public final TypeFilter getType(CallGraphNode callGraphNode, CallEdge callEdge)
    {
        return TypeFilters.NONE;
    }
}
