/*
 * Tests FSAgentServer, which answers checkVulnerabilities from a JSON file whose path is handed to
 * LorlerixService and which maps sha1 values to vulnerabilities. The server walks the dependency
 * tree, children included, and keeps only the sha1s found both in the tree and in the file, each
 * with its vulnerable elements and line ranges. A data file that cannot be read ends in
 * WssServiceException.
 */
package lorlerix.analysis.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.client.LorlerixService;
import org.lorlerix.agent.client.WssServiceException;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;

class FSAgentServerTest {

    @TempDir
    Path dir;

    /**
     * Builds a dependency with sha1 s<n> and artifact id lib<n>, so each number ties a key in the
     * data file to one dependency.
     */
    static DependencyInfo dep(int n) {
        DependencyInfo d = new DependencyInfo();
        d.setSha1("s" + n);
        d.setArtifactId("lib" + n);
        return d;
    }

    /** 40 top dependencies with two children each: 120 in all, numbered in tree order. */
    static List<DependencyInfo> tree() {
        List<DependencyInfo> top = new ArrayList<>();
        // n runs 1, 4, ..., 118: the tops are s1 to s118 in steps of three, with children n+1 and
        // n+2, so s75 is the second child of s73 and s120 the second child of s118.
        for (int n = 1; n <= 120; n += 3) {
            DependencyInfo d = dep(n);
            d.getChildren().add(dep(n + 1));
            d.getChildren().add(dep(n + 2));
            top.add(d);
        }
        return top;
    }

    /**
     * Renders one vulnerability as its name followed by each entity as element:start-end, for
     * comparison with expected strings.
     */
    static String lines(AnalysisLibVulnerableElement e) {
        return e.getVulnerability() + e.getElements().stream()
                .map(v -> " " + v.getElement() + ":" + v.getStartLine() + "-" + v.getEndLine())
                .collect(Collectors.joining());
    }

    @Test
    void mapsShaOfEveryPacketToElements() throws Exception {
        // s1 has both plain elements and vulnerableEntities, s75 only an entity without endLine,
        // s120 only plain elements, and s999 matches no dependency in the tree.
        Path data = Files.writeString(dir.resolve("v.json"), "{"
                + "\"s1\": [{\"name\": \"V1\", \"elements\": [\"f\"], \"vulnerableEntities\":"
                + " [{\"element\": \"a.js:f\", \"startLine\": 3, \"endLine\": 9}]}],"
                + "\"s75\": [{\"name\": \"V75\", \"vulnerableEntities\": [{\"element\": \"b.js:g\", \"startLine\": 5}]}],"
                + "\"s120\": [{\"name\": \"V120\", \"elements\": [\"c.js:h\", \"c.js:k\"]}],"
                + "\"s999\": [{\"name\": \"V999\", \"elements\": [\"x\"]}]}");
        Server server = new FSAgentServer(new AgentProjectInfo(), new LorlerixService(data.toString()), "token");

        Map<String, Collection<AnalysisLibVulnerableElement>> found =
                server.checkVulnerabilities(tree()).getSha1ToElements();

        assertEquals(Set.of("s1", "s75", "s120"), found.keySet());
        // For s1 the entity list is used, and the plain element f does not appear as an entry of
        // its own.
        assertEquals(List.of("V1 a.js:f:3-9"), found.get("s1").stream().map(FSAgentServerTest::lines).toList());
        // An absent line is given as -1, so a missing endLine shows -1, and a plain element string
        // shows -1 for both lines.
        assertEquals(List.of("V75 b.js:g:-1--1"), found.get("s75").stream().map(FSAgentServerTest::lines).toList());
        assertEquals(List.of("V120 c.js:h:-1--1 c.js:k:-1--1"),
                found.get("s120").stream().map(FSAgentServerTest::lines).toList());
        // The element carries the artifact id of the dependency whose sha1 matched, here the child
        // lib120.
        assertEquals("lib120", found.get("s120").iterator().next().getArtifactId());
    }

    @Test
    void unreadableDataFileEndsInServiceException() {
        Server server = new FSAgentServer(new AgentProjectInfo(),
                new LorlerixService(dir.resolve("missing.json").toString()), "token");
        // No file exists at missing.json.
        assertThrows(WssServiceException.class, () -> server.checkVulnerabilities(tree()));
    }
}
