/*
 * Wraps a class's module as an item a context can answer with.
 */
package unnamed;

/**
 * A class type as a context item.
 */
public final class ClassTypeItem implements TypeItem {
    public final SourceModule module;

    public ClassTypeItem(SourceModule module) {
        this.module = module;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when both hold the very same module object, compared by reference.
        return o instanceof ClassTypeItem && ((ClassTypeItem) o).module == module;
    }

    @Override
    public int hashCode() {
        return module.hashCode();
    }

    @Override
    public String toString() {
        return "Class" + module;
    }
}
