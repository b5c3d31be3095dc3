/*
 * Identifies a type by its ecosystem and name; keys equal in both parts are equal whatever created
 * them. Shared constants give the primordial object, void and reflection types, and fromDescriptor
 * turns a field descriptor into a key.
 */
package unnamed;

import java.util.Objects;

/**
 * A type: its ecosystem and its name.
 */
public final class RecordKey {
    public static final RecordKey OBJECT = create(Ecosystem.PRIMORDIAL, Identifier.parse("Ljava/lang/Object"));
    public static final RecordKey VOID = create(Ecosystem.PRIMORDIAL, Identifier.parse("V"));
    public static final RecordKey CONSTRUCTOR = create(Ecosystem.PRIMORDIAL, Identifier.parse("Ljava/lang/reflect/Constructor"));
    public static final RecordKey METHOD = create(Ecosystem.PRIMORDIAL, Identifier.parse("Ljava/lang/reflect/Method"));

    private final Ecosystem ecosystem;
    private final Identifier name;

    private RecordKey(Ecosystem ecosystem, Identifier name) {
        this.ecosystem = ecosystem;
        this.name = name;
    }

    public static RecordKey create(Ecosystem ecosystem, Identifier name) {
        return new RecordKey(ecosystem, name);
    }

    /**
     * The type of a field descriptor ("I", "Ljava/lang/String;", "[I"); primitives are always
     * PRIMORDIAL, other types take the given ecosystem.
     */
    public static RecordKey fromDescriptor(Ecosystem ecosystem, String descriptor) {
        // Drops the trailing semicolon of a class descriptor, so "Ljava/lang/String;" becomes
        // "Ljava/lang/String", whose L prefix is then stripped before the internal name is read.
        String name = descriptor.endsWith(";") ? descriptor.substring(0, descriptor.length() - 1) : descriptor;
        // A one-character name such as "I" is a primitive and goes to PRIMORDIAL; "[I" has two
        // characters, so it takes the given ecosystem and is read by Identifier.parse.
        return create(name.length() == 1 ? Ecosystem.PRIMORDIAL : ecosystem,
                name.startsWith("L") ? Identifier.fromInternalName(name.substring(1)) : Identifier.parse(name));
    }

    public Ecosystem getEcosystem() {
        return ecosystem;
    }

    public Identifier getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RecordKey)) {
            return false;
        }
        RecordKey other = (RecordKey) o;
        return ecosystem == other.ecosystem && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ecosystem, name);
    }

    @Override
    public String toString() {
        return "<" + ecosystem + "," + name + ">";
    }
}
