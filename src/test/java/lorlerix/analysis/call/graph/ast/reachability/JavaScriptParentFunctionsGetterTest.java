/*
 * Checks that JavaScriptParentFunctionsGetter, given a function name and a JS file path, returns
 * the names of the functions whose own bodies call that name, whether the path is absolute or a
 * bare file name.
 */
package lorlerix.analysis.call.graph.ast.reachability;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The JS functions that call a name. */
class JavaScriptParentFunctionsGetterTest {

    @Test
    void namesInnermostCallersButNotTheCalleeItself(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("app.js"), "function outer(a) {\n"
                + "    function inner(b) {\n"
                + "        return helper(b * 2);\n"
                + "    }\n"
                + "    return inner(a);\n"
                + "}\n"
                + "function helper(v) {\n"
                + "    return v > 0 ? helper(v - 1) : 0;\n"
                + "}\n"
                + "function caller2() {\n"
                + "    helper(3);\n"
                + "    return 0;\n"
                + "}\n");
        // helper is called from inner, nested in outer, and from caller2; outer calls only inner,
        // and helper's call to itself is left out, so the set is exactly inner and caller2.
        assertEquals(Set.of("inner", "caller2"), new JavaScriptParentFunctionsGetter("helper", file.toString()).findParents());
        // a bare file name, in the working directory, gives the same names
        Path bare = Files.copy(file, Path.of("parents-test-app.js"));
        try {
            assertEquals(Set.of("inner", "caller2"), new JavaScriptParentFunctionsGetter("helper", bare.toString()).findParents());
        } finally {
            // The copy sits in the working directory, not in the temp dir that JUnit cleans up, so
            // it is deleted here even when the assertion fails.
            Files.delete(bare);
        }
    }
}
