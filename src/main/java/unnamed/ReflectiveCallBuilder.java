/*
 * Builds synthetic method bodies that stand in for reflective calls in a call graph. A node
 * qualifies when its context is an InstanceContext keyed by a ConstantKey holding the called
 * target, and its instruction has one of the two reflective keys set in the static block.
 * getFunction builds each body once per invoke and context and caches it. The edge, value and
 * reference methods all read that cached body.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReflectiveCallBuilder extends AbstractContextInterpreter
{
    public static final NodeKey newInstanceRef;
    public static final NodeKey invokeRef;
    /**
     * Keyed by invoke text, "@" and context text, so contexts with equal strings share one body.
     */
    private final Map cache = new LinkedHashMap();

    public ReflectiveCallBuilder()
    {
    }

    @Override
    public final MethodBody getFunction(CallGraphNode callGraphNode)
    {
        if (callGraphNode == null)
            throw new IllegalArgumentException("node is null");

        // Checked only when assertions are enabled.
        assert this.handles(callGraphNode);

        InstanceContext context = (InstanceContext) callGraphNode.getContext();
        // The constant held by the context key is the reflectively called target, which gives
        // parameter types and the final call.
        final Instruction target = (Instruction) ((ConstantKey) context.key).value;
        final Instruction invoke = callGraphNode.getInstruction();
        final String key = invoke.toString() + "@" + context.toString();
        MethodBody function = (MethodBody) cache.get(key);

        if (function == null) {
            function = buildFunction(invoke, target, context);
            cache.put(key, function);
        }

        return function;
    }

    @Override
    public final BodyValue getValue(CallGraphNode callGraphNode)
    {
        return getFunction(callGraphNode);
    }

    @Override
    public final boolean isAllowed(CallGraphNode callgraphNode, SourceModule sourceModule)
    {
        return false;
    }

    @Override
    public final boolean handles(CallGraphNode callGraphNode)
    {
        if (callGraphNode == null) {
            throw new IllegalArgumentException("node is null");
        }

        if (!(callGraphNode.getContext() instanceof InstanceContext)) {
            return false;
        }

        if (((InstanceContext) callGraphNode.getContext()).key instanceof ConstantKey) {
            NodeKey reference = callGraphNode.getInstruction().getKey();

            return reference.equals(invokeRef) || reference.equals(newInstanceRef);
        }

        return false;
    }

    @Override
    public final Iterator iterateEdges(CallGraphNode callgraphNode)
    {
        if (callgraphNode == null) {
            throw new IllegalArgumentException("node is null");
        }

        assert this.handles(callgraphNode);

        return this.getFunction(callgraphNode).edgeIterator();
    }

    @Override
    public final Iterator iterateReverseEdges(CallGraphNode callgraphNode)
    {
        assert this.handles(callgraphNode);

        return this.getFunction(callgraphNode).reverseEdgeIterator();
    }

    private MethodBody buildFunction(Instruction invoke, Instruction target, InstanceContext context)
    {
        InstructionFactory instr = invoke.getDeclaringClass().getClassLoader().getInstructionFactory();
        SyntheticMethod method = new SyntheticMethod(this, invoke, invoke.getDeclaringClass(), invoke.isStatic(), false);
        Map keyEntries = new LinkedHashMap();
        // Value numbers start just past the invoke's parameters. If invoke.getParameterCount()
        // returns 3 and the target is non-static with one argument (localCount 2), the receiver
        // cast is 4, the index constant 5 (value 0), the array element 6, the cast argument 7, ref
        // 8 and the result 9.
        int variable = invoke.getParameterCount() + 1;
        int localCount = target.getParameterCount();
        int[] localIds = new int[localCount];
        // Counts the statements added before the call; it is passed to CallEdge.make.
        int localPtr = 0;
        int argPtr;

        // For newInstance, an object of the target's declaring class is allocated into the first
        // local, and the argument array is value 2.
        if (invoke.getKey().equals(newInstanceRef)) {
            RecordKey type = target.getDeclaringClass().getRecordKey();

            AllocationSite site = AllocationSite.at(
                    0,
                    type);

            localIds[localPtr++] = variable++;

            method.addStatement(type, instr.newObject(method.statements.size(), localIds[0], site), true);
            argPtr = 2;
        } else {
            // For invoke, the argument array is value 3, and a non-static target gets value 2 cast
            // to its receiver type as first local.
            argPtr = 3;

            if (!target.isStatic()) {
                localIds[0] = variable++;
                RecordKey type = target.getParameterType(0);

                method.addStatement(null, instr.checkCast(method.statements.size(), localIds[0], 2, type), false);
                ++localPtr;
            }
        }

        // Local 0 of a non-static target is the receiver filled above, so unpacking starts at 1.
        final int start = target.isStatic() ? 0 : 1;

        int index = 0;

        int ref, param;

        for (int i = start; i < localCount; ++i) {
            ref = variable++;

            // Maps each index value to its constant array position, counting 0, 1, 2 over the
            // unpacked parameters.
            keyEntries.put(new Integer(ref), new ConstantValue(index++));
            param = variable++;

            // Loads element ref of the argument array; the next statement casts it to the target's
            // declared parameter type.
            method.addStatement(null, instr.arrayLoad(method.statements.size(), param, argPtr, ref, RecordKey.OBJECT), false);
            ++localPtr;

            localIds[i] = variable++;

            RecordKey type = target.getParameterType(i);

            method.addStatement(null, instr.checkCast(method.statements.size(), localIds[i], param, type), false);
            ++localPtr;
        }

        ref = variable++;

        if (invoke.getKey().equals(newInstanceRef)) {
            // Constructors use SPECIAL dispatch, and the body returns the allocated object, not
            // the call's result.
            method.addStatement(null, instr.invoke(method.statements.size(), localIds, ref, CallEdge.make(localPtr, target.getKey(), DispatchKind.SPECIAL), null), false);
            method.addStatement(null, instr.returnValue(method.statements.size(), localIds[0], false), false);
        } else {
            DispatchKind kind = target.isStatic() ? DispatchKind.STATIC : DispatchKind.VIRTUAL;

            if (target.getReturnType().equals(RecordKey.VOID)) {
                method.addStatement(null, instr.invoke(method.statements.size(), localIds, ref, CallEdge.make(localPtr, target.getKey(), kind), null), false);
            } else {
                // The result takes the next number without advancing the counter, since nothing is
                // numbered after it.
                param = variable;

                method.addStatement(null, instr.invokeWithResult(method.statements.size(), param, localIds, ref, CallEdge.make(localPtr, target.getKey(), kind), null), false);
                method.addStatement(null, instr.returnValue(method.statements.size(), param, false), false);
            }
        }

        Statement[] instrs = new Statement[method.statements.size()];

        method.statements.toArray(instrs);

        InstructionGraph body = new InstructionGraph(instrs, invoke, context);

        return new SyntheticBody(invoke, body, instrs, BuildOptions.defaults(), keyEntries);
    }

    static {
        // JVM descriptors for newInstance(Object[]) and invoke(Object, Object[]), each returning
        // Object.
        newInstanceRef = NodeKey.create(RecordKey.CONSTRUCTOR, "newInstance", "([Ljava/lang/Object;)Ljava/lang/Object;");
        invokeRef = NodeKey.create(RecordKey.METHOD, "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
    }

    @Override
    public final BodyReference getReference(CallGraphNode callGraphNode) {
        return new BodyReference(this.getFunction(callGraphNode));
    }
}
