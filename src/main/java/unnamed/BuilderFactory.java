package unnamed;

/**
 * Makes the builder of a Java call graph over a repository.
 */
public class BuilderFactory {

    public static GraphBuilder create(AnalysisSettings settings, AnalysisCache cache, VulnerabilityRepository repository, ScopeConfig config) {
        // Only the repository and cache are used; settings and config are not read.
        return new GraphBuilder(repository, cache);
    }
}
