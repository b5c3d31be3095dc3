package unnamed;

import java.io.File;
import java.util.Set;

/** Makes the JS call graph builder of an app. */
public final class CallGraphBuilderFactory {

    /**
     * The builder starts from the roots and finds the other modules by following require, so the
     * modules (the files the caller expects it to reach) need not be listed to it.
     */
    public static CallGraphBuilderResult create(File appDir, Set<File> roots, Set modules) {
        // Each call gives a new builder with no files loaded yet.
        return new CallGraphBuilderResult(appDir, roots);
    }
}
