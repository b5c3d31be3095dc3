/*
 * Parses a Java source file when constructed; findParents() clears the public names set, runs a
 * ParentFunctionNameVisitor that receives this object (and so childFunction, sourcePath and
 * names), and returns that same set after the visit.
 */
package lorlerix.analysis.call.graph.ast.reachability.jdt.ast;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.core.dom.CompilationUnit;

import unnamed.AstParser;
import unnamed.ParentFunctionNameVisitor;

public class JavaParentFunctionsGetter {

	public final String sourcePath;
	public final String childFunction;
	private final CompilationUnit ast;
	public Set names;

	public JavaParentFunctionsGetter(String childFunction, String sourcePath) throws IOException {
		ast = AstParser.parse(new File(sourcePath));
		this.childFunction = childFunction;
		this.sourcePath = sourcePath;
	}

	@SuppressWarnings("rawtypes")
	public Set findParents() {

		// A fresh set per call, so names from an earlier search do not carry over.
		names = new HashSet<>();
		ast.accept(new ParentFunctionNameVisitor(this));
		return names;
	}
}
