/*
 * Collects, for one JavaScript file, the names of the functions whose bodies contain an identifier
 * equal to a given name. The file is parsed once in the constructor, and each findParents call
 * starts a fresh result set and walks the whole tree. For every matching identifier, the enclosing
 * function's body text is looked up again with NameGetter in DATA mode to recover that function as
 * an Element, and its name is kept.
 */
package lorlerix.analysis.call.graph.ast.reachability;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NodeVisitor;

import unnamed.AstParser;
import unnamed.DependencyException;
import unnamed.VisitorSupport;

public class JavaScriptParentFunctionsGetter implements NodeVisitor {

    private final AstRoot ast;
    private Set names;
    private final String childFunction;
    private final String sourcePath;

    public JavaScriptParentFunctionsGetter(String nameToSearch, String sourcePath) {
        this.ast = AstParser.parseFile(sourcePath);
        this.childFunction = nameToSearch;
        this.sourcePath = sourcePath;
    }

    public Set findParents() {
        names = new HashSet<>();
        VisitorSupport v = new VisitorSupport();
        ast.visit(this);
        return names;
    }

    @Override
    public boolean visit(AstNode node) {
        // An identifier at top level has no enclosing function and adds nothing.
        if (node instanceof Name && ((Name) node).getIdentifier().equals(childFunction)) {
            FunctionNode enclosingFunction = node.getEnclosingFunction();
            if (enclosingFunction != null) {
                NameGetter nameGetter;
                try {
                    // The base path is the file's own directory, so Element paths come out as the
                    // bare file name; if the getter cannot be built, only this reference is
                    // skipped and the walk goes on.
                    nameGetter = new NameGetter(enclosingFunction.getBody().toSource(), sourcePath, "DATA", new File(sourcePath).getAbsoluteFile().getParent());
                } catch (IOException | DependencyException e) {
                    return true;
                }
                Set nameElements = nameGetter.find();

                // find returns null when nothing matched, and DATA mode ignores targets of ten
                // characters or fewer, so such bodies add no names.
                if (nameElements != null && nameElements.size() > 0) {
                    // The searched name itself is dropped, so a function that calls itself is not
                    // listed as its own parent.
                    List functionNames = (List) nameElements.stream().filter(n -> !((Element) n).getName().equals(childFunction)).map(n -> ((Element) n).getName()).collect(Collectors.toList());
                    names.addAll(functionNames);
                }
            }
        }
        return true;
    }
}
