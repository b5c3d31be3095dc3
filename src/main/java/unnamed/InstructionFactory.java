package unnamed;

/**
 * Makes the statements of synthetic bodies. Each takes its index in the body first; the other
 * ints are value numbers.
 */
public class InstructionFactory {
    public Statement newObject(int index, int result, AllocationSite site) {
        return new NewInstruction(index, result, site);
    }

    public Statement checkCast(int index, int result, int value, RecordKey type) {
        return new CheckCastInstruction(index, result, value, type);
    }

    public Statement arrayLoad(int index, int result, int array, int arrayIndex, RecordKey elementType) {
        return new ArrayLoadInstruction(index, result, array, arrayIndex, elementType);
    }

    /**
     * A call whose result is dropped. The bootstrap method is that of a dynamic call; synthetic
     * bodies make none, so it is not kept.
     */
    public Statement invoke(int index, int[] params, int exception, CallEdge site, Instruction bootstrap) {
        // A result of -1 marks the call's value as not kept, as InvokeInstruction expects.
        return new InvokeInstruction(index, -1, params, exception, site);
    }

    /** A call whose result goes to result; bootstrap as for invoke. */
    public Statement invokeWithResult(int index, int result, int[] params, int exception, CallEdge site, Instruction bootstrap) {
        // This is the same instruction as invoke, differing only in that result is a real value
        // number.
        return new InvokeInstruction(index, result, params, exception, site);
    }

    /** isPrimitive tells a primitive value from a reference; the instruction does not keep it. */
    public Statement returnValue(int index, int value, boolean isPrimitive) {
        // Only index and value survive; isPrimitive is dropped.
        return new ReturnInstruction(index, value);
    }
}
