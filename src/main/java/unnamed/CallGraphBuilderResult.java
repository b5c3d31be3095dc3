package unnamed;

import com.google.common.collect.Lists;

import java.io.File;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.mozilla.javascript.ast.Assignment;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.InfixExpression;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NewExpression;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.StringLiteral;
import org.mozilla.javascript.ast.VariableInitializer;

/**
 * Builds a JS call graph with Rhino from root files, following require into the files they load.
 * Nodes: a fake root calling the roots' scripts, each file's script, each function, and for a
 * function called with new a constructor node calling it. A call goes to the function of that name
 * in the enclosing scopes of its file, or to what a required module exports under that name.
 */
public class CallGraphBuilderResult {
    private final File appDir;
    private final Set<File> roots;
    private final Map<File, Module> modules = new HashMap<>();
    /**
     * Modules loaded but whose calls are not linked yet; linking can load more files, which join
     * this queue.
     */
    private final Deque<Module> unlinked = new ArrayDeque<>();
    private CallGraph graph;

    /** Node's own modules, which a require loads without a file. */
    private static final Set<String> NODE_BUILTINS = Set.of("assert", "async_hooks", "buffer", "child_process",
            "cluster", "console", "constants", "crypto", "dgram", "diagnostics_channel", "dns", "domain", "events",
            "fs", "http", "http2", "https", "inspector", "module", "net", "os", "path", "perf_hooks", "process",
            "punycode", "querystring", "readline", "repl", "stream", "string_decoder", "sys", "timers", "tls",
            "trace_events", "tty", "url", "util", "v8", "vm", "wasi", "worker_threads", "zlib");

    CallGraphBuilderResult(File appDir, Set<File> roots) {
        this.appDir = appDir;
        this.roots = roots;
    }

    public Set<File> getRoots() {
        return roots;
    }

    /** Builds the graph; with keepNodes its nodes are kept in CallGraphState.graphs for this thread. */
    public CallGraph build(Collection<File> roots, boolean keepNodes) throws CallGraphException {
        SourceModule fakeModule = new SourceModule(recordKey("FakeRoot"), "FakeRoot", null);
        graph = new CallGraph(new CallGraphNode(new Instruction(fakeModule,
                NodeKey.create(fakeModule.getRecordKey(), "fakeRoot", ""), 0), null));
        for (File root : roots) {
            if (!root.isFile()) {
                throw new CallGraphException("no such file: " + root);
            }
            // The fake root calls each root's script node.
            graph.addEdge(graph.getFakeRoot(), load(root).script);
        }
        // Every root is loaded before any linking, and the loop runs until linking loads no new
        // file.
        while (!unlinked.isEmpty()) {
            link(unlinked.poll());
        }
        if (keepNodes) {
            // Keyed by thread name, so a later build on a thread of the same name replaces these
            // nodes.
            CallGraphState.graphs.put(Thread.currentThread().getName(), Lists.newArrayList(graph));
        }
        return graph;
    }

    /** A parsed file: its nodes, the functions declared in each scope, its require variables, its exports. */
    private static final class Module {
        File file;
        URL url;
        AstRoot root;
        SourceModule source;
        CallGraphNode script;
        final Map<AstNode, CallGraphNode> nodes = new HashMap<>();
        /**
         * Keyed by [scope node, name]; a second function of the same name in the same scope
         * replaces the first.
         */
        final Map<List<?>, FunctionNode> declared = new HashMap<>();
        final Map<String, File> requires = new HashMap<>();
        /**
         * The key "" holds the function assigned to module.exports as a whole.
         */
        final Map<String, FunctionNode> exports = new HashMap<>();
        final Map<FunctionNode, CallGraphNode> constructors = new HashMap<>();
    }

    /** The module of the file, parsed and given its nodes the first time it is asked for. */
    @SneakyThrows
    private Module load(File path) {
        // Canonical, so one file reached through different paths is loaded once.
        File file = path.getCanonicalFile();
        if (modules.containsKey(file)) {
            return modules.get(file);
        }
        Module m = new Module();
        // Cached and queued before parsing; its calls are linked only after every function of it
        // has a node.
        modules.put(file, m);
        unlinked.add(m);
        m.file = file;
        m.url = file.toURI().toURL();
        m.root = AstParser.parseFile(file.getPath());
        String flatName = JsTokenTypes.relativeFlatName(appDir, file);
        m.source = new SourceModule(recordKey(flatName), flatName, null);
        // the script starts at line 0, so no line query takes it for a function starting on line 1
        m.script = addNode(m, m.root, "script", 0, m.root.getEndLineno(), "Script " + flatName);
        // All function nodes are made before the second pass, because bind resolves names through
        // declared, and an export may name a function declared further down.
        m.root.visit(node -> {
            if (node instanceof FunctionNode) {
                FunctionNode function = (FunctionNode) node;
                String name = functionName(function);
                addNode(m, function, name, function.getBaseLineno(), function.getEndLineno(),
                        "Function(" + flatName + ":" + function.getBaseLineno() + " " + name + ")");
                // A function is declared in the scope around it, not in itself.
                m.declared.put(Arrays.asList(scope(m, function), name), function);
            }
            return true;
        });
        m.root.visit(node -> {
            if (node instanceof VariableInitializer) {
                bind(m, ((VariableInitializer) node).getTarget(), ((VariableInitializer) node).getInitializer());
            } else if (node instanceof Assignment) {
                bind(m, ((Assignment) node).getLeft(), ((Assignment) node).getRight());
            }
            return true;
        });
        return m;
    }

