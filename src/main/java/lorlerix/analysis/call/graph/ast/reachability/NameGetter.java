/*
 * Finds function nodes in one parsed JavaScript file by one of three query kinds and returns them
 * as Element values. The constructor parses the file and fixes the kind and target, and find walks
 * every node through visit, which gathers matching FunctionNodes. collectInnermost then drops
 * matches that enclose other matches and converts the rest. LINE matches functions spanning a line
 * number, METHOD matches by function name, and DATA matches by body text.
 */
package lorlerix.analysis.call.graph.ast.reachability;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.NodeVisitor;

import unnamed.AstParser;
import unnamed.VisitorSupport;

public class NameGetter implements NodeVisitor {

    private final Type nodeType;
    private final AstRoot astRoot;
    private String target = null;
    private Set matches;
    private String relativePath;

    public NameGetter(String block, String sourcePath, String type, String basePath) throws IOException {
        File f = new File(sourcePath);
        astRoot = AstParser.parseFile(f.getCanonicalPath());
        this.target = block;
        // Type.valueOf throws IllegalArgumentException for text that is not an exact constant
        // name, such as "data".
        this.nodeType = Type.valueOf(type);
        // Base /p and source /p/js/a.js give js/a.js; for a file outside the base, relativize
        // leaves the URI unchanged and the absolute path results.
        relativePath = new File(basePath).toURI().normalize().relativize(new File(sourcePath).toURI().normalize()).getPath().toString();

    }

    public Set find() {
        matches = new HashSet();
        VisitorSupport v = new VisitorSupport();
        astRoot.visit(this);
        return collectInnermost(matches);
    }

    /**
     * Keeps the innermost function of each nested chain, judged only by start and end line, so
     * matches at 1-20 and 5-10 reduce to 5-10. A match with exactly the same range as a kept one
     * replaces it.
     */
    private Set collectInnermost(Set matchingFunctions) {
        Set toBeReturned = new HashSet();
        for (Iterator i = matchingFunctions.iterator(); i.hasNext(); ) {
            FunctionNode thisFuncNode = (FunctionNode) i.next();
            if (toBeReturned.size() == 0) {
                toBeReturned.add(thisFuncNode);
            } else {
                boolean addFlag = true;
                FunctionNode nodeToRemove = null;
                for (Iterator j = toBeReturned.iterator(); j.hasNext(); ) {
                    FunctionNode t = (FunctionNode) j.next();
                    //in case this one is encapsulated by another: replace the other with this one
                    //in case this one encapsulates another: do not add this one
                    if ((thisFuncNode.getBaseLineno() >= t.getBaseLineno()) && (thisFuncNode.getEndLineno() <= t.getEndLineno())) {
                        nodeToRemove = t;
                        break;
                    } else if ((t.getBaseLineno() >= thisFuncNode.getBaseLineno()) && (t.getEndLineno() <= thisFuncNode.getEndLineno())) {
                        addFlag = false;
                    }
                }
                if (addFlag) {
                    toBeReturned.add(thisFuncNode);
                }
                if (nodeToRemove != null) {
                    toBeReturned.remove(nodeToRemove);
                    toBeReturned.add(thisFuncNode);
                }
            }
        }

        // Stays null when nothing matched, so callers check for null rather than for an empty set.
        Set finalResult = null;
        if (toBeReturned.size() > 0) {
            finalResult = new HashSet();

            for (Iterator k = toBeReturned.iterator(); k.hasNext(); ) {
                FunctionNode funcNode = (FunctionNode) k.next();
                // The body source fills both the source and the block of the Element.
                finalResult.add(new Element(funcNode.getName(), funcNode.getBaseLineno(), funcNode.getEndLineno(), funcNode.getBody().toSource(), funcNode.getBody().toSource(), relativePath));
            }
        }
        return finalResult;
    }

    @Override
    public boolean visit(AstNode node) {
        if (node instanceof FunctionNode) {
            FunctionNode f = (FunctionNode) node;

            if (nodeType.equals(Type.LINE)) { //LINE queries

                int fStart = f.getBaseLineno();
                int fEnd = f.getEndLineno();
                // Parsed again for every function node, so non-numeric text throws at the first
                // function visited.
                Integer line = new Integer(target);

                // Both ends are inclusive: target 7 matches 5-10 and 1-20.
                if (fStart <= line && fEnd >= line) {
                    matches.add(f);
                }

            } else if (nodeType.equals(Type.METHOD)) { //METHOD queries

                if (f.getName().equals(target)) {
                    matches.add(f);
                }

            } else if (nodeType.equals(Type.DATA)) { //DATA queries

                String currentSource = f.getBody().toSource();

                // Both tests add the same node to a set, so a body that passes both is kept once.
                if (target.length() > 10) {
                    //exact match of the function body
                    if (currentSource.equals(target)) {
                        matches.add(f);
                    }
                    //match ignoring tabs, carriage returns, blanks etc
                    if (this.matchesIgnoringWhitespace(target, currentSource)) {
                        matches.add(f);
                    }
                }
            }
        }
        return true; // process kids
    }

    protected boolean matchesIgnoringWhitespace(String target, String current) {
        // Removes carriage returns, newlines, tabs and spaces from both sides, so "{ return x; }"
        // equals "{return x;}"; subclasses may override this test.
        return target.replaceAll("\r|\n|\t| ", "").equals(current.replaceAll("\r|\n|\t| ", ""));
    }

}
