package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** The modules a call graph build required but found no file for: thread name, file, names. */
public final class UnresolvedTargets {
    /**
     * Keyed by thread name. Callers clear their own entry before a build.
     */
    public static final Map<String, Map<String, Set<String>>> byThread = new HashMap<>();
}
