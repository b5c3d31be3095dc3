/*
 * Finds call paths between two source locations in a call graph. findPaths picks every node whose
 * function matches targetLine and lets a NodeHeadPathExtractor follow paths from it. The extractor
 * uses a ReachableNodePredicate that tests nodes against sourceLine through the same matches
 * method. matches resolves a node to the function it calls or references and requires that
 * function to lie in the element's file. It then compares line ranges through matchesLine or, for
 * named elements, looks for a name in the node's text.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import lorlerix.analysis.call.graph.ast.reachability.Element;
import lorlerix.analysis.call.graph.ast.reachability.NameGetter;
import lorlerix.analysis.call.graph.ast.reachability.Type;
import lorlerix.analysis.vulnerabilities.path.finder.LineNumberElement;

public final class ReachablePathFinder {

    private LineNumberElement targetLine;
    /**
     * Package-private so ReachableNodePredicate can read it.
     */
    LineNumberElement sourceLine;
    private CallGraph callGraph;

    public ReachablePathFinder(LineNumberElement targetLine, LineNumberElement sourceLine, CallGraph callGraph) {
        this.targetLine = targetLine;
        this.sourceLine = sourceLine;
        this.callGraph = callGraph;
    }

    /**
     * Returns one list per matching target node, each holding that node's non-empty extracted
     * paths; an AnalysisException skips that node, while an IOException ends the search.
     */
    public final List findPaths() throws IOException {
        List paths = new LinkedList();
        ReachableNodePredicate predicate = new ReachableNodePredicate(this);

        for (CallGraphNode node : this.callGraph) {
            try {
                if (this.matches(node, this.targetLine)) {
                    NodeHeadPathExtractor extractor = new NodeHeadPathExtractor(this.callGraph, node, predicate);
                    List nodePaths = extractor.extractPaths();
                    if (nodePaths != null && nodePaths.size() > 0) {
                        paths.add(nodePaths);
                    }
                }
            } catch (AnalysisException e) {
                e.printStackTrace();
            }
        }

        return paths;
    }

    final boolean matches(CallGraphNode node, LineNumberElement element) throws IOException {
        boolean matched = false;

        FunctionNode2 targetFunctionNode = null;
        ReferenceInstruction ref;
        FunctionNode2 functionNode;
        if (node.getInstruction() instanceof CallInstruction) {
            CallInstruction call = (CallInstruction)node.getInstruction();
            if (isUsableSource(call.getFunction().getStartLine(), call.getModule())) {
                targetFunctionNode = call.getFunction();
            }
        }

        // If both instruction checks succeed, this reference check runs second and its function
        // wins.
        if (node.getInstruction() instanceof ReferenceInstruction) {
            ref = (ReferenceInstruction)node.getInstruction();
            if (ref.target instanceof ReferenceTarget) {
                functionNode = ((ReferenceTarget)ref.target).function;
                if (functionNode != null && isUsableSource(functionNode.getStartLine(), ref.getModule())) {
                    targetFunctionNode = functionNode;
                }
            }
        }

        if (targetFunctionNode != null && sameFile(element, targetFunctionNode)) {
            Set names = element.getElements();
            // An element without names matches on lines alone.
            if (names.size() == 0) {
                matched = this.matchesLine(element, targetFunctionNode);
            } else {
                // The line test does not depend on name, so if it passes once it passes for every
                // name; otherwise a name such as foo matches node text containing foo).
                for (String name : (Set<String>) names) {
                    if (this.matchesLine(element, targetFunctionNode)) {
                        matched = true;
                    } else if (StringUtils.isNotBlank(name)) {
                        // The node matches when its text holds any one of the names before a ')'.
                        matched |= node.toString().contains(name + ")");
                    }
                }
            }
        }

        return matched;
    }

    /**
     * Example: a start line of -1, or a module path ending in .js, yields false.
     */
    static boolean isUsableSource(int startLine, SourceModule module) {
        if (startLine < 0) {
            return false;
        } else {
            return !module.getPath().toString().endsWith(".js") && !module.getPath().toString().endsWith("moduleSource");
        }
    }

    /**
     * Returns true for a null function or for an element spanning the whole file, 0 to
     * Integer.MAX_VALUE; otherwise an element with endLine 0 or startLine -1 never matches.
     */
    private boolean matchesLine(LineNumberElement targetElement, FunctionNode2 targetFunctionNode) throws IOException {
        boolean matched = false;
        if (targetFunctionNode == null) {
            matched = true;
        } else if (targetElement.startLine == 0 && targetElement.endLine == Integer.MAX_VALUE) {
            matched = true;
        } else if (targetFunctionNode != null && targetElement.endLine != 0 && targetElement.startLine != -1) {
            int startLine = targetFunctionNode.getStartLine();
            int endLine = Integer.MAX_VALUE;
            // An end line of 0 or less is read as unknown, so the function is treated as running
            // to the end of the file.
            if (targetFunctionNode.getEndLine() > 0) {
                endLine = targetFunctionNode.getEndLine();
            }

            // For the target element the function must lie inside it: element 10 to 50 with a
            // function from 12 to 40 matches, but one with unknown end does not.
            if (targetElement.equals(this.targetLine)) {
                if (startLine >= targetElement.startLine && targetElement.endLine >= endLine) {
                    matched = true;
                }
            } else {
                // both lines match when they fall into the same enclosing element of the source file
                java.io.File sourceFile = targetElement.getFileName();
                String sourcePath = sourceFile.getCanonicalPath();
                NameGetter sourceNameGetter = new NameGetter(String.valueOf((targetElement.startLine + targetElement.endLine) / 2), sourcePath, Type.LINE.toString(), sourceFile.getParent());

                Set sourceElements = sourceNameGetter.find();

                try {
                    int sourceStart = ((Element)sourceElements.iterator().next()).startLine;
                    NameGetter targetLineNameGetter = new NameGetter(String.valueOf(targetFunctionNode.getStartLine()), sourcePath, Type.LINE.toString(), sourceFile.getParent());
                    Set targetElements = targetLineNameGetter.find();

                    int targetStart = ((Element)targetElements.iterator().next()).startLine;
                    matched = sourceStart == targetStart;
                } catch (Exception exception) {
                    // An empty result makes next throw NoSuchElementException, which lands here
                    // and falls back to the containment test.
                    if (startLine >= targetElement.startLine && targetElement.endLine >= endLine) {
                        matched = true;
                    }
                }
            }
        }

        return matched;
    }

    private static boolean sameFile(LineNumberElement element, FunctionNode2 function) {
        try {
            URL url = function.getUrl();
            // Compares canonical paths, so two spellings of the same file agree; a resolution
            // failure counts as a different file.
            return (new File(url.getFile())).getCanonicalPath().equals(element.fileName.getCanonicalPath());
        } catch (IOException e) {
            return false;
        }
    }
}