    private CallGraphNode addNode(Module m, AstNode code, String name, int start, int end, String text) {
        // The character offset in the descriptor keeps keys distinct for same-named functions; one
        // at offset 120 gets "@120".
        NodeKey key = NodeKey.create(m.source.getRecordKey(), name, "@" + code.getAbsolutePosition());
        CallGraphNode node = new CallGraphNode(new CallInstruction(m.source, new FunctionNode2(key, m.url, start, end), text), null);
        graph.addNode(node);
        m.nodes.put(code, node);
        return node;
    }

    /** Records a variable set to require('x'), or what an assignment to exports or module.exports exports. */
    private static void bind(Module m, AstNode left, AstNode value) {
        String required = MainFileFinder.requireName(value);
        // Checked first, so var x = require('y') is taken as a require and not as an export.
        if (left instanceof Name && required != null) {
            m.requires.put(((Name) left).getIdentifier(), MainFileFinder.findRequired(m.file, required));
        } else if (isModuleExports(left) && value instanceof ObjectLiteral) {
            // A property whose value is not a function, or names no declared function, maps to
            // null.
            for (ObjectProperty property : ((ObjectLiteral) value).getElements()) {
                m.exports.put(keyName(property.getLeft()), function(m, property.getRight()));
            }
        } else if (isModuleExports(left)) {
            m.exports.put("", function(m, value));
        } else if (left instanceof PropertyGet && (isModuleExports(((PropertyGet) left).getTarget())
                || isName(((PropertyGet) left).getTarget(), "exports"))) {
            // Covers both exports.f = ... and module.exports.f = ..., stored under f.
            m.exports.put(keyName(left), function(m, value));
        }
    }

    /**
     * Adds the edges of the module's calls; a require that finds no file is a missing target,
     * unless it names one of Node's own modules.
     */
    private void link(Module m) {
        m.root.visit(node -> {
            if (node instanceof FunctionCall) {
                FunctionCall call = (FunctionCall) node;
                // The caller is the enclosing function's node, or the script's for a top-level
                // call.
                CallGraphNode caller = m.nodes.get(scope(m, call));
                String required = MainFileFinder.requireName(call);
                File file = required == null ? null : MainFileFinder.findRequired(m.file, required);
                // A require('x') call leads to the required file's script; any other call is
                // resolved by callee.
                CallGraphNode callee = required == null ? callee(m, call) : file == null ? null : load(file).script;
                if (callee != null) {
                    graph.addEdge(caller, callee);
                    // Also recorded on the caller as a STATIC call at the call's character offset.
                    caller.addEdge(CallEdge.make(call.getAbsolutePosition(), callee.getInstruction().getKey(), DispatchKind.STATIC));
                } else if (required != null && !isBuiltin(required)) {
                    missing(m, caller, call, required);
                }
            }
            return true;
        });
    }

    /** Records the missing module for this thread, with an edge to a key that no node has. */
    private static void missing(Module m, CallGraphNode caller, AstNode call, String name) {
        String thread = Thread.currentThread().getName();
        // Per thread, per file, the set of module names that found no file.
        UnresolvedTargets.byThread.computeIfAbsent(thread, k -> new HashMap<>())
                .computeIfAbsent(m.file.getPath(), k -> new HashSet<>()).add(name);
        CallGraphState.setFlag(thread, true);
        // Shaped like a script key ("script", "@0", since a file's root starts at offset 0), but
        // under the required name, which no loaded file's node has.
        caller.addEdge(CallEdge.make(call.getAbsolutePosition(), NodeKey.create(recordKey(name), "script", "@0"), DispatchKind.STATIC));
    }

