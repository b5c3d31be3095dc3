package unnamed;

/**
 * A type's name in descriptor form: "Lcom/a/B" for a class, "V" or "I" for a primitive, "[..."
 * for an array.
 */
public final class Identifier {
    private final String name;

    private Identifier(String name) {
        this.name = name;
    }

    /**
     * Takes a descriptor-form name, or a dotted class name such as "com.a.B".
     */
    public static Identifier parse(String name) {
        // && binds tighter than ||, so an L name needs a slash: "Lcom/a/B" stays as it is, but
        // "Lfoo" becomes "LLfoo".
        if (name.length() == 1 || name.startsWith("[") || name.startsWith("L") && name.contains("/")) {
            return new Identifier(name);
        }
        // For example, "com.a.B" gives "Lcom/a/B".
        return new Identifier("L" + name.replace('.', '/'));
    }

    /** Takes a class file's internal name: "com/a/B" (also in the default package) or an array "[I". */
    public static Identifier fromInternalName(String internalName) {
        // No slash test here, so a default-package "B" becomes "LB".
        return new Identifier(internalName.startsWith("[") ? internalName : "L" + internalName);
    }

    /** The class's internal name, "com/a/B", as class files write it. */
    public String getInternalName() {
        // Strips a class's L. Primitives and arrays come back unchanged.
        return name.startsWith("L") ? name.substring(1) : name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && ((Identifier) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
