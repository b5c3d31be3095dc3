package unnamed;

/** The function a constructor node runs. */
public class ReferenceTarget {
    public final FunctionNode2 function;

    /**
     * There is no equals, so targets compare by identity.
     */
    public ReferenceTarget(FunctionNode2 function) {
        this.function = function;
    }
}
