package lorlerix.analysis.call.graph.ast.reachability;

/**
 * What a lookup query holds: a line number, a function name or a function body.
 */
public enum Type {
    /**
     * Reordering the constants changes their ordinal() values and the enum's natural order.
     */
    LINE,
    METHOD,
    DATA
}
