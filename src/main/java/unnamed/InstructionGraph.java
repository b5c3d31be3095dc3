package unnamed;

/**
 * The control flow of a body's statements under a context. Synthetic bodies are straight-line
 * code, so nothing beyond their order, which the body keeps, is needed.
 */
public final class InstructionGraph {
    /**
     * None of the arguments are stored.
     */
    public InstructionGraph(Statement[] statements, Instruction method, Context context) {
    }
}
