package unnamed;

/**
 * [result =] call site(params), throwing exception; result is -1 when the value is not kept.
 */
public final class InvokeInstruction implements Statement {
    public final int index;
    /**
     * This is -1 when the value is dropped, so check it before using it as a value number.
     */
    public final int result;
    public final int[] params;
    public final int exception;
    public final CallEdge site;

    InvokeInstruction(int index, int result, int[] params, int exception, CallEdge site) {
        this.index = index;
        this.result = result;
        // The array is kept as given, not copied.
        this.params = params;
        this.exception = exception;
        this.site = site;
    }
}
