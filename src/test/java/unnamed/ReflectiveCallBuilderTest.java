/*
 * Tests ReflectiveCallBuilder, which turns a reflective invoke or newInstance node, whose instance
 * context holds a constant target method, into a body. For invoke, that body casts the receiver
 * and loads and casts each argument from the argument array. It then calls the target and returns
 * its result. For newInstance, the body allocates the type and calls the constructor, then returns
 * the new object. The tests also check the call and allocation edges, the caching of built bodies,
 * and JavaTypeContext and NullProvider answers.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Opcodes;

class ReflectiveCallBuilderTest {
    private final VulnerabilityRepository repo = new VulnerabilityRepository();
    private final RecordKey fooType = RecordKey.create(Ecosystem.PRIMARY, Identifier.parse("Lapp/Foo"));
    private final SourceModule foo = new SourceModule(fooType, "app/Foo", repo);
    private final ReflectiveCallBuilder builder = new ReflectiveCallBuilder();

    private Instruction method(String name, String descriptor, int access) {
        // ACC_PUBLIC is always set, and extra flags such as ACC_STATIC are ORed in.
        return new Instruction(foo, NodeKey.create(fooType, name, descriptor), Opcodes.ACC_PUBLIC | access);
    }

    private CallGraphNode node(NodeKey reflective, Instruction target) {
        SourceModule module = new SourceModule(reflective.getType(), "java/lang/reflect/x", repo);
        return new CallGraphNode(new Instruction(module, reflective, Opcodes.ACC_PUBLIC),
                new InstanceContext(new ConstantKey(target)));
    }

    private static List<String> kinds(MethodBody body) {
        List<String> kinds = new ArrayList<>();
        for (Statement s : body.getStatements()) {
            // Dropping the "Instruction" suffix lets bodies be compared as short lists like
            // "CheckCast" and "Invoke".
            kinds.add(s.getClass().getSimpleName().replace("Instruction", ""));
        }
        return kinds;
    }

    private static List<CallEdge> edges(ReflectiveCallBuilder builder, CallGraphNode node) {
        List<CallEdge> edges = new ArrayList<>();
        builder.iterateEdges(node).forEachRemaining(e -> edges.add((CallEdge) e));
        return edges;
    }

    @Test
    void invokeCastsReceiverAndArgumentsCallsTargetAndReturnsItsResult() {
        Instruction bar = method("bar", "(Ljava/lang/String;I)Ljava/lang/String;", 0);
        CallGraphNode node = node(ReflectiveCallBuilder.invokeRef, bar);

        assertTrue(builder.handles(node));
        MethodBody body = builder.getFunction(node);
        // For bar(String, int) the receiver is cast first. Then each of the two arguments gets an
        // ArrayLoad and a CheckCast, and the call and return follow.
        assertEquals(List.of("CheckCast", "ArrayLoad", "CheckCast", "ArrayLoad", "CheckCast", "Invoke", "Return"), kinds(body));

        Statement[] s = body.getStatements();
        CheckCastInstruction receiver = (CheckCastInstruction) s[0];
        // In the invoke body the receiver is value 2 and the argument array is value 3.
        assertEquals(2, receiver.value);
        assertEquals(fooType, receiver.type);
        ArrayLoadInstruction second = (ArrayLoadInstruction) s[3];
        assertEquals(3, second.array);
        // The second argument is read at array index 1, a constant held in the synthetic body's
        // constant table.
        assertEquals(1, ((ConstantValue) ((SyntheticBody) body).constants.get(second.arrayIndex)).value);
        assertEquals(second.result, ((CheckCastInstruction) s[4]).value);
        // The int argument is cast to parameter type 2, since the receiver takes parameter 0 and
        // the String takes parameter 1.
        assertEquals(bar.getParameterType(2), ((CheckCastInstruction) s[4]).type);
        InvokeInstruction call = (InvokeInstruction) s[5];
        assertArrayEquals(new int[] {receiver.result, ((CheckCastInstruction) s[2]).result, ((CheckCastInstruction) s[4]).result}, call.params);
        assertEquals(call.result, ((ReturnInstruction) s[6]).value);
        // The only outgoing edge is the body's own call site, aimed at bar with virtual dispatch.
        assertEquals(List.of(call.site), edges(builder, node));
        assertEquals(bar.getKey(), call.site.target);
        assertEquals(DispatchKind.VIRTUAL, call.site.kind);

        // built once per invoke and context
        assertSame(body, builder.getFunction(node));
        assertSame(body, builder.getValue(node));
        // An invoke body allocates nothing, so it has no reverse edges.
        assertFalse(builder.iterateReverseEdges(node).hasNext());
        assertFalse(builder.handles(new CallGraphNode(node.getInstruction(), new JavaTypeContext(new ClassTypeItem(foo)))));
    }

    @Test
    void newInstanceAllocatesCallsConstructorAndReturnsTheNewObject() {
        Instruction init = method("<init>", "(Ljava/lang/String;)V", 0);
        CallGraphNode node = node(ReflectiveCallBuilder.newInstanceRef, init);

        assertTrue(builder.handles(node));
        MethodBody body = builder.getFunction(node);
        // A one-argument constructor gives a New, one ArrayLoad and CheckCast pair, the
        // constructor Invoke and a Return of the new object.
        assertEquals(List.of("New", "ArrayLoad", "CheckCast", "Invoke", "Return"), kinds(body));
        NewInstruction allocation = (NewInstruction) body.getStatements()[0];
        assertEquals(fooType, allocation.site.type);
        // For newInstance the argument array is value 2, one below the array's value in invoke.
        assertEquals(2, ((ArrayLoadInstruction) body.getStatements()[1]).array);
        assertEquals(allocation.result, ((InvokeInstruction) body.getStatements()[3]).params[0]);
        assertEquals(allocation.result, ((ReturnInstruction) body.getStatements()[4]).value);
        // The call site number is 3, the Invoke's position in the body, and the dispatch is
        // special.
        assertEquals(List.of(CallEdge.make(3, init.getKey(), DispatchKind.SPECIAL)), edges(builder, node));
        List<Object> sites = new ArrayList<>();
        builder.iterateReverseEdges(node).forEachRemaining(sites::add);
        // The reverse edges list the allocation site of the New.
        assertEquals(List.of(allocation.site), sites);
    }

    @Test
    void staticTargetIsCalledStaticallyWithoutReceiverCast() {
        Instruction sbar = method("sbar", "(I)I", Opcodes.ACC_STATIC);
        CallGraphNode node = node(ReflectiveCallBuilder.invokeRef, sbar);

        // A static target has no receiver to cast, so the body starts at the argument load and the
        // call site becomes 2.
        assertEquals(List.of("ArrayLoad", "CheckCast", "Invoke", "Return"), kinds(builder.getFunction(node)));
        assertEquals(List.of(CallEdge.make(2, sbar.getKey(), DispatchKind.STATIC)), edges(builder, node));
    }

    @Test
    void voidTargetEndsWithTheCall() {
        CallGraphNode node = node(ReflectiveCallBuilder.invokeRef, method("run", "()V", 0));

        // run has no arguments and returns void, so only the receiver cast and the call remain.
        assertEquals(List.of("CheckCast", "Invoke"), kinds(builder.getFunction(node)));
    }

    @Test
    void typeContextAnswersTypeAndReceiverClassAndNullProviderGivesNone() {
        ClassTypeItem item = new ClassTypeItem(foo);
        JavaTypeContext context = new JavaTypeContext(item);

        assertSame(item, context.resolve(ContextKey.TYPE));
        assertSame(foo, ((ModuleItem) context.resolve(ContextKey.PARAMETERS[0])).module);
        assertNull(context.resolve(ContextKey.PARAMETERS[1]));
        // A type item that is not a class item gives no receiver-class answer.
        assertNull(new JavaTypeContext(new TypeItem() { }).resolve(ContextKey.PARAMETERS[0]));
        assertNull(new NullProvider().createContext(null, null, null, new InstanceKey[0]));
        assertEquals(TypeFilters.NONE, new NullProvider().getType(null, null));
    }
}
