/*
 * Value object for one call. Its index is the call's position in the caller's calls list in
 * AstParser, the call's source offset in the JS builder, and 0 for a constructor node's call.
 */
package unnamed;

import java.util.Objects;

/**
 * A call written in a body: its place, the method it names and how it is dispatched.
 */
public final class CallEdge {
    public final int index;
    public final NodeKey target;
    public final DispatchKind kind;

    private CallEdge(int index, NodeKey target, DispatchKind kind) {
        this.index = index;
        this.target = target;
        this.kind = kind;
    }

    public static CallEdge make(int index, NodeKey target, DispatchKind kind) {
        return new CallEdge(index, target, kind);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CallEdge)) {
            return false;
        }
        CallEdge other = (CallEdge) o;
        // The same target called at two places gives two unequal edges.
        return index == other.index && target.equals(other.target) && kind == other.kind;
    }

    @Override
    public int hashCode() {
        // Hashes the three fields that equals compares.
        return Objects.hash(index, target, kind);
    }

    @Override
    public String toString() {
        return "call@" + index + " " + kind + " " + target;
    }
}
