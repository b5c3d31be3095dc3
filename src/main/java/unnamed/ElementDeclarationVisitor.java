/*
 * Walks a Java syntax tree and adds to the JavaElementGetter's results every type, enum or method
 * declaration that matches the getter's element string. Type and enum declarations match by simple
 * name whatever the getter's type. Method declarations match according to that type: by a line
 * inside the method, by method name, or by body text. Every visit returns true, so nested
 * declarations, such as methods of inner or anonymous classes, are checked as well.
 */
package unnamed;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

import lorlerix.analysis.call.graph.ast.reachability.Type;
import lorlerix.analysis.call.graph.ast.reachability.jdt.ast.JavaElementGetter;

public final class ElementDeclarationVisitor extends ASTVisitor {

    private JavaElementGetter elementGetter;

    public ElementDeclarationVisitor(JavaElementGetter elementGetter) {
        this.elementGetter = elementGetter;
    }

    /**
     * Left empty so no work happens before each node.
     */
    @Override
    public final void preVisit(ASTNode node) {

    }

    @Override
    public final boolean visit(TypeDeclaration typeDeclaration) {
        if (typeDeclaration.getName().toString().equals(this.elementGetter.element)) {
            this.elementGetter.results.add(typeDeclaration);
        }

        return true;
    }

    @Override
    public final boolean visit(EnumDeclaration enumDeclaration) {
        if (enumDeclaration.getName().toString().equals(this.elementGetter.element)) {
            this.elementGetter.results.add(enumDeclaration);
        }

        return true;
    }

    @Override
    public final boolean visit(MethodDeclaration method) {
        // A method without a body (abstract or interface) has no lines or body to match.
        if (method.getBody() == null) {
            return true;
        }
        if (this.elementGetter.type.equals(Type.LINE.toString())) {
            LineRange range = this.elementGetter.getLines(method);
            int start = range.start;
            int end = range.end;
            // For LINE the element must be a decimal line number; new Integer throws
            // NumberFormatException otherwise.
            Integer lineInt = new Integer(this.elementGetter.element);
            if (start <= lineInt && end >= lineInt) {
                this.elementGetter.results.add(method);
            }
        } else if (this.elementGetter.type.equals(Type.METHOD.toString())) {
            if (method.getName().toString().equals(this.elementGetter.element)) {
                this.elementGetter.results.add(method);
            }
        } else if (this.elementGetter.type.equals(Type.DATA.toString())) {
            String body = method.getBody().toString();
            // Bodies and elements of ten characters or fewer are never compared; a body equal to
            // the element can also pass isEquals and be added by both checks.
            if (body.length() > 10 && this.elementGetter.element.length() > 10) {
                if (body.equals(this.elementGetter.element)) {
                    this.elementGetter.results.add(method);
                }

                if (this.elementGetter.isEquals(this.elementGetter.element, body)) {
                    this.elementGetter.results.add(method);
                }
            }
        }

        return true;
    }
}
