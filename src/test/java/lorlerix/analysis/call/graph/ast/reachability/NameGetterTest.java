/*
 * Exercises NameGetter, which finds JS functions in a file by a line number (LINE), a name
 * (METHOD) or a body text (DATA), and reports each as an Element with name, start and end lines
 * and a path relative to a base folder. DATA matches bodies that differ from the query only in
 * whitespace, and a search that finds nothing returns null. NameGetterData also accepts a body
 * with a small edit. A separate test shows the Rhino parser throwing EvaluatorException on bad
 * source even with error recovery on.
 */
package lorlerix.analysis.call.graph.ast.reachability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Parser;

import unnamed.ErrorCollector;

/** JS functions by line, name and body text. */
class NameGetterTest {

    /**
     * The line spans the tests rely on: outer covers 1-8 with inner at 3-6 inside it, and helper
     * covers 9-11.
     */
    private static final String SOURCE = "function outer(a) {\n"
            + "    var x = a + 1;\n"
            + "    function inner(b) {\n"
            + "        var y = b * 2;\n"
            + "        return y;\n"
            + "    }\n"
            + "    return inner(x);\n"
            + "}\n"
            + "function helper(v) {\n"
            + "    return v + 1;\n"
            + "}\n";

    @TempDir
    Path dir;

    /**
     * Turns found elements into name@start-end path strings so that sets compare by value; a null
     * result from find stays null so tests can assert on it.
     */
    private Set<String> find(NameGetter getter) {
        Set<Element> found = getter.find();
        return found == null ? null : found.stream().map(e -> e.getName() + "@" + e.getStartLine() + "-" + e.getEndLine() + " " + e.getRelativePath()).collect(Collectors.toSet());
    }

    @Test
    void findsInnermostByLineByNameAndByBody() throws Exception {
        Path file = Files.writeString(dir.resolve("app.js"), SOURCE);
        String base = dir.toString();
        assertEquals(Set.of("inner@3-6 app.js"), find(new NameGetter("4", file.toString(), "LINE", base)));
        assertEquals(Set.of("outer@1-8 app.js"), find(new NameGetter("2", file.toString(), "LINE", base)));
        assertEquals(Set.of("helper@9-11 app.js"), find(new NameGetter("helper", file.toString(), "METHOD", base)));
        assertEquals(Set.of("helper@9-11 app.js"), find(new NameGetter("{ return v+1; }", file.toString(), "DATA", base)));
        // a changed body is no match by whitespace alone; nothing found gives null
        assertNull(find(new NameGetter("{ var y = b * 3; return y; }", file.toString(), "DATA", base)));
    }

    @Test
    void parseErrorsOutsideIdeModeAreThrownAsEvaluatorErrors() {
        CompilerEnvirons environment = new CompilerEnvirons();
        environment.setRecoverFromErrors(true);
        ErrorCollector errors = new ErrorCollector();
        environment.setErrorReporter(errors);
        // Even with error recovery on and an ErrorCollector as reporter, parsing 'var = ;' ends in
        // EvaluatorException rather than returning a partial tree.
        assertThrows(EvaluatorException.class, () -> new Parser(environment, errors).parse("var = ;", "a.js", 1));
    }

    @Test
    void dataFindsBodyWithSmallEdit() throws Exception {
        Path file = Files.writeString(dir.resolve("app.js"), SOURCE);
        // The body differs from inner's in b * 3 for b * 2 and in layout; NameGetterData still
        // matches it, where NameGetter returned null for the same edit.
        assertEquals(Set.of("inner@3-6 app.js"), find(new NameGetterData("{\n  var y = b * 3;\n  return y;\n}", file.toString(), "DATA", dir.toString())));
    }
}
