package unnamed;

/**
 * A method the fake root of a call graph calls.
 */
public class EntryPoint {
    /**
     * GraphBuilder gives this method a node with an edge from the fake root.
     */
    private final Instruction method;

    public EntryPoint(Instruction method) {
        this.method = method;
    }

    public Instruction getMethod() {
        return method;
    }
}
