package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * A method of a class, the code of a call graph node. An instance method's parameters count its
 * receiver first.
 */
public class Instruction implements Entity {
    /**
     * Set once here and used for parameter 0 of an instance method.
     */
    private final SourceModule declaringClass;
    private final NodeKey key;
    private final int access;
    /** The calls written in the body, in order. */
    public final List<CallEdge> calls = new ArrayList<>();

    /**
     * The access flags are those of the class file (ACC_STATIC, ACC_ABSTRACT, ...).
     */
    public Instruction(SourceModule declaringClass, NodeKey key, int access) {
        this.declaringClass = declaringClass;
        this.key = key;
        this.access = access;
    }

    public SourceModule getDeclaringClass() {
        return declaringClass;
    }

    @Override
    public NodeKey getKey() {
        return key;
    }

    @Override
    public Entity getDefinition() {
        return this;
    }

    public boolean isStatic() {
        return (access & Opcodes.ACC_STATIC) != 0;
    }

    public boolean isPrivate() {
        return (access & Opcodes.ACC_PRIVATE) != 0;
    }

    public boolean isAbstract() {
        return (access & Opcodes.ACC_ABSTRACT) != 0;
    }

    public boolean isSynthetic() {
        return (access & Opcodes.ACC_SYNTHETIC) != 0;
    }

    public int getParameterCount() {
        // The receiver counts as one more parameter. For example, an instance method
        // (Ljava/lang/String;I)V has 3 parameters, and a static one has 2.
        return Type.getArgumentTypes(key.getDescriptor()).length + (isStatic() ? 0 : 1);
    }

    /**
     * Parameter 0 of an instance method is its receiver, the declaring class.
     */
    public RecordKey getParameterType(int i) {
        if (!isStatic()) {
            if (i == 0) {
                return declaringClass.getRecordKey();
            }
            // This skips the receiver so that i indexes the descriptor's arguments. For an
            // instance method, i = 2 reads argument 1.
            i--;
        }
        // Reference types take the ecosystem of the declaring type. Primitive types become
        // PRIMORDIAL in fromDescriptor.
        return RecordKey.fromDescriptor(key.getType().getEcosystem(),
                Type.getArgumentTypes(key.getDescriptor())[i].getDescriptor());
    }

    public RecordKey getReturnType() {
        // A void return is "V", a single character, so it is always PRIMORDIAL.
        return RecordKey.fromDescriptor(key.getType().getEcosystem(),
                Type.getReturnType(key.getDescriptor()).getDescriptor());
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
