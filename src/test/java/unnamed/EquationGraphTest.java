/*
 * Tests EquationGraph, which stores statements over VariableNode variables, and VertexSet, a graph
 * view in which each statement's left-hand variable points to the variables it reads. Assign and
 * filter statements live in per-operator tables and are rebuilt when listed, while other
 * statements are kept as nodes. reorder gives each left-hand variable a smaller order number than
 * the variables it reads.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class EquationGraphTest {
    private final VariableNode a = new VariableNode("a");
    private final VariableNode b = new VariableNode("b");
    private final VariableNode c = new VariableNode("c");
    private final VariableNode d = new VariableNode("d");
    private final VariableNode e = new VariableNode("e");
    private final AssignOperator assign = new AssignOperator();
    private final FilterOperator filter = new FilterOperator("String");
    private final Operator f = new Operator("f");

    /**
     * Drains an iterator into a list so that counts and object identities can be checked.
     */
    private static List list(Iterator it) {
        List result = new ArrayList();
        it.forEachRemaining(result::add);
        return result;
    }

    private static Set set(Iterator it) {
        return new HashSet(list(it));
    }

    private static Set set(Object... items) {
        return new HashSet(Arrays.asList(items));
    }

    @Test
    void keepsStatementsNeighboursAndOrder() {
        Statement ba = assign.makeStatement(b, a);
        Statement cb = assign.makeStatement(c, b);
        Statement ea = filter.makeStatement(e, a);
        Statement dbc = new GeneralStatement(d, f, new VariableNode[] {b, c});
        EquationGraph g = new EquationGraph();
        for (Statement s : new Statement[] {ba, cb, ea, dbc}) {
            g.addStatement(s);
            assertTrue(g.contains(s));
        }
        // a := b differs from b := a, since left and right sides are compared by position.
        assertFalse(g.contains(assign.makeStatement(a, b)));
        assertEquals(set(ba, cb, ea, dbc), set(g.getStatements()));
        // The statements adjacent to b are those that read b; ba, which defines b, is not among
        // them.
        assertEquals(set(cb, dbc), set(g.getAdjacentStatements(b)));

        VertexSet view = new VertexSet(g, (byte) 0);
        // Predecessors of a are the left-hand sides of statements that read a: b from ba and e
        // from ea.
        assertEquals(set(b, e), set(view.getPredNodes(a)));
        assertEquals(set(b, c), set(view.getSuccNodes(d)));
        // A filter statement gives an edge from e to a just as an assignment does.
        assertEquals(set(a), set(view.getSuccNodes(e)));
        g.reorder();
        // Order follows the edges: d reads b and c, c reads b, b reads a, and e reads a, so each
        // left-hand side gets the smaller number.
        assertTrue(d.getOrderNumber() < c.getOrderNumber());
        assertTrue(c.getOrderNumber() < b.getOrderNumber());
        assertTrue(b.getOrderNumber() < a.getOrderNumber());
        assertTrue(e.getOrderNumber() < a.getOrderNumber());

        g.removeStatement(cb);
        assertFalse(g.contains(cb));
        assertEquals(set(ba, ea, dbc), set(g.getStatements()));
        assertEquals(set(dbc), set(g.getAdjacentStatements(b)));
        // Removing cb drops c's only outgoing edge, while c stays in the view with no successors.
        assertEquals(set(), set(view.getSuccNodes(c)));
    }

    /** Assign and filter statements live in per-operator tables and are rebuilt; others are nodes. */
    @Test
    void keepsAssignAndFilterAsTableEdgesAndOthersAsNodes() {
        EquationGraph g = new EquationGraph();
        Statement ba = assign.makeStatement(b, a);
        Statement neg = new UnaryOperator("neg").makeStatement(c, a);
        // A general statement with a null left-hand side and a null among its read variables.
        Statement general = new GeneralStatement(null, f, new VariableNode[] {a, null});
        g.addStatement(ba);
        g.addStatement(ba);
        g.addStatement(neg);
        g.addStatement(general);

        // The assign statement is no node of statementSet, yet contains finds an equal statement
        // built with a new AssignOperator.
        assertFalse(g.statementSet.containsNode(ba));
        assertTrue(g.statementSet.containsNode(neg));
        assertTrue(g.contains(new UnaryStatement(b, new AssignOperator(), a)));
        assertFalse(g.contains(filter.makeStatement(b, a)));
        List all = list(g.getStatements());
        // ba was added twice but counts once, giving three: one assign, neg and general.
        assertEquals(3, all.size());
        // neg comes back as the same object, while ba comes back as a rebuilt equal object from
        // its table.
        assertTrue(all.stream().anyMatch(s -> s == neg) && all.stream().noneMatch(s -> s == ba));
        assertEquals(set(ba, neg, general), set(g.getAdjacentStatements(a)));
        // a statement with no left-hand side reads a but gives the view no predecessor
        VertexSet view = new VertexSet(g, (byte) 0);
        // general has no left-hand side, so a's predecessors are only b and c, and the count
        // agrees with the set.
        assertEquals(set(b, c), set(view.getPredNodes(a)));
        assertEquals(2, view.getPredNodeCount(a));
        assertEquals(set(a), set(view.getSuccNodes(c)));
    }

    @Test
    void removesNodeStatementsByEqualCopyAndOneOperatorsEdge() {
        EquationGraph g = new EquationGraph();
        g.addStatement(assign.makeStatement(b, a));
        g.addStatement(filter.makeStatement(b, a));
        g.addStatement(new GeneralStatement(d, f, new VariableNode[] {b, c}));

        // Removal works through an equal new object, and the assign removal takes out only the
        // assign table's edge from b to a, leaving the filter statement over the same pair.
        g.removeStatement(new GeneralStatement(d, f, new VariableNode[] {b, c}));
        g.removeStatement(new UnaryStatement(b, new AssignOperator(), a));
        assertEquals(set(filter.makeStatement(b, a)), set(g.getStatements()));
        // c's only reader was the removed general statement.
        assertEquals(set(), set(g.getAdjacentStatements(c)));
        VertexSet view = new VertexSet(g, (byte) 0);
        assertEquals(set(), set(view.getSuccNodes(d)));
        // Removing d's only defining statement still leaves d as a variable of the graph.
        assertTrue(g.containsVariable(d));

        Statement again = new GeneralStatement(d, f, new VariableNode[] {b, c});
        g.addStatement(again);
        assertTrue(g.contains(again));
        // The view made before the re-add sees the new edges, so it reads the graph live rather
        // than a copy.
        assertEquals(set(b, c), set(view.getSuccNodes(d)));
    }
}
