package unnamed;

/**
 * What a call graph is built from: its entry points, and how it is built.
 */
public class AnalysisSettings {
    private final Iterable entryPoints;
    /**
     * These stay null and false until a caller sets them.
     */
    public ReflectionMode reflectionMode;
    public boolean enabled;

    public AnalysisSettings(Iterable entryPoints) {
        this.entryPoints = entryPoints;
    }

    /** The {@link EntryPoint}s. */
    public Iterable getEntryPoints() {
        return entryPoints;
    }
}
