package unnamed;

import com.google.common.collect.Iterators;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.SneakyThrows;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstRoot;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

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
        // The ES6 level lets let, const and arrow functions parse.
        environment.setLanguageVersion(Context.VERSION_ES6);
        environment.setIdeMode(true);
        environment.setRecoverFromErrors(true);
        ErrorCollector errors = new ErrorCollector();
        environment.setErrorReporter(errors);
        // Always read as UTF-8, whatever the platform default; files in other encodings may decode
        // wrongly.
        try (Reader reader = Files.newBufferedReader(new File(path).toPath(), StandardCharsets.UTF_8)) {
            // The first line is numbered 1, so node line numbers match an editor's.
            return new Parser(environment, errors).parse(reader, path, 1);
        }
    }

    /**
     * Parses a Java source file into a compilation unit, without resolving bindings.
     */
    public static CompilationUnit parse(File file) throws IOException {
        // Latest AST level, with compliance set to Java 17 so sources up to that level parse.
        ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
        parser.setKind(ASTParser.K_COMPILATION_UNIT);
        Map<String, String> options = JavaCore.getOptions();
        JavaCore.setComplianceOptions(JavaCore.VERSION_17, options);
        parser.setCompilerOptions(options);
        parser.setSource(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).toCharArray());
        // Null means no progress monitor.
        return (CompilationUnit) parser.createAST(null);
    }

    /**
     * Reads the scope's class files (ASM) as PRIMARY classes, then through the scope's loader, as
     * PRIMORDIAL classes without their code, each other class they name as a supertype or call
     * owner and those classes' supertypes. A class the loader can't find is left out.
     */
    public static VulnerabilityRepository createRepository(ScopeConfig config) throws IOException {
        VulnerabilityRepository repository = new VulnerabilityRepository();
        Map<String, byte[]> application = config.readClassFiles();
        // A name found in the scope's own class files is always PRIMARY; any other is always
        // PRIMORDIAL.
        Function<String, RecordKey> keyOf = name -> RecordKey.create(
                application.containsKey(name) ? Ecosystem.PRIMARY : Ecosystem.PRIMORDIAL, Identifier.fromInternalName(name));
        Deque<String> pending = new ArrayDeque<>(application.keySet());
        // Seeded with the application's names, so none of them is queued twice.
        Set<String> seen = new HashSet<>(pending);
        Consumer<String> enqueue = name -> {
            // Array types, whose internal names start with "[", have no class file and are never
            // queued.
            if (!name.startsWith("[") && seen.add(name)) {
                pending.add(name);
            }
        };
        while (!pending.isEmpty()) {
            String name = pending.poll();
            boolean primary = application.containsKey(name);
            byte[] bytes = application.get(name);
            if (!primary) {
                // Internal names use slashes, which is also the resource path form, e.g.
                // java/lang/String.class.
                try (InputStream in = config.loader.getResourceAsStream(name + ".class")) {
                    // A class the loader can't find gets no module, and its supertypes are never
                    // queued through it.
                    if (in == null) {
                        continue;
                    }
                    bytes = in.readAllBytes();
                }
            }
            SourceModule module = new SourceModule(keyOf.apply(name), name + ".class", repository);
            new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public void visit(int version, int access, String className, String signature, String superName, String[] interfaces) {
                    // superName is null only for java/lang/Object and module-info, which then get
                    // no superclass.
                    if (superName != null) {
                        module.setSuperclass(keyOf.apply(superName));
                        enqueue.accept(superName);
                    }
                    for (String type : interfaces) {
                        module.getInterfaces().add(keyOf.apply(type));
                        enqueue.accept(type);
                    }
                }

                @Override
                public MethodVisitor visitMethod(int access, String methodName, String descriptor, String signature, String[] exceptions) {
                    Instruction method = new Instruction(module, NodeKey.create(module.getRecordKey(), methodName, descriptor), access);
                    module.getInstructions().add(method);
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitMethodInsn(int opcode, String owner, String calledName, String calledDescriptor, boolean isInterface) {
                            // INVOKEDYNAMIC goes to visitInvokeDynamicInsn instead, so those calls
                            // are not recorded here.
                            DispatchKind kind = opcode == Opcodes.INVOKESTATIC ? DispatchKind.STATIC
                                    : opcode == Opcodes.INVOKESPECIAL ? DispatchKind.SPECIAL
                                    : opcode == Opcodes.INVOKEINTERFACE ? DispatchKind.INTERFACE : DispatchKind.VIRTUAL;
                            // The index is the number of calls seen so far, so a method's calls
                            // are numbered 0, 1, 2 in bytecode order.
                            method.calls.add(CallEdge.make(method.calls.size(), NodeKey.create(keyOf.apply(owner), calledName, calledDescriptor), kind));
                            enqueue.accept(owner);
                        }
                    };
                }
            }, primary ? 0 : ClassReader.SKIP_CODE);
            repository.add(module);
        }
        return repository;
    }

    /**
     * The graph's nodes in topological order, each before its successors: reverse postorder of a
     * depth-first walk, so on a cycle the node reached first comes first.
     */
    public static List computeOrder(AbstractGraph graph) {
        // Explicit stacks instead of recursion, so a long chain of calls can't overflow the thread
        // stack.
        Set visited = new HashSet();
        LinkedList order = new LinkedList();
        for (Iterator roots = graph.iterator(); roots.hasNext(); ) {
            Object root = roots.next();
            // Every node is tried as a root in iteration order, so nodes no earlier root reaches
            // still appear.
            if (!visited.add(root)) {
                continue;
            }
            Deque<Object> path = new ArrayDeque<>();
            Deque<Iterator> pending = new ArrayDeque<>();
            path.push(root);
            pending.push(graph.getSuccNodes(root));
            while (!path.isEmpty()) {
                Iterator successors = pending.peek();
                if (successors.hasNext()) {
                    Object next = successors.next();
                    // A node already visited, including one still on the path because of a cycle,
                    // is not entered again.
                    if (visited.add(next)) {
                        path.push(next);
                        pending.push(graph.getSuccNodes(next));
                    }
                } else {
                    pending.pop();
                    // A node is put at the front once all its successors are done; for a→b→c they
                    // finish c, b, a, giving a, b, c.
                    order.addFirst(path.pop());
                }
            }
        }
        return order;
    }

    /** The elements of the iterator that are instances of the type. */
    public static Iterator filterByType(Iterator iterator, Class type) {
        // Lazy: the filtered iterator consumes the given one as it is iterated.
        return Iterators.filter(iterator, type);
    }

    /** Marks code that must never run. */
    public static void unreachable(String message) {
        // Always throws, so it never returns.
        throw new UnimplementedError(message);
    }
}
