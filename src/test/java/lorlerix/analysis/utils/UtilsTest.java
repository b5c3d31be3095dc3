/*
 * Tests Utils helpers: a text search over the files of a folder, indexes of a dependency tree by
 * sha1 and by artifact name, the chain of ancestor paths for each dependency, and joining file
 * paths into one separator-delimited string.
 */
package lorlerix.analysis.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.DependencyInfo;

/** Dependency helpers over files and dependency trees. */
class UtilsTest {

    /**
     * Builds a dependency whose artifact id is the file name of its path, so artifactIndex keys
     * come out as a.jar, b.jar and so on.
     */
    private static DependencyInfo dependency(String sha1, String path, DependencyInfo... children) {
        DependencyInfo d = new DependencyInfo();
        d.setSha1(sha1);
        d.setArtifactId(new File(path).getName());
        d.setSystemPath(path);
        d.getChildren().addAll(List.of(children));
        return d;
    }

    @Test
    void findsFilesIndexesBySha1AndChainsParents(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("a.js"), "require('lodash')");
        Files.writeString(dir.resolve("sub/b.js"), "var x = 1;");
        Files.writeString(dir.resolve("sub/c.js"), "require('lodash').map");
        Utils utils = new Utils();
        Set<String> expected = Set.of(dir.resolve("a.js").toString(), dir.resolve("sub/c.js").toString());
        assertEquals(expected, utils.findFilesContaining(dir.toString(), "lodash"));
        // A second search over the same folder gives the same set; b.js holds no lodash and is
        // never included.
        assertEquals(expected, utils.findFilesContaining(dir.toString(), "lodash"));

        // s3 appears twice, under b.jar and directly under a.jar with another path, so the sha1
        // index holds two entries for s3.
        DependencyInfo top = dependency("s1", "/lib/a.jar", dependency("s2", "/lib/b.jar", dependency("s3", "/lib/c.jar")), dependency("s3", "/lib/c2.jar"));
        Map<String, Integer> counts = new TreeMap<>();
        utils.indexBySha1(List.of(top)).forEach((sha1, list) -> counts.put(sha1, list.size()));
        assertEquals(Map.of("s1", 1, "s2", 1, "s3", 2), counts);

        Map<String, List<String>> chains = new TreeMap<>();
        // Each path maps to its ancestors' paths from the top down: c.jar under b.jar under a.jar
        // gets [a.jar, b.jar], and the top gets an empty list.
        utils.collectDependencyPaths(new ArrayList<>(), new HashSet<>(), List.of(top), chains);
        assertEquals(Map.of("/lib/a.jar", List.of(), "/lib/b.jar", List.of("/lib/a.jar"),
                "/lib/c.jar", List.of("/lib/a.jar", "/lib/b.jar"), "/lib/c2.jar", List.of("/lib/a.jar")), chains);
        assertEquals(Set.of("a.jar", "b.jar", "c.jar", "c2.jar"), utils.artifactIndex.keySet());
    }

    @Test
    void joinPathsKeepsAPathInsideAnotherAndDropsTheSameOneTwice() {
        Map<String, List<String>> files = new LinkedHashMap<>();
        files.put("/x/a/b", List.of());
        files.put("/a/b", List.of());
        files.put("rel", List.of());
        files.put(new File("rel").getAbsolutePath(), List.of());
        files.put("/a", List.of());
        char sep = File.pathSeparatorChar;
        // /a/b is kept though /x/a/b ends with it, rel and its absolute form collapse to one
        // absolute entry, and every entry, the last included, is followed by the path separator.
        assertEquals("/x/a/b" + sep + "/a/b" + sep + new File("rel").getAbsolutePath() + sep + "/a" + sep, new Utils().joinPaths(files));
    }
}
