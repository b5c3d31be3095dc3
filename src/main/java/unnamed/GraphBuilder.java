/*
 * Builds the graph by worklist: build links a fake root to each entry point's node, then takes
 * pending nodes one by one and links each to every target its calls resolve to. node creates a
 * method's node only once and queues it then, so each method is expanded once. resolve caches
 * targets by dispatch kind and target key, using lookup for inherited methods and isSubtype for
 * overriding types.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Opcodes;

/**
 * Builds a Java call graph: a fake root calls the entry points, and each reached application
 * method calls what its invoke instructions name, resolved through the class hierarchy. Methods
 * of PRIMORDIAL classes, read without their code, call nothing.
 */
public class GraphBuilder {
    private final VulnerabilityRepository repository;
    private final AnalysisCache cache;

    public GraphBuilder(VulnerabilityRepository repository, AnalysisCache cache) {
        this.repository = repository;
        this.cache = cache;
    }

    public CallGraph build(AnalysisSettings settings) {
        SourceModule rootClass = new SourceModule(
                RecordKey.create(Ecosystem.PRIMARY, Identifier.parse("FakeRootClass")), null, repository);
        Instruction rootMethod = new Instruction(rootClass,
                NodeKey.create(rootClass.getRecordKey(), "fakeRootMethod", "()V"), Opcodes.ACC_STATIC);
        CallGraph graph = new CallGraph(new CallGraphNode(rootMethod, null));
        // Each method maps to its single node; pending holds created nodes whose calls are not yet
        // expanded.
        Map<Instruction, CallGraphNode> nodes = new HashMap<>();
        Deque<CallGraphNode> pending = new ArrayDeque<>();
        for (Object entryPoint : settings.getEntryPoints()) {
            graph.addEdge(graph.getFakeRoot(), node(((EntryPoint) entryPoint).getMethod(), nodes, pending));
        }
        while (!pending.isEmpty()) {
            // Takes the oldest queued node; the loop ends once no call reaches a method without a
            // node.
            CallGraphNode caller = pending.poll();
            for (CallEdge call : caller.getInstruction().calls) {
                // The call is recorded on the caller even when it resolves to no target.
                caller.addEdge(call);
                for (Instruction target : resolve(call)) {
                    graph.addEdge(caller, node(target, nodes, pending));
                }
            }
        }
        return graph;
    }

    private static CallGraphNode node(Instruction method, Map<Instruction, CallGraphNode> nodes, Deque<CallGraphNode> pending) {
        // The lambda runs only for an unseen method, so a method called from many places gets one
        // node, queued once.
        return nodes.computeIfAbsent(method, m -> {
            CallGraphNode node = new CallGraphNode(m, null);
            pending.add(node);
            return node;
        });
    }

    /**
     * Static and special calls, and calls to a private method, reach the named method or the one
     * it inherits; virtual and interface calls also the implementation that each of the named
     * type's subtypes declares or inherits. Abstract methods are never reached.
     */
    private List<Instruction> resolve(CallEdge call) {
        // Memoized per dispatch kind and target key, so a repeated call signature is resolved only
        // once per cache.
        return cache.targets.computeIfAbsent(List.of(call.kind, call.target), k -> {
            NodeKey key = call.target;
            List<Instruction> targets = new ArrayList<>();
            Instruction named = lookup(key.getType(), key.getName(), key.getDescriptor());
            if (named != null && !named.isAbstract()) {
                targets.add(named);
            }
            // A private named method cannot be overridden, so it stays the sole target; subtypes
            // are still scanned when lookup finds nothing. Example: a virtual call to A.m, with B
            // extending A and overriding m, yields A.m then B.m.
            if ((call.kind == DispatchKind.VIRTUAL || call.kind == DispatchKind.INTERFACE)
                    && (named == null || !named.isPrivate())) {
                for (SourceModule module : repository.getModules()) {
                    // The named type counts as its own subtype, but its lookup gives the named
                    // method again, which the contains check skips.
                    Instruction override = isSubtype(module.getRecordKey(), key.getType())
                            ? lookup(module.getRecordKey(), key.getName(), key.getDescriptor()) : null;
                    if (override != null && !override.isAbstract() && !targets.contains(override)) {
                        targets.add(override);
                    }
                }
            }
            return targets;
        });
    }

    /** The method the type declares or inherits (superclasses first, then interfaces), or null. */
    private Instruction lookup(RecordKey type, String name, String descriptor) {
        SourceModule module = repository.lookup(type);
        // A type missing from the repository yields no method.
        if (module == null) {
            return null;
        }
        Instruction method = declared(module, name, descriptor);
        // The whole superclass chain is searched before any interface, so a superclass method wins
        // over an interface's.
        if (method == null && module.getSuperclass() != null) {
            method = lookup(module.getSuperclass(), name, descriptor);
        }
        for (int i = 0; method == null && i < module.getInterfaces().size(); i++) {
            method = lookup(module.getInterfaces().get(i), name, descriptor);
        }
        return method;
    }

    private static Instruction declared(SourceModule module, String name, String descriptor) {
        for (Instruction method : module.getInstructions()) {
            if (method.getKey().getName().equals(name) && method.getKey().getDescriptor().equals(descriptor)) {
                return method;
            }
        }
        return null;
    }

    private boolean isSubtype(RecordKey type, RecordKey supertype) {
        // Reflexive, and false for types the repository lacks.
        if (type.equals(supertype)) {
            return true;
        }
        SourceModule module = repository.lookup(type);
        if (module == null) {
            return false;
        }
        if (module.getSuperclass() != null && isSubtype(module.getSuperclass(), supertype)) {
            return true;
        }
        for (RecordKey superinterface : module.getInterfaces()) {
            if (isSubtype(superinterface, supertype)) {
                return true;
            }
        }
        return false;
    }
}