    /** The node a call runs, or null when nothing known declares what it calls. */
    private CallGraphNode callee(Module m, FunctionCall call) {
        AstNode target = call.getTarget();
        Module owner = m;
        FunctionNode function;
        // A require variable, or a require call, called directly runs the module's whole export,
        // the "" entry.
        File file = required(m, target);
        if (file != null) {
            owner = load(file);
            function = owner.exports.get("");
        } else if (target instanceof PropertyGet && (file = required(m, ((PropertyGet) target).getTarget())) != null) {
            owner = load(file);
            function = owner.exports.get(keyName(target));
        } else {
            // Any other property call, such as obj.f() on a non-module object, resolves to
            // nothing.
            function = target instanceof Name ? lookup(m, call, ((Name) target).getIdentifier()) : null;
        }
        if (function == null) {
            return null;
        }
        CallGraphNode node = owner.nodes.get(function);
        // A call with new goes through the function's constructor node.
        return call instanceof NewExpression ? constructor(owner, function, node) : node;
    }

    /** The constructor node of a function called with new; it calls the function. */
    private CallGraphNode constructor(Module m, FunctionNode function, CallGraphNode node) {
        // One constructor node per function, made on the first new call and reused afterwards.
        return m.constructors.computeIfAbsent(function, f -> {
            CallInstruction code = (CallInstruction) node.getInstruction();
            CallGraphNode constructor = new CallGraphNode(new ReferenceInstruction(m.source,
                    NodeKey.create(m.source.getRecordKey(), "<ctor>", code.getKey().getDescriptor()),
                    new ReferenceTarget(code.getFunction()), "<ctor for " + code + ">"), null);
            graph.addEdge(constructor, node);
            constructor.addEdge(CallEdge.make(0, code.getKey(), DispatchKind.STATIC));
            return constructor;
        });
    }

    /** The file a require variable or a require('x') call stands for, or null. */
    private static File required(Module m, AstNode node) {
        String name = MainFileFinder.requireName(node);
        // A bare name resolves only through recorded require variables, never by calling
        // findRequired.
        return node instanceof Name ? m.requires.get(((Name) node).getIdentifier())
                : name == null ? null : MainFileFinder.findRequired(m.file, name);
    }

    /** The function of that name declared in the innermost scope around the node, or null. */
    private static FunctionNode lookup(Module m, AstNode at, String name) {
        // Searched from the innermost enclosing function outwards, so an inner declaration hides
        // an outer one of the same name.
        for (FunctionNode scope = at.getEnclosingFunction(); scope != null; scope = scope.getEnclosingFunction()) {
            FunctionNode found = m.declared.get(Arrays.asList(scope, name));
            if (found != null) {
                return found;
            }
        }
        // The file's top level is searched last.
        return m.declared.get(Arrays.asList(m.root, name));
    }

    /** A function value: the function itself, or the function a name declares. */
    private static FunctionNode function(Module m, AstNode value) {
        return value instanceof FunctionNode ? (FunctionNode) value
                : value instanceof Name ? lookup(m, value, ((Name) value).getIdentifier()) : null;
    }

    /** Its own name, else the name of the variable or property it is assigned to, else "". */
    private static String functionName(FunctionNode function) {
        AstNode parent = function.getParent();
        // E.g. var f = function() {} gives f, a.b = function() {} gives b, and {k: function() {}}
        // gives k.
        String name = function.getFunctionName() != null ? function.getName()
                : parent instanceof VariableInitializer ? keyName(((VariableInitializer) parent).getTarget())
                : parent instanceof Assignment || parent instanceof ObjectProperty ? keyName(((InfixExpression) parent).getLeft())
                : null;
        // Unnamed functions, such as callbacks passed as arguments, all get "", so only the last
        // of them in a scope stays in declared.
        return name == null ? "" : name;
    }

    private static AstNode scope(Module m, AstNode node) {
        return node.getEnclosingFunction() != null ? node.getEnclosingFunction() : m.root;
    }

    private static String keyName(AstNode node) {
        return node instanceof Name ? ((Name) node).getIdentifier()
                : node instanceof StringLiteral ? ((StringLiteral) node).getValue()
                : node instanceof PropertyGet ? ((PropertyGet) node).getProperty().getIdentifier() : null;
    }

    /** Whether the name is one of Node's own modules or a subpath of one, or has the node: prefix. */
    private static boolean isBuiltin(String name) {
        // E.g. "node:fs", "fs" and "fs/promises" count, but "fsx" does not; only the first path
        // segment is compared.
        return name.startsWith("node:") || NODE_BUILTINS.contains(name.split("/")[0]);
    }

    private static boolean isName(AstNode node, String name) {
        return node instanceof Name && ((Name) node).getIdentifier().equals(name);
    }

    private static boolean isModuleExports(AstNode node) {
        return node instanceof PropertyGet && isName(((PropertyGet) node).getTarget(), "module")
                && isName(((PropertyGet) node).getProperty(), "exports");
    }

    private static RecordKey recordKey(String name) {
        // Every JS record, including one under a missing module's name, is PRIMARY.
        return RecordKey.create(Ecosystem.PRIMARY, Identifier.parse(name));
    }
}
