package unnamed;

/**
 * A class as a context item.
 */
public final class ModuleItem implements ContextItem {
    /**
     * There is no equals or hashCode, so two items for one module are unequal.
     */
    public final SourceModule module;

    public ModuleItem(SourceModule module) {
        this.module = module;
    }
}
