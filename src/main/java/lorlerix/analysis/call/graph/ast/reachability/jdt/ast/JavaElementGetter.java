/*
 * Parses one Java source file into a JDT syntax tree when the object is built, and find() then
 * turns selected declarations into Element records. find() resets the public results set and runs
 * an ElementDeclarationVisitor that is handed this object, then reads results back after the
 * visit. Each declaration becomes an Element with its name, line range, source text and path
 * relative to baseDir. Declarations whose conversion throws are dropped. Every call to find()
 * re-reads results from scratch, so repeated calls give independent sets.
 */
package lorlerix.analysis.call.graph.ast.reachability.jdt.ast;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

import unnamed.AstParser;
import unnamed.ElementDeclarationVisitor;
import unnamed.LineRange;
import unnamed.StringMatcher;

import lorlerix.analysis.call.graph.ast.reachability.Element;
import lorlerix.analysis.call.graph.ast.reachability.Type;

public class JavaElementGetter {

    private static final int THRESHOLD_FUNCTION_LEN = 10;
    private final String elment;
    private final String filePath;
    private final String baseDir;
    public final String element;
    private final String relativePath;
    public final String type;
    CompilationUnit ast;
    public Set results;

    public JavaElementGetter(String element, String filePath, String type, String baseDir) throws IOException {
        // Only checked when assertions are enabled with -ea; otherwise any type string is
        // accepted.
        assert type.equals(Type.METHOD.toString()) || type.equals(Type.DATA.toString()) || type.equals(Type.LINE.toString());
        ast = AstParser.parse(new File(filePath));
        this.elment = element;
        this.filePath = filePath;
        this.baseDir = baseDir;
        this.element = element;
        this.type = type;
        // Both paths are normalized to URIs before relativizing, so baseDir /p and file
        // /p/src/A.java give src/A.java. If the file is not under baseDir, URI.relativize returns
        // the file URI unchanged and the path stays absolute.
        this.relativePath = new File(baseDir).toURI().normalize().relativize(new File(filePath).toURI().normalize()).getPath()
                .toString();

    }

    /**
     * Runs the visitor first, then converts what it collected into Element objects; the returned
     * set is new on each call, and results keeps the raw declarations.
     */
    public Set find() {

        results = new HashSet<>();
        ast.accept(new ElementDeclarationVisitor(this));

        Set set = new HashSet<>();
        for (BodyDeclaration bodyDeclaration : (Set<BodyDeclaration>) results) {
            // getElement throws NullPointerException for a method without a body and for
            // declarations getName gives no name to, so these are skipped instead of ending the
            // whole search.
            try {
                Element element = getElement(bodyDeclaration);
                set.add(element);
            } catch (Exception e) {
                continue;
            }
        }
        return set;

    }

    /**
     * Exact equality is tried first; StringMatcher.isSimilar is consulted only when the strings
     * differ.
     */
    public final boolean isEquals(String str, String candidate) {
        boolean result = false;
        if (str.equals(candidate)) {
            result = true;
        } else {
            if (StringMatcher.isSimilar(str, candidate)) {
                result = true;
            }
        }
        return result;
    }

    private Element getElement(BodyDeclaration bodyDeclaration) {
        Element element = null;
        String name = null;
        // getName returns the passed-in null unchanged for anything other than a method,
        // class/interface or enum declaration.
        name = getName(bodyDeclaration, name);
        if (bodyDeclaration != null) {
            LineRange place = getLines(bodyDeclaration);

            // Line numbers are passed as decimal strings, and the declaration's source text is
            // given for both text arguments.
            element = new Element(name.toString(), String.valueOf(place.start), String.valueOf(place.end),
                    bodyDeclaration.toString(), bodyDeclaration.toString(), relativePath);
        }
        return element;
    }

    private String getName(BodyDeclaration bodyDeclaration, String name) {
        if (bodyDeclaration instanceof MethodDeclaration) {
            name = ((MethodDeclaration) bodyDeclaration).getName().toString();
        } else if (bodyDeclaration instanceof TypeDeclaration) {
            name = ((TypeDeclaration) bodyDeclaration).getName().toString();
        } else if (bodyDeclaration instanceof EnumDeclaration) {
            name = ((EnumDeclaration) bodyDeclaration).getName().toString();
        }
        return name;
    }

    /**
     * Line numbers: a method gives the first and last line of its body, a type or enum its first
     * and last line; anything else gives 0..Integer.MAX_VALUE.
     */
    public final LineRange getLines(BodyDeclaration bodyDeclaration) {
        int start = 0;
        int end = Integer.MAX_VALUE;
        if (bodyDeclaration instanceof MethodDeclaration) {
            Block body;
            // Abstract, interface and native methods have no body, so they fail here and find()
            // leaves them out.
            if ((body = ((MethodDeclaration) bodyDeclaration).getBody()) == null) {
                throw new NullPointerException();
            }
            start = ast.getLineNumber(body.getStartPosition());
            // Subtracting 1 points at the closing brace itself: a body at offset 100 with length
            // 20 ends at offset 119, whose line is the last line of the body.
            end = ast.getLineNumber(body.getStartPosition() + body.getLength() - 1);
        } else if (bodyDeclaration instanceof AbstractTypeDeclaration) {
            start = ast.getLineNumber(bodyDeclaration.getStartPosition());
            end = ast.getLineNumber(bodyDeclaration.getStartPosition() + bodyDeclaration.getLength() - 1);
        }
        return new LineRange(start, end);
    }

}
