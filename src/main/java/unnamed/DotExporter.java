package unnamed;

/**
 * Writes a call graph as DOT text: a line per node and a line per call, nodes named by their
 * quoted texts.
 */
public class DotExporter {

    public static String export(CallGraph graph, String name) {
        StringBuilder dot = new StringBuilder("digraph " + quote(name) + " {\n");
        // All nodes are listed first, so nodes that make no calls still appear.
        for (CallGraphNode node : graph) {
            dot.append(quote(node.toString())).append(";\n");
        }
        for (CallGraphNode node : graph) {
            // Nodes with equal texts become one DOT node.
            for (CallGraphNode successor : graph.getSuccNodes(node)) {
                dot.append(quote(node.toString())).append(" -> ").append(quote(successor.toString())).append(";\n");
            }
        }
        return dot.append("}\n").toString();
    }

    private static String quote(String text) {
        // Backslashes go first so the escapes added for quotes and newlines aren't doubled. For
        // example, a"b gives "a\"b".
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
