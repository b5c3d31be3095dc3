/*
 * Tests JavaElementGetter and JavaParentFunctionsGetter on one Java source written to a temp file.
 * The getter finds a method by name (METHOD), by a line inside it (LINE) or by a body close to a
 * given one (DATA), and reports name, start and end lines and the path relative to the temp
 * folder. A type's name gives the type's own span, and methods without a body are not found by
 * name or by line. The parents getter names the methods that call a given name.
 */
package lorlerix.analysis.call.graph.ast.reachability.jdt.ast;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorlerix.analysis.call.graph.ast.reachability.Element;

/** Java methods by name, line and body, and the methods that use a name. */
class JavaElementGetterTest {

    /** Has an interface method and an abstract method, which have no body. */
    static final String SOURCE = "package demo;\n"
            + "\n"
            + "public abstract class Sample implements Runnable {\n"
            + "    interface Shape {\n"
            + "        double area();\n"
            + "    }\n"
            + "    abstract void hook();\n"
            + "    int helper(int v) {\n"
            + "        return v + 1;\n"
            + "    }\n"
            + "    public void run() {\n"
            + "        int a = 1;\n"
            + "        helper(a);\n"
            + "    }\n"
            + "    int other(int q) {\n"
            + "        int z = q * 2;\n"
            + "        return helper(z) + z;\n"
            + "    }\n"
            + "}\n"
            + "enum Mode { ON }\n";

    @TempDir
    Path dir;

    /**
     * Writes the source afresh on each call so every query parses the same file, then turns
     * results into name@start-end path strings.
     */
    private Set<String> find(String query, String type) throws Exception {
        Path file = Files.writeString(dir.resolve("Sample.java"), SOURCE);
        Set<Element> found = new JavaElementGetter(query, file.toString(), type, dir.toString()).find();
        return found.stream().map(e -> e.getName() + "@" + e.getStartLine() + "-" + e.getEndLine() + " " + e.getRelativePath()).collect(Collectors.toSet());
    }

    @Test
    void findsByNameByLineNumberAndByBody() throws Exception {
        assertEquals(Set.of("helper@8-10 Sample.java"), find("helper", "METHOD"));
        assertEquals(Set.of("run@11-14 Sample.java"), find("13", "LINE"));
        // The query body has q * 3 where other has q * 2, and a different layout, yet other is
        // found, so DATA tolerates a small edit.
        assertEquals(Set.of("other@15-18 Sample.java"), find("{\n int z = q * 3;\n return helper(z) + z;\n}", "DATA"));
    }

    @Test
    void typeGivesItsOwnLinesAndBodilessMethodsAreSkipped() throws Exception {
        assertEquals(Set.of("Sample@3-19 Sample.java"), find("Sample", "METHOD"));
        assertEquals(Set.of("Mode@20-20 Sample.java"), find("Mode", "METHOD"));
        // hook is abstract and has no body, so a name query for it gives an empty set, unlike
        // NameGetter's null.
        assertEquals(Set.of(), find("hook", "METHOD"));
        assertEquals(Set.of(), find("7", "LINE"));
    }

    @Test
    void parentsAreTheMethodsThatUseTheName() throws Exception {
        Path file = Files.writeString(dir.resolve("Sample.java"), SOURCE);
        // helper is called from run and from other; helper itself is not listed.
        assertEquals(Set.of("run", "other"), new JavaParentFunctionsGetter("helper", file.toString()).findParents());
    }
}
