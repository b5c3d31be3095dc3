/*
 * Call graph context that wraps one type. It answers the TYPE key with that type, and the first
 * PARAMETERS key with a ModuleItem for the class's module when the type is a ClassTypeItem. Every
 * other key gives null. Equality and hashing depend only on the wrapped type.
 */
package unnamed;

public final class JavaTypeContext implements Context {
    final TypeItem context;

    public JavaTypeContext(TypeItem context) {
        this.context = context;
    }

    @Override
    public ContextItem resolve(ContextKey meta) {
        // Keys are compared by identity, so only the shared constant instances match.
        if (meta == ContextKey.TYPE) {
            return context;
        } else if (meta == ContextKey.PARAMETERS[0]) {
            if (context instanceof ClassTypeItem) {
                SourceModule module = ((ClassTypeItem) context).module;
                return new ModuleItem(module);
            }

            return null;
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        return "JavaTypeContext<" + context + ">";
    }

    @Override
    public int hashCode() {
        return 6367 * context.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (this.getClass().equals(other.getClass())) {
            JavaTypeContext otherJavaTypeContext = (JavaTypeContext) other;

            return this.context.equals(otherJavaTypeContext.context);
        }

        return false;
    }
}
