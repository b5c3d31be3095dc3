package unnamed;

/**
 * How a body is built.
 */
public final class BuildOptions {
    /**
     * The constructor is private, so this is the only instance and defaults() always returns it.
     */
    private static final BuildOptions DEFAULTS = new BuildOptions();

    private BuildOptions() {
    }

    public static BuildOptions defaults() {
        return DEFAULTS;
    }
}
