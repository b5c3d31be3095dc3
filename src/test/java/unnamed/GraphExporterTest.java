/*
 * Tests that compile a small Java source with the system compiler, load the compiled class folder
 * into a GraphExporter through a scope file, choose entry points from named classes and run the
 * call-graph analysis. load must run before anything else, because runAnalysis and
 * loadEntryClasses read the exporter's config and graph fields that it fills. The tests check
 * three things: the DOT file written for the graph, which targets each kind of call resolves to,
 * and which methods of a class count as entry points.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;
import javax.tools.ToolProvider;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GraphExporterTest {
    @TempDir
    Path dir;

    /** Compiles the classes into the temp dir and loads a scope file naming that folder. */
    private GraphExporter load(String source) throws Exception {
        Files.writeString(dir.resolve("Src.java"), source);
        // The compiler returns 0 on success, so a source that fails to compile stops the test here
        // instead of surfacing later as an empty graph.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", dir.resolve("classes").toString(), dir.resolve("Src.java").toString()));
        Path scope = Files.writeString(dir.resolve("scope.properties"),
                "classFolders=" + dir.resolve("classes").toString().replace('\\', '/'));
        GraphExporter exporter = new GraphExporter();
        exporter.load(scope.toString());
        return exporter;
    }

    /**
     * The result is a raw Iterable and can be null: the last test shows that naming a class that
     * does not exist makes the whole result null.
     */
    private static Iterable entryPoints(GraphExporter exporter, String... classes) {
        return GraphExporter.loadEntryClasses(exporter.graph, Set.of(classes), LoggerQueueSingleton.getInstance());
    }

    private static String name(CallGraphNode node) {
        NodeKey key = node.getInstruction().getKey();
        // Gives "Type.method" using the internal type name and no descriptor, for example
        // "java/lang/String.valueOf", so overloads of one name collapse into a single edge string.
        return key.getType().getName().getInternalName() + "." + key.getName();
    }

    @Test
    void writesEntryClassCallGraphAsDotWithoutPrimordialLines() throws Exception {
        GraphExporter exporter = load("class App { public static void main(String[] a) {"
                + " helper(); Service s = new Fast(); s.run(); System.out.println(); }"
                + " static void helper() {} }"
                + " interface Service { void run(); }"
                + " class Fast implements Service { public void run() {} }"
                + " class Slow implements Service { public void run() {} }");
        CallGraph graph = GraphExporter.runAnalysis(exporter.config, exporter.graph, entryPoints(exporter, "App"));
        Path dot = dir.resolve("graph.dot");
        GraphExporter.writeGraphToFile(graph, dot.toString());

        List<String> lines = Files.readAllLines(dot);
        // Each DOT node label quotes the full node text, and the parameter type inside the
        // descriptor uses the JVM form.
        String main = "\"Node: < Primary, LApp, main([Ljava/lang/String;)V >\"";
        // The synthetic root method is the caller of each entry point, so main is reached through
        // it.
        assertTrue(lines.contains("\"Node: < Primary, LFakeRootClass, fakeRootMethod()V >\" -> " + main + ";"));
        // s.run() is called on a Service. Edges go to both Fast.run and Slow.run even though only
        // Fast is ever allocated, so virtual calls resolve through the class hierarchy.
        for (String callee : List.of("LApp, helper()V", "LFast, run()V", "LSlow, run()V")) {
            assertTrue(lines.contains(main + " -> \"Node: < Primary, " + callee + " >\";"), callee);
        }
        // println does appear in the in-memory graph, yet the next assertion shows that no
        // Primordial node reaches the DOT file and neither does the interface Service.
        assertTrue(graph.toString().contains("Primordial, Ljava/io/PrintStream, println"));
        assertFalse(lines.stream().anyMatch(line -> line.contains("Primordial") || line.contains("LService")));
    }

    @Test
    void resolvesStaticAndSpecialToOneMethodAndVirtualToEveryOverride() throws Exception {
        GraphExporter exporter = load("class Base { static void s() {} void m() {} }"
                + " class Sub extends Base { void m() { super.m(); } }"
                + " class Other { void m() {} }"
                + " interface Job { void work(); } class Tool { public void work() {} } class Worker extends Tool implements Job {}"
                + " class A { void run() { secret(); } private void secret() {} } class A2 extends A { private void secret() {} }"
                + " class Entry { static void go(Base b) { Sub.s(); b.m(); String.valueOf(1); }"
                + " static void job(Job j) { j.work(); } static void a(A a) { a.run(); } }");
        CallGraph graph = GraphExporter.runAnalysis(exporter.config, exporter.graph, entryPoints(exporter, "Entry"));

        // Each edge is flattened to a "caller -> callee" string so that set comparisons can check
        // whole groups of edges at once.
        Set<String> edges = new HashSet<>();
        for (CallGraphNode node : graph) {
            for (CallGraphNode callee : graph.getSuccNodes(node)) {
                edges.add(name(node) + " -> " + name(callee));
            }
        }
        Set<String> fromGo = edges.stream().filter(e -> e.startsWith("Entry.go ")).collect(Collectors.toSet());
        // Sub.s() resolves to Base.s, where the static method is declared. b.m() resolves to
        // Base.m and Sub.m but not to Other.m, which only shares the name. String.valueOf yields a
        // single edge.
        assertEquals(Set.of("Entry.go -> Base.s", "Entry.go -> Base.m", "Entry.go -> Sub.m",
                "Entry.go -> java/lang/String.valueOf"), fromGo);
        // super.m() is a special call, so it reaches only Base.m and never the override it is
        // written in.
        assertTrue(edges.contains("Sub.m -> Base.m"));
        assertFalse(edges.contains("Sub.m -> Sub.m"));
        // a subtype's implementation may be inherited; a private method is never overridden
        assertTrue(edges.contains("Entry.job -> Tool.work"));
        // A2 declares its own secret, but A.run still calls only A.secret.
        assertEquals(Set.of("A.run -> A.secret"), edges.stream().filter(e -> e.startsWith("A.run ")).collect(Collectors.toSet()));
        // calls into the JDK end there
        assertTrue(edges.stream().noneMatch(e -> e.startsWith("java/")));
    }

    @Test
    void entryPointsSkipAbstractAndSyntheticMethodsAndNullWhenAClassIsMissing() throws Exception {
        // step is abstract and is left out. The bridge compareTo(Object) that the compiler adds
        // for Comparable<Task> is synthetic and is also left out. The implicit constructor and the
        // typed compareTo remain.
        GraphExporter exporter = load("abstract class Task implements Comparable<Task> {"
                + " abstract void step(); public int compareTo(Task t) { return 0; } }");

        Iterable<EntryPoint> entryPoints = entryPoints(exporter, "Task");
        Set<String> methods = StreamSupport.stream(entryPoints.spliterator(), false)
                .map(e -> e.getMethod().getKey())
                .map(key -> key.getName() + key.getDescriptor()).collect(Collectors.toSet());
        assertEquals(Set.of("<init>()V", "compareTo(LTask;)I"), methods);
        // One unknown class name among known ones makes the whole result null rather than a
        // partial list.
        assertNull(entryPoints(exporter, "Task", "Missing"));
    }
}
