package unnamed;

/** The code of a JS function, or of a file's top-level script, as a call graph node. */
public class CallInstruction extends Instruction {
    private final FunctionNode2 function;
    private final String text;

    public CallInstruction(SourceModule module, FunctionNode2 function, String text) {
        // The function's key becomes this instruction's key.
        super(module, function.getKey(), 0);
        this.function = function;
        this.text = text;
    }

    public FunctionNode2 getFunction() {
        return function;
    }

    /** The function whose code runs at this node: the node's own. */
    public FunctionNode2 getCallee() {
        return function;
    }

    /**
     * The module is the declaring class that Instruction holds.
     */
    public SourceModule getModule() {
        return getDeclaringClass();
    }

    @Override
    public Entity getDefinition() {
        return function;
    }

    @Override
    public String toString() {
        // The text given at construction, which DotExporter quotes as the node's name.
        return text;
    }
}
