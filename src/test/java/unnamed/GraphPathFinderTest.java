/*
 * Checks that GraphPathFinder returns a path as a list of nodes from start to goal over
 * NeighbourGraph edges, follows edges only in their own direction, copes with self-loops and
 * cycles, and gives null when the goal cannot be reached.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A path between two nodes. */
class GraphPathFinderTest {

    @Test
    void findsAPathThroughCyclesAndNullWhenUnconnected() {
        NeighbourGraph graph = new NeighbourGraph();
        graph.addEdge("main", "util");
        // a module that requires itself
        graph.addEdge("util", "util");
        graph.addEdge("util", "lib");
        graph.addEdge("lib", "main");
        graph.addEdge("other", "lib");
        GraphPathFinder finder = new GraphPathFinder(graph);
        // assertTimeoutPreemptively fails the test after 10 seconds, so a search that keeps
        // revisiting the util self-loop or the main-util-lib cycle shows up as a failure instead
        // of a hang.
        assertEquals(List.of("main", "util", "lib"),
                assertTimeoutPreemptively(Duration.ofSeconds(10), () -> finder.findPath("main", "lib")));
        // other has only an outgoing edge to lib and nothing points to it, so following edges
        // forward from main never reaches it.
        assertNull(finder.findPath("main", "other"));
    }
}
