package unnamed;

import java.net.URL;

/** Where a JS function, or a file's top-level script (from line 0), is: its file and lines. */
public class FunctionNode2 implements Entity {
    private final NodeKey key;
    private final URL url;
    private final int startLine;
    private final int endLine;

    public FunctionNode2(NodeKey key, URL url, int startLine, int endLine) {
        this.key = key;
        this.url = url;
        this.startLine = startLine;
        this.endLine = endLine;
    }

    public URL getUrl() {
        return url;
    }

    /**
     * The same URL as getUrl().
     */
    public URL getSourceFile() {
        return url;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getEndLine() {
        return endLine;
    }

    /** The line a trace reports: the start line. */
    public int getLine() {
        // For a top-level script this is 0.
        return startLine;
    }

    @Override
    public Entity getDefinition() {
        // A function is its own definition.
        return this;
    }

    @Override
    public NodeKey getKey() {
        return key;
    }
}
