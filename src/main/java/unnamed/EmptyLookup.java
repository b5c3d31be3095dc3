/*
 * ContextInterpreter that takes on no call graph node: handles and isAllowed return false for
 * every node, and every other method returns null instead of an iterator or a body.
 */
package unnamed;

import java.util.Iterator;

final class EmptyLookup implements ContextInterpreter
{
    @Override
    public final boolean handles(CallGraphNode callGraphNode)
    {
        return false;
    }

    @Override
    public final boolean isAllowed(CallGraphNode callGraphNode, SourceModule sourceModule)
    {
        return false;
    }

    @Override
    public final Iterator iterateEdges(CallGraphNode callGraphNode)
    {
        return null;
    }

    @Override
    public final Iterator iterateReverseEdges(CallGraphNode callGraphNode)
    {
        return null;
    }

    @Override
    public final MethodBody getFunction(CallGraphNode callGraphNode)
    {
        return null;
    }

    @Override
    public final BodyValue getValue(CallGraphNode callGraphNode)
    {
        return null;
    }

    @Override
    public final BodyReference getReference(CallGraphNode callGraphNode)
    {
        return null;
    }
}
