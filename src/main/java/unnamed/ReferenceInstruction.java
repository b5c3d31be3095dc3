/*
 * Wraps the function a constructor node runs as a method with no access flags, so it counts as an
 * instance method with receiver first.
 */
package unnamed;

/** The code of a constructor node: `new F()` runs F. */
public class ReferenceInstruction extends Instruction {
    public final ReferenceTarget target;
    private final String text;

    public ReferenceInstruction(SourceModule module, NodeKey key, ReferenceTarget target, String text) {
        super(module, key, 0);
        this.target = target;
        this.text = text;
    }

    public SourceModule getModule() {
        return getDeclaringClass();
    }

    @Override
    public String toString() {
        return text;
    }
}
