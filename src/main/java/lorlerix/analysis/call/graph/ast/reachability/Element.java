/*
 * Holds one located function as an immutable value: its name, its first and last line, two source
 * strings, and a path relative to some base directory. Equality and hashing use the name, both
 * source strings and the path, but not the line numbers. So two elements that differ only in their
 * lines count as one entry in a set.
 */
package lorlerix.analysis.call.graph.ast.reachability;

import java.util.Objects;

public class Element {
    public final String Name;
    public final Integer startLine;
    public final Integer endLine;
    public final String sourceData;
    public final String block;
    public final String relativePath;

    /**
     * Line numbers arrive as decimal text and are parsed here, so "12" becomes 12 and non-numeric
     * text throws NumberFormatException.
     */
    public Element(String functionName, String startLine, String endLine,  String source, String block, String relativePath) {
        this.Name = functionName;
        this.startLine = new Integer(startLine);
        this.endLine = new Integer(endLine);
        this.sourceData = source;
        this.block = block;
        this.relativePath = relativePath;
    }

    /**
     * Converts the ints to text and back through the string constructor, so both constructors end
     * in the same field assignments.
     */
    public Element(String functionName, int startLine, int endLine, String source, String block, String relativePath) {
        this(functionName, new Integer(startLine).toString(), new Integer(endLine).toString(), source, block, relativePath);
    }

    public String getName() {
        return Name;
    }

    public Integer getStartLine() {
        return startLine;
    }

    public Integer getEndLine() {
        return endLine;
    }

    public String getSourceData() {
        return sourceData;
    }

    public String getBlock() {
        return block;
    }

    public String getRelativePath() {
        return relativePath;
    }

    @Override
    public String toString() {
        return "Element{" +
                "Name='" + Name + '\'' +
                ", startLine=" + startLine +
                ", endLine=" + endLine +
                ", sourceData='" + sourceData + '\'' +
                ", block='" + block + '\'' +
                ", relativePath='" + relativePath + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Element)) return false;
        Element element = (Element) o;
        // startLine and endLine are left out, matching hashCode below; keep both methods on the
        // same fields.
        return Objects.equals(Name, element.Name) &&
                Objects.equals(sourceData, element.sourceData) &&
                Objects.equals(block, element.block) &&
                Objects.equals(relativePath, element.relativePath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(Name, sourceData, block, relativePath);
    }
}
