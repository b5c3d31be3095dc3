/*
 * Tests that lay out small Node-style apps on disk and run JsCallGraphAnalyzer for a single
 * dependency named lib with SHA-1 "s1". The analyze helpers turn alternating name and element
 * arrays into the vulnerability elements, set AppConfig's app root, and return the result. That
 * result holds, for each element, traces of calls from application files into the library, and it
 * holds a per-vulnerability FAILURE status when a graph build met a missing module. The last tests
 * instead drive CallGraphBuilderFactory, ReachablePathFinder and NodeHeadPathExtractor directly.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.vulnerabilities.path.finder.LineNumberElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/** Traces from an app's main file to vulnerable library functions, and failures. */
class JsCallGraphAnalyzerTest {

    @TempDir
    Path dir;

    /** Writes the files, given as path and text pairs, under dir/app; returns the app folder. */
    static Path app(Path dir, String... pathsAndTexts) throws Exception {
        Path app = dir.resolve("app");
        // Arguments come in path and text pairs. An odd count makes the read at i + 1 throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            Path file = app.resolve(pathsAndTexts[i]);
            // Creates parent folders such as node_modules/lib/src that the nested paths need.
            Files.createDirectories(file.getParent());
            Files.writeString(file, pathsAndTexts[i + 1]);
        }
        // Symbolic links in the temp path are resolved, so the paths the tests expect take the
        // same fully resolved form as the files the analyzer reads.
        return app.toRealPath();
    }

    /** Analyses the app, whose one dependency "lib" has the vulnerabilities (name, elements...). */
    private static GlobalVulnerabilityAnalysisResult analyze(Path app, Object... vulnerabilities) throws Exception {
        return analyze(new JsCallGraphAnalyzer(), app, vulnerabilities);
    }

    private static GlobalVulnerabilityAnalysisResult analyze(JsCallGraphAnalyzer analyzer, Path app, Object... vulnerabilities) throws Exception {
        DependencyInfo lib = new DependencyInfo();
        lib.setSha1("s1");
        lib.setArtifactId("lib");
        lib.setSystemPath(app.resolve("node_modules/lib/package.json").toString());
        AnalysisVulnerabilityElements elements = new AnalysisVulnerabilityElements();
        Set<AnalysisLibVulnerableElement> libElements = new HashSet<>();
        // Vulnerabilities also come in pairs: a name, then a VulnerableElement array. Each pair
        // becomes one AnalysisLibVulnerableElement filed under the SHA-1 "s1".
        for (int i = 0; i < vulnerabilities.length; i += 2) {
            AnalysisLibVulnerableElement libElement = new AnalysisLibVulnerableElement("s1", "lib");
            libElement.setVulnerability((String) vulnerabilities[i]);
            libElement.setElements(Arrays.asList((VulnerableElement[]) vulnerabilities[i + 1]));
            libElements.add(libElement);
        }
        elements.getSha1ToElements().put("s1", libElements);
        // The app root is static state, so each call resets it to the app being analysed. The
        // tests that analyse several apps in turn depend on this.
        AppConfig.setAppRoot(app.toFile());
        return analyzer.analyze(List.of(lib), app.toString(), elements);
    }

    private static AnalysisVulnerabilityTrace trace(String vulnerability, Object... typeNamePathLine) {
        AnalysisVulnerabilityTrace trace = new AnalysisVulnerabilityTrace(vulnerability);
        // Invocations come in groups of four: type, function name, file path and line. The path
        // may be a Path and is converted with toString.
        for (int i = 0; i < typeNamePathLine.length; i += 4) {
            trace.add(new AnalysisCodeInvocation((String) typeNamePathLine[i], (String) typeNamePathLine[i + 1],
                    typeNamePathLine[i + 2].toString(), (Integer) typeNamePathLine[i + 3]));
        }
        return trace;
    }

    @Test
    void analyzeTracesTheVulnerableFunctionsReachedFromTheMainFile() throws Exception {
        Path app = app(dir, "package.json", "{\"main\": \"index.js\"}",
                "index.js", "var lib = require('lib');\nfunction a() { return b(); }\nfunction b() { return lib.run(); }\na();\n",
                "node_modules/lib/package.json", "{\"main\": \"main.js\"}",
                "node_modules/lib/main.js", "var u = require('./src/u');\nexports.run = function () { u.worse(); return u.bad(); };\n",
                "node_modules/lib/src/u.js", "function bad() {\n  return 1;\n}\nfunction never() {\n  return 2;\n}\n"
                        + "function worse() {}\nmodule.exports = { bad: bad, never: never, worse: worse };\n");
        LoggerQueueSingleton log = LoggerQueueSingleton.getInstance();
        Path logPath = log.getLorlerixPath();
        // The logger is a shared singleton. Its path and debug flag are redirected here and
        // restored in the finally block so that other tests keep the old settings.
        log.setNewTempPath(dir.resolve("log"));
        log.setDebug(true);
        try {
            GlobalVulnerabilityAnalysisResult result = analyze(app,
                    "V-1", new VulnerableElement[]{new VulnerableElement(1, 3, "src/u.js:bad"), new VulnerableElement(4, 6, "src/u.js:never")},
                    "V-2", new VulnerableElement[]{new VulnerableElement(-1, -1, "src/u.js:worse")});

            Map<String, AnalysisVulnerableElement> byName = result.getElements("s1").stream()
                    .collect(Collectors.toMap(AnalysisVulnerableElement::getElement, Function.identity()));
            Path lib = app.resolve("node_modules/lib");
            assertTrue(byName.get("bad").getVulnerableTraces().contains(trace("V-1",
                    "APPLICATION", "a", app.resolve("index.js"), 2, "APPLICATION", "b", app.resolve("index.js"), 3,
                    "EXTENSION", "", lib.resolve("main.js"), 2, "EXTENSION", "bad", lib.resolve("src/u.js"), 1)));
            // never is exported but nothing calls it, so it has an empty trace list rather than a
            // missing entry.
            assertEquals(List.of(), byName.get("never").getVulnerableTraces());
            // given by name only, without lines
            assertTrue(byName.get("worse").getVulnerableTraces().stream().anyMatch(t -> t.getCodeInvocations()
                    .get(t.getCodeInvocations().size() - 1).getName().equals("worse")));
            // Every required module exists, so no FAILURE status is reported.
            assertEquals(List.of(), result.getResults());
            try (Stream<Path> files = Files.list(dir.resolve("log"))) {
                assertTrue(files.anyMatch(f -> f.toString().endsWith(".dot")), "debug mode writes the call graph as DOT");
            }
        } finally {
            log.setDebug(false);
            log.setNewTempPath(logPath);
        }
    }

    @Test
    void anElementInAGraphWithAMissingModuleIsReportedFailedWithItsModuleTraces() throws Exception {
        // Both index.js and other.js require './gone', which does not exist.
        Path app = app(dir, "index.js", "var lib = require('lib');\nrequire('./gone');\nlib.safe();\n",
                "other.js", "require('lib');\nrequire('./gone');\n",
                "node_modules/lib/package.json", "{\"main\": \"main.js\"}",
                "node_modules/lib/main.js", "var u = require('./u');\nexports.safe = function () {};\n",
                "node_modules/lib/u.js", "function bad() {}\nmodule.exports = { bad: bad };\n");

        GlobalVulnerabilityAnalysisResult result = analyze(app, "V-1", new VulnerableElement[]{new VulnerableElement(1, 1, "u.js:bad")});

        // The missing module gives one result for V-1 whose status is FAILURE.
        VulnerabilityAnalysisResult status = result.getResults().get(0);
        assertEquals(List.of("V-1", VulnerabilityAnalysisResult.Status.FAILURE), List.of(status.getVulnerability(), status.getStatus()));
        Path main = app.resolve("node_modules/lib/main.js");
        // A failed element gets module-level traces instead: each app file that requires lib leads
        // to lib's main.js. The file path serves as the name and the line is -1.
        assertEquals(Set.of(trace("V-1", "APPLICATION", app.resolve("index.js").toString(), app.resolve("index.js"), -1, "EXTENSION", main.toString(), main, -1),
                        trace("V-1", "APPLICATION", app.resolve("other.js").toString(), app.resolve("other.js"), -1, "EXTENSION", main.toString(), main, -1)),
                new HashSet<>(result.getElements("s1").iterator().next().getVulnerableTraces()));
    }

    @Test
    void aReusedGraphReportsTheFailureOfItsOwnBuildOnly() throws Exception {
        // Here the missing module is required inside the library rather than in the app.
        Path failing = app(dir.resolve("x"), "index.js", "require('lib');\n", "node_modules/lib/package.json", "{}",
                "node_modules/lib/index.js", "require('./gone');\nfunction bad() {}\n");
        Path clean = app(dir.resolve("y"), "index.js", "require('lib');\n", "node_modules/lib/package.json", "{}",
                "node_modules/lib/index.js", "function bad() {}\n");
        JsCallGraphAnalyzer analyzer = new JsCallGraphAnalyzer();

        // the third analysis reuses the graph that the first built, after the second built another
        List<String> failures = new ArrayList<>();
        for (Path app : List.of(failing, clean, failing)) {
            analyze(analyzer, app, "V-1", new VulnerableElement[]{new VulnerableElement(-1, -1, "index.js:bad")})
                    .getResults().forEach(r -> failures.add(app.getParent().getFileName() + " " + r.getStatus()));
        }
        // Only the two analyses of x report FAILURE. The clean build y reports nothing, and the
        // third run, on x's reused graph, still reports that graph's own failure.
        assertEquals(List.of("x FAILURE", "x FAILURE"), failures);
    }

    @Test
    void aMissingModuleInTheGraphOfOneMainFileFailsTheElement() throws Exception {
        // other.js's graph misses a module, index.js's does not; the main files come in hash order,
        // which each folder's name changes
        for (String folder : List.of("a", "b", "c", "d", "e", "f")) {
            // Six folder names vary the hash order in which index.js and other.js are visited.
            // Each order must still yield exactly one failure result.
            Path app = app(dir.resolve(folder), "index.js", "require('lib');\n", "other.js", "require('lib');\nrequire('./gone');\n",
                    "node_modules/lib/package.json", "{}", "node_modules/lib/index.js", "function bad() {}\n");
            assertEquals(1, analyze(app, "V-1", new VulnerableElement[]{new VulnerableElement(-1, -1, "index.js:bad")}).getResults().size(), folder);
        }
    }

    @Test
    void aLaterGraphOfTheSameMainFileIsSearchedAfresh() throws Exception {
        // first the library does not call the vulnerable file; then it does, and the app reaches it
        // through another package
        Path app = app(dir, "index.js", "require('lib').go();\n", "node_modules/lib/package.json", "{}",
                "node_modules/lib/index.js", "exports.go = function () {};\n",
                "node_modules/lib/util.js", "function parse() {}\nexports.parse = parse;\n");
        JsCallGraphAnalyzer analyzer = new JsCallGraphAnalyzer();
        VulnerableElement[] parse = {new VulnerableElement(-1, -1, "util.js:parse")};
        // At first lib's index.js never requires util.js, so parse has no trace.
        assertEquals(0, analyze(analyzer, app, "V-1", parse).getElements("s1").iterator().next().getVulnerableTraces().size());
        // Rewrites index.js and lib's index.js in the same folder and adds the mid package, so the
        // app now reaches parse through mid and lib.
        app(dir, "index.js", "require('mid').run();\n", "node_modules/mid/package.json", "{}",
                "node_modules/mid/index.js", "exports.run = function () { require('lib').go(); };\n",
                "node_modules/lib/index.js", "var u = require('./util');\nexports.go = function () { u.parse(); };\n");
        // The second analysis of the same index.js finds one trace, which shows it searched the
        // new graph rather than an earlier one.
        assertEquals(1, analyze(analyzer, app, "V-1", parse).getElements("s1").iterator().next().getVulnerableTraces().size());
    }

    @Test
    void aNodeMatchesAnyOneOfTheElementsNames() throws Exception {
        Path app = app(dir, "index.js", "require('./a').parse();\n", "a.js", "function parse() {}\nexports.parse = parse;\n");
        File index = app.resolve("index.js").toFile();
        // Builds a graph with index.js as the only main file and an empty second set, then builds
        // it from the builder's own roots.
        CallGraphBuilderResult builder = CallGraphBuilderFactory.create(app.toFile(), Set.of(index), Set.of());
        CallGraph graph = builder.build(builder.getRoots(), true);
        // The test picks the parse function node by the end of its text and fails with
        // NoSuchElementException if no node matches.
        CallGraphNode parse = StreamSupport.stream(graph.spliterator(), false).filter(n -> n.toString().endsWith("parse)")).findFirst().get();

        // lines 0..0 match no function, so the names decide
        LineNumberElement target = new LineNumberElement(app.toFile(), app.resolve("a.js").toFile(), new LinkedHashSet<>(List.of("parse", "other")), 0, 0);
        // The range 0 to Integer.MAX_VALUE covers the whole of index.js, and the empty name set
        // leaves lines as the only criterion.
        LineNumberElement main = new LineNumberElement(app.toFile(), index, new HashSet<>(), 0, Integer.MAX_VALUE);
        assertTrue(new ReachablePathFinder(main, target, graph).matches(parse, target));
    }

    @Test
    void pathExtractionGivesTheShortestCallPathToTheFirstAcceptedNode() {
        // The graph has a to b to c, a to d to e to c, and c back to a. That gives two routes to
        // c, of three and four nodes, plus a cycle.
        CallGraphNode a = node("a"), b = node("b"), c = node("c"), d = node("d"), e = node("e");
        CallGraph graph = new CallGraph(a);
        graph.addEdge(a, b);
        graph.addEdge(b, c);
        graph.addEdge(a, d);
        graph.addEdge(d, e);
        graph.addEdge(e, c);
        graph.addEdge(c, a);

        // The shorter route a, b, c wins over a, d, e, c. The edge from c back to a does not make
        // the search loop.
        assertEquals(List.of(a, b, c), new NodeHeadPathExtractor(graph, a, n -> n == c).extractPaths());
        // node("x") builds a new object and the predicate compares by identity, so nothing is
        // accepted and the result is an empty list, not null.
        assertEquals(List.of(), new NodeHeadPathExtractor(graph, a, n -> n == node("x")).extractPaths());
    }

    private static CallGraphNode node(String name) {
        // The node has no module, a key on RecordKey.OBJECT, no access flags and a null context,
        // which is enough for pure graph tests.
        return new CallGraphNode(new Instruction(null, NodeKey.create(RecordKey.OBJECT, name, "()V"), 0), null);
    }
}
