package lorlerix.analysis.vulnerabilities.path.finder;

import java.io.File;
import java.util.Set;

/**
 * A place searched for in a file: the function names and the lines, and the app folder the file
 * is seen from.
 */
public class LineNumberElement {
    private final File rootDir;
    public final File fileName;
    private final Set elements;
    public final int startLine;
    public final int endLine;

    /**
     * The arguments are stored as given: the set is not copied, so later changes to it show
     * through getElements.
     */
    public LineNumberElement(File rootDir, File fileName, Set elements, int startLine, int endLine) {
        this.rootDir = rootDir;
        this.fileName = fileName;
        this.elements = elements;
        this.startLine = startLine;
        this.endLine = endLine;
    }

    public File getRootDir() {
        return rootDir;
    }

    public File getFileName() {
        return fileName;
    }

    public Set getElements() {
        return elements;
    }
}
