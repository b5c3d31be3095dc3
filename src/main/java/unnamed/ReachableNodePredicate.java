/*
 * Decides, for the path extractor, whether a call graph node counts as a reachable source by
 * testing it against the finder's sourceLine. Constructor nodes are rejected by their text, call
 * nodes are tested only when their callee has usable source, and other nodes are tested directly.
 * Lookup failures count as not reachable.
 */
package unnamed;

import java.io.IOException;
import java.util.function.Predicate;

final class ReachableNodePredicate implements Predicate {

    private ReachablePathFinder pathFinder;

    ReachableNodePredicate(ReachablePathFinder pathFinder) {
        this.pathFinder = pathFinder;
    }

    private boolean isReachable(CallGraphNode node) {
        boolean reachable = false;
        // Nodes whose text starts with the constructor marker are never treated as sources.
        if (node.toString().startsWith("Node: <ctor for")) {
            return false;
        } else {
            Instruction instruction;
            if ((instruction = node.getInstruction()) instanceof CallInstruction) {
                CallInstruction call = (CallInstruction)instruction;
                // A call whose callee has a negative start line or comes from a .js or
                // moduleSource module stays unreachable without calling matches.
                if (ReachablePathFinder.isUsableSource(call.getFunction().getStartLine(), call.getModule())) {
                    try {
                        reachable = this.pathFinder.matches(node, this.pathFinder.sourceLine);
                    } catch (IOException e) {
                        // treated as not reachable
                    } catch (DependencyException e) {
                        // treated as not reachable
                    } catch (AnalysisException e) {
                        // The stack trace is printed and reachable stays false.
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    reachable = this.pathFinder.matches(node, this.pathFinder.sourceLine);
                } catch (IOException e) {
                    // treated as not reachable
                } catch (DependencyException e) {
                    // treated as not reachable
                } catch (AnalysisException e) {
                    e.printStackTrace();
                }
            }

            return reachable;
        }
    }

    @Override
    public final boolean test(Object node) {
        return this.isReachable((CallGraphNode)node);
    }
}
