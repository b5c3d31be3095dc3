/*
 * Builds the JS call graph of a small app written to a temp folder and checks its edges and the
 * modules left unresolved. index.js requires a local file, packages found through package.json
 * main or index.js, Node built-ins and a file that does not exist, and makes calls through
 * exports, nested scopes and a constructor. Missing modules are recorded per thread name in the
 * static UnresolvedTargets map and also show up as edges to keys that no node has.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The JS call graph: require resolution, exports, scopes, constructors, missing modules. */
class CallGraphBuilderResultTest {

    @TempDir
    Path dir;

    @Test
    void callsResolveThroughRequireExportsAndScopes() throws Exception {
        // Node's own modules are no missing targets; a package of the same name still wins
        Path app = JsCallGraphAnalyzerTest.app(dir,
                "index.js", "var a = require('./a');\nvar p = require('pkg');\nvar q = require('q');\nrequire('./gone');\n"
                        + "var fs = require('fs'); require('fs/promises'); require('node:path'); require('events'); fs.readFileSync('x');\n"
                        + "function outer() {\n  function helper() {}\n  helper();\n}\nfunction helper() {}\nfunction Thing() {}\n"
                        + "a.f(); a.h(); p(); q.g(); new Thing(); Math.max(1, 2); outer();\n",
                "a.js", "exports.f = function () {};\nmodule.exports.h = function () {};\n",
                "node_modules/pkg/package.json", "{\"main\": \"lib/start\"}",
                "node_modules/pkg/lib/start.js", "module.exports = function () {};\n",
                "node_modules/q/index.js", "function g() {}\nmodule.exports = { g: g };\n",
                "node_modules/events/index.js", "");
        File index = app.resolve("index.js").toFile();
        String thread = Thread.currentThread().getName();
        // The map is static and keyed by thread name, so an entry left by an earlier test on this
        // thread is removed before building.
        UnresolvedTargets.byThread.remove(thread);

        CallGraphBuilderResult builder = CallGraphBuilderFactory.create(app.toFile(), Set.of(index), Set.of());
        CallGraph graph = builder.build(builder.getRoots(), true);

        Map<String, CallGraphNode> nodes = StreamSupport.stream(graph.spliterator(), false)
                .collect(Collectors.toMap(CallGraphNode::toString, n -> n));
        // The fake root reaches only the entry script given in the roots set.
        assertEquals(Set.of("Node: Script index"), texts(graph, nodes.get("Node: < Primary, LFakeRoot, fakeRoot >")));
        // The script's callees are each required module's script, the exported functions called on
        // them, the constructor node for new Thing and outer; fs.readFileSync and Math.max add no
        // node, and the top-level helper is never called here.
        assertEquals(Set.of("Node: Script a", "Node: Script node_modules_pkg_lib_start", "Node: Script node_modules_q_index", "Node: Script node_modules_events_index",
                "Node: Function(a:1 f)", "Node: Function(a:2 h)", "Node: Function(node_modules_pkg_lib_start:1 exports)",
                "Node: Function(node_modules_q_index:1 g)", "Node: <ctor for Function(index:11 Thing)>", "Node: Function(index:6 outer)"),
                texts(graph, nodes.get("Node: Script index")));
        assertEquals(Set.of("Node: Function(index:7 helper)"), texts(graph, nodes.get("Node: Function(index:6 outer)")));
        // The constructor node created for new Thing calls the Thing function itself.
        assertEquals(Set.of("Node: Function(index:11 Thing)"), texts(graph, nodes.get("Node: <ctor for Function(index:11 Thing)>")));

        // Only ./gone is recorded, keyed by index.js's path; the built-ins add nothing.
        assertEquals(Map.of(index.getPath(), Set.of("./gone")), UnresolvedTargets.byThread.get(thread));
        assertTrue(CallGraphState.hasMissingTargets(thread));
        Set<NodeKey> keys = nodes.values().stream().map(n -> n.getEntity().getKey()).collect(Collectors.toSet());
        Iterator<CallEdge> edges = nodes.get("Node: Script index").edges();
        // edges() is wrapped in an Iterable so it can be streamed; the check holds only if some
        // edge target has no node in the graph.
        assertFalse(StreamSupport.stream(((Iterable<CallEdge>) () -> edges).spliterator(), false).allMatch(e -> keys.contains(e.target)),
                "the missing module is an edge to a key no node has");
    }

    /**
     * Names of a node's direct successors as strings, for comparison with expected sets.
     */
    private static Set<String> texts(CallGraph graph, CallGraphNode node) {
        return graph.getSuccNodes(node).stream().map(CallGraphNode::toString).collect(Collectors.toSet());
    }
}
