/*
 * Finds the names of the declarations that enclose each use of a given name in one source file.
 * For every identifier equal to the getter's childFunction, it takes the identifier's line number
 * and asks a LINE-type JavaElementGetter for the elements covering that line. Their names, other
 * than childFunction itself, are appended to the getter's names.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.SimpleName;

import lorlerix.analysis.call.graph.ast.reachability.Element;
import lorlerix.analysis.call.graph.ast.reachability.jdt.ast.JavaElementGetter;
import lorlerix.analysis.call.graph.ast.reachability.jdt.ast.JavaParentFunctionsGetter;

public final class ParentFunctionNameVisitor extends ASTVisitor {

    private JavaParentFunctionsGetter parentFunctionsGetter;

    public ParentFunctionNameVisitor(JavaParentFunctionsGetter getter) {
        this.parentFunctionsGetter = getter;
    }

    @Override
    public final boolean visit(SimpleName name) {
        if (name.getIdentifier().toString().equals(this.parentFunctionsGetter.childFunction)) {
            // The cast needs the tree to be rooted in a CompilationUnit; getLineNumber turns the
            // character offset into a one-based line.
            int lineNumber = ((CompilationUnit) name.getRoot()).getLineNumber(name.getStartPosition());
            JavaElementGetter lineGetter;
            try {
                lineGetter = new JavaElementGetter(String.valueOf(lineNumber), this.parentFunctionsGetter.sourcePath, "LINE", (new File(this.parentFunctionsGetter.sourcePath)).getCanonicalPath());
            } catch (IOException e) {
                // If the canonical path cannot be resolved, this occurrence is skipped and the
                // walk continues.
                return true;
            }
            Set<Element> results = lineGetter.find();

            if (results != null) {
                if (results.size() > 0) {
                    // Dropping childFunction removes the method's own declaration: the name in
                    // void foo() lies on a line covered by foo itself.
                    List<String> callingFunctions = results.stream().filter((x) -> {
                        return !x.getName().equals(this.parentFunctionsGetter.childFunction);
                    }).map((x) -> {
                        return x.getName();
                    }).collect(Collectors.toList());
                    this.parentFunctionsGetter.names.addAll(callingFunctions);
                }
            }
        }

        return true;
    }
}
