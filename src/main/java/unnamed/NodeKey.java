/*
 * Identifies a method by declaring type, name and descriptor; keys with equal parts are equal and
 * hash alike, so they can serve as map keys.
 */
package unnamed;

import java.util.Objects;

/**
 * A reference to a method (or JS function): the type that declares it, its name and descriptor.
 */
public final class NodeKey {
    private final RecordKey type;
    private final String name;
    private final String descriptor;

    private NodeKey(RecordKey type, String name, String descriptor) {
        this.type = type;
        this.name = name;
        this.descriptor = descriptor;
    }

    public static NodeKey create(RecordKey type, String name, String descriptor) {
        return new NodeKey(type, name, descriptor);
    }

    public RecordKey getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NodeKey)) {
            return false;
        }
        NodeKey other = (NodeKey) o;
        // All three parts must match, so methods overloaded under one name differ by descriptor.
        return type.equals(other.type) && name.equals(other.name) && descriptor.equals(other.descriptor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name, descriptor);
    }

    @Override
    public String toString() {
        // The name and descriptor are joined with no separator, so a method run with descriptor
        // (I)V shows as run(I)V after the ecosystem and type name.
        return "< " + type.getEcosystem() + ", " + type.getName() + ", " + name + descriptor + " >";
    }
}
