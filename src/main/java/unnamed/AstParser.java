package unnamed;

import com.google.common.collect.Iterators;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;

import lombok.SneakyThrows;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstRoot;

/**
 * Parsers for JavaScript (Rhino) and Java (JDT) sources, and small helpers over iterators and
 * graphs.
 */
public class AstParser {

    /**
     * Parses a JavaScript file at the ES6 level; syntax errors are collected and parsing goes on,
     * so one odd file does not stop an analysis.
     */
    @SneakyThrows
    public static AstRoot parseFile(String path) {
        CompilerEnvirons environment = new CompilerEnvirons();
        environment.setLanguageVersion(Context.VERSION_ES6);
        environment.setIdeMode(true);
        environment.setRecoverFromErrors(true);
        ErrorCollector errors = new ErrorCollector();
        environment.setErrorReporter(errors);
        try (Reader reader = Files.newBufferedReader(new File(path).toPath(), StandardCharsets.UTF_8)) {
            return new Parser(environment, errors).parse(reader, path, 1);
        }
    }

    /**
     * Parses a Java source file into a compilation unit, without resolving bindings.
     */
    public static CompilationUnit parse(File file) throws IOException {
        ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
        parser.setKind(ASTParser.K_COMPILATION_UNIT);
        Map<String, String> options = JavaCore.getOptions();
        JavaCore.setComplianceOptions(JavaCore.VERSION_17, options);
        parser.setCompilerOptions(options);
        parser.setSource(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).toCharArray());
        return (CompilationUnit) parser.createAST(null);
    }

    /** The elements of the iterator that are instances of the type. */
    public static Iterator filterByType(Iterator iterator, Class type) {
        return Iterators.filter(iterator, type);
    }

    /** Marks code that must never run. */
    public static void unreachable(String message) {
        throw new UnimplementedError(message);
    }
}
